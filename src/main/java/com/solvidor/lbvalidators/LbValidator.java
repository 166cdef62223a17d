/*
 * Validates form fields on demand and shows the result through ok and error icons found inside
 * each field's layout. Every public method except isPriceValid first calls initIndicators. That
 * call looks up the icons in the given layout and resets the field to invalid with the error icon
 * shown, so no result carries over from an earlier field. isPriceValid is a pure check that
 * touches no views.
 */
package com.solvidor.lbvalidators;

import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvidor.R;
import com.solvidor.views.RemovableImageView;

public class LbValidator {
					
	private boolean isFieldValid;
	private ImageView imgIndicatorInputOk;
	private ImageView imgIndicatorInputError;
	
	/**
	 * The layout must contain both img_indicator_input_ok and img_indicator_input_error, since the
	 * show methods use them without null checks.
	 */
	private void initIndicators(LinearLayout fieldLayout){
		isFieldValid = false;
		imgIndicatorInputOk = (ImageView) fieldLayout.findViewById(R.id.img_indicator_input_ok);
		imgIndicatorInputError = (ImageView) fieldLayout.findViewById(R.id.img_indicator_input_error);	
		showFieldError();
	}
	
	private void showFieldOk() {
		imgIndicatorInputError.setVisibility(View.GONE);
		imgIndicatorInputOk.setVisibility(View.VISIBLE);
	}

	private void showFieldError() {
		imgIndicatorInputOk.setVisibility(View.GONE);
		imgIndicatorInputError.setVisibility(View.VISIBLE);
	}
	/**
	 * Any non-empty value passes, including whitespace only. An empty value keeps the reset state
	 * and returns false. fieldValue must not be null.
	 */
	public boolean isValidText(LinearLayout fieldLayout,String fieldType,String fieldValue){
		initIndicators(fieldLayout);
		if (fieldValue.length() > 0) {
			isFieldValid = true;
			showFieldOk();
			if (fieldType.equals("email")) {
				if (!Patterns.EMAIL_ADDRESS.matcher(fieldValue).matches()) {
					showFieldError();
					isFieldValid = false;
				}
			}
		}
		return isFieldValid;
	}
	
	public boolean isValidRadioSelected(LinearLayout fieldLayout,int selectedRadioButtonId){
		initIndicators(fieldLayout);
		// -1 is treated as no selection, which keeps the field invalid.
		if(selectedRadioButtonId!=-1){
			showFieldOk();
			isFieldValid = true;
		}
		return isFieldValid;
	}

	public boolean isValidImageField(LinearLayout fieldLayout,RemovableImageView imgCoreimage){
		initIndicators(fieldLayout);
		// A non-null tag on the image view is what counts as an image having been chosen.
		if (imgCoreimage.getTag()!=null) {
			showFieldOk();
			isFieldValid=true;
		}
		return isFieldValid;
	}
		
	/**
	 * Applies a result worked out elsewhere. It goes through initIndicators only to bind the icons
	 * of this layout.
	 */
	public void showFieldValidity(LinearLayout fieldLayout,boolean isValid){
		initIndicators(fieldLayout);
		if(isValid){
			showFieldOk();
		}else{
			showFieldError();
		}
	}
	
	/**
	 * Passes only values strictly between 0.000009 and 999999999. Blank or non-numeric text gives
	 * false.
	 */
	public  boolean isPriceValid(String priceStr){
		float number = 0;
			if (priceStr.trim().length()>0) {
				try {
					number=Float.parseFloat(priceStr);
				} catch (NumberFormatException e) {
					return false;
				}
				if (number < 999999999 && number > 0.000009) {
					return true;
				}else {
					return false;
				}
			}
		return false;
	}
	
}
