/*
 * Used as a TextWatcher on one EditText. After every change it checks the whole trimmed text and
 * sets an error message or clears it with null. Any validationType other than
 * VALIDATION_TYPE_EMAIL is checked as required text.
 */
package com.solvidor.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.solvidor.R;
import com.solvidor.activities.ListbingoActivity;
import com.solvidor.data.DataHolder;

/**
 * Sets or clears a field's error as the user types. validationType is
 * DataHolder.VALIDATION_TYPE_TEXT (non-empty) or VALIDATION_TYPE_EMAIL (an email address).
 */
public class CustomTextChangedListener implements TextWatcher {
	private EditText field;
	private int validationType;

	public CustomTextChangedListener(EditText field, int validationType) {
		this.field = field;
		this.validationType = validationType;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString().trim();
		if (validationType == DataHolder.VALIDATION_TYPE_EMAIL) {
			field.setError(ListbingoActivity.isValidEmailAddress(text) ? null
					: field.getContext().getString(R.string.enter_a_valid_email_address));
		} else {
			field.setError(ListbingoActivity.isValidText(text) ? null
					: field.getContext().getString(R.string.this_field_is_required));
		}
	}
}
