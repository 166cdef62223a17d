/*
 * Holds three public TextView references for a category entry, with no logic.
 */
package com.solvidor.viewholder;

import android.widget.TextView;

public class CategoryViewHolder 
{
	public TextView txtCategoryName;
	public TextView txtCategoryAdsCount;
	public TextView txtCategoryHasChild;
}
