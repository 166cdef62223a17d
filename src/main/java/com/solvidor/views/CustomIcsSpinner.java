/*
 * ActionBarSherlock spinner that always draws the date-picker input field background; the shorter
 * constructors chain down to the three-argument one, so every path sets it.
 */
package com.solvidor.views;

import android.content.Context;
import android.util.AttributeSet;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.solvidor.R;

public class CustomIcsSpinner extends IcsSpinner {

	public CustomIcsSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setBackgroundResource(R.drawable.date_picker_input_field);
	}

	public CustomIcsSpinner(Context context, AttributeSet attrs) {
		// Uses the action-bar drop-down style attribute when no style is given.
		this(context, attrs, R.attr.actionDropDownStyle);

	}

	public CustomIcsSpinner(Context context) {
		this(context, null);
	}
}
