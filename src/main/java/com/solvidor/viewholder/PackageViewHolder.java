/*
 * Holds six public TextView references for a package entry, with no logic.
 */
package com.solvidor.viewholder;

import android.widget.TextView;

public class PackageViewHolder 
{
	public TextView txtTitle;
	public TextView txtNumOfAds;
	public TextView txtBoughtdate;
	public TextView txtPrice;
	public TextView txtImagePerAds;
	public TextView txtExpriydate;
}
