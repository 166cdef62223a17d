/*
 * Shows a PopupWindow whose whole content is one padded, white TextView on a solid red background,
 * all set in the constructor. setToolTipMessage swaps the text so one popup can be reused, and
 * show opens it under an anchor view.
 */
package com.solvidor.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Bubble showing a form field's error message below the tapped error icon. A touch outside it
 * dismisses it; it takes no focus, so the form keeps its input.
 */
public class ToolTipPopUp extends PopupWindow {
	private TextView txtMessage;

	public ToolTipPopUp(Context context, String message) {
		super(context);
		// Converts 8 dp of padding to pixels, truncated, applied on every side.
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		txtMessage = new TextView(context);
		txtMessage.setPadding(padding, padding, padding, padding);
		txtMessage.setTextColor(Color.WHITE);
		txtMessage.setText(message);
		setContentView(txtMessage);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(0xFFB3261E));
		setOutsideTouchable(true);
	}

	public void setToolTipMessage(String message) {
		txtMessage.setText(message);
	}

	public void show(View anchor) {
		// Places the popup's top left at the anchor's bottom left.
		showAsDropDown(anchor);
	}
}
