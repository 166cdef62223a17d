/*
 * Holds public references to an ad item's widgets (texts, buttons, separators, image, checkbox)
 * and has no behaviour of its own; every field stays null until outside code assigns it.
 */
package com.solvidor.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdItemViewHolder 
{
	public TextView adTitle; // ad title
	public TextView adPrice;
	public TextView distance;
	public TextView adDescription;
	public TextView adStatus;
	
	public Button deleteAd;
	public LinearLayout adOptions;
	public Button editAd;
	public View editAdSeparator;
	public Button closeAd;
	public View closeAdSeparator;
	public ImageView adImage;
	public CheckBox itemCheck;

}
