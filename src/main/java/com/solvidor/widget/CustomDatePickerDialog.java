/*
 * Adds two things to DatePickerDialog: a Clear button wired in the constructor, and a lower date
 * bound. The bound is read from the public flag in onStart, each time the dialog starts showing,
 * so the flag must be set before show().
 */
package com.solvidor.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Calendar;

/**
 * Date picker with a neutral Clear button, which reports year 0 to the listener (the callers
 * treat a year of 0 or less as no date). Set disablePastDates before show() to allow only today
 * and later.
 */
public class CustomDatePickerDialog extends DatePickerDialog {
	public boolean disablePastDates;

	public CustomDatePickerDialog(Context context, final OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		setButton(BUTTON_NEUTRAL, "Clear", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Calls the caller's listener directly with year, month and day all 0, bypassing
				// the date the picker holds.
				callBack.onDateSet(getDatePicker(), 0, 0, 0);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (disablePastDates) {
			// The start of today, which the picker's own date (today at its time of day) never precedes.
			Calendar today = Calendar.getInstance();
			// Called at 15:40, this gives 00:00:00 of the same day. Milliseconds are cleared on
			// the next line because this six-field set leaves them as they were.
			today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
			today.set(Calendar.MILLISECOND, 0);
			getDatePicker().setMinDate(today.getTimeInMillis());
		}
	}
}
