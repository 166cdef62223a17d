/*
 * Text field that uses the edit-text background with 5 dp padding on every side, and switches its
 * parent view's background between a focused and a normal drawable whenever its own focus changes.
 */
package com.solvidor.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.solvidor.R;

public class EditTextWithChangingParentBackground extends EditText {

	private View parentView;

	public EditTextWithChangingParentBackground(Context context) {
		super(context);
		setBackground();
	}

	private void setBackground() {
		// Converts 5 dp to pixels by screen density, truncating; for example, density 1.5 gives 7.
		int intToDpi_5 = (int) (5 * getResources().getDisplayMetrics().density);

		this.setBackgroundResource(R.drawable.edit_text);
		// Padding comes after the background because setting a background can replace padding with
		// the drawable's own.
		this.setPadding(intToDpi_5, intToDpi_5, intToDpi_5, intToDpi_5);
	}

	public EditTextWithChangingParentBackground(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		setBackground();
	}

	public EditTextWithChangingParentBackground(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackground();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		// The parent is looked up on each focus change, since it is still unset while the
		// constructor runs.
		parentView = (View) this.getParent();
		parentView
				.setBackgroundResource(focused ? R.drawable.editbox_background_focused
						: R.drawable.editbox_background_normal);
	}

}
