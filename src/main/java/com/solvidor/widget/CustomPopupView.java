/*
 * Wraps a PopupWindow whose content is supplied after construction. setUpViews must run before the
 * popup is shown, since only it sets the content, the wrap-content size and the focus and
 * outside-touch flags.
 */
package com.solvidor.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * Drop-down popup that shows the sort options. It takes focus, so a touch outside it or Back
 * dismisses it.
 */
public class CustomPopupView extends PopupWindow {

	public CustomPopupView(Context context) {
		super(context);
	}

	/**
	 * Installs the inflated sort options (sort_options_layout) as the popup's content.
	 */
	public void setUpViews(View content) {
		setContentView(content);
		// Wrap-content on both axes sizes the popup to the options view it holds.
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
	}
}
