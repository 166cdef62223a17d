/*
 * A TextWatcher that switches a pair of ok and error indicator ImageViews as the user types, so
 * each field shows its state live. Each instance is bound to one input view and one validation
 * type. The price type also needs the input's parent layout to hold the currency spinner. The
 * other types only check whether the trimmed text is empty.
 */
package com.solvidor.lbvalidators;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.views.CustomIcsSpinner;

public class LbTextValidator implements TextWatcher {
	private EditText txtInputField;
	private ImageView imgIndicatorInputOk;
	private ImageView imgIndicatorInputError;
	private int validationType;
	
	/**
	 * The input view is kept only when it is an EditText. Otherwise txtInputField stays null and
	 * the price branch never touches the indicators.
	 */
	public LbTextValidator(ImageView indicatorInputOk,ImageView indicatorInputError,View inputField,int validationType){
		this.imgIndicatorInputOk=indicatorInputOk;
		this.imgIndicatorInputError=indicatorInputError;
		if (inputField instanceof EditText) {
			this.txtInputField=(EditText) inputField;
		}
		this.validationType=validationType;	
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {	
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
			String str=s.toString().trim();
			Float number;
			// Type 1 turns live validation off for the field.
			if (validationType==1) {
				return;
			}
			if (validationType==DataHolder.VALIDATION_TYPE_PRICE) {
				try {
					if (str.trim().length()>0) {
						number=Float.parseFloat(str);

						if (txtInputField!=null) {
							// The parent must be a LinearLayout that contains
							// spinner_currency_type, or the cast or the lookup fails.
							LinearLayout popupLayout=(LinearLayout) txtInputField.getParent();
							CustomIcsSpinner spinnerCurrencyType=(CustomIcsSpinner) popupLayout.findViewById(R.id.spinner_currency_type);
							// Example: "0.5" with currency position 2 shows ok. Spinner position 0
							// counts as no currency. An out-of-range value or no currency leaves
							// the indicators as they were.
							if (number<999999999 && number>0.000009 && spinnerCurrencyType.getSelectedItemPosition() > 0){
								imgIndicatorInputOk.setVisibility(View.VISIBLE);
								imgIndicatorInputError.setVisibility(View.GONE);
							}
						}
					}
				} catch (NumberFormatException e) {
					// Text that is not a number, such as "1.2.3", returns without changing either
					// indicator.
					return;
				}
				return;
			}		
			// The isShown checks stop visibility from being set again on each keystroke. Blank or
			// whitespace-only text counts as empty and shows the error icon.
			if (str.length() > 0 && !imgIndicatorInputOk.isShown()) {
				imgIndicatorInputOk.setVisibility(View.VISIBLE);
				imgIndicatorInputError.setVisibility(View.GONE);
			}else if(str.length() == 0 && !imgIndicatorInputError.isShown()){
				imgIndicatorInputOk.setVisibility(View.GONE);
				imgIndicatorInputError.setVisibility(View.VISIBLE);
			}
	}
}
