/*
 * Lists categories with alternating row backgrounds, an ads count shown only when the constructor
 * flag is "1", and a has-child marker. The marker is made invisible for last children. The final
 * row is a separate view type with a centred name unless isLocationList has been called, in which
 * case every row is the same type.
 */
package com.solvidor.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.utils.Category;
import com.solvidor.viewholder.CategoryViewHolder;

import java.util.ArrayList;

public class CategoryListAdapter extends ArrayAdapter<Category> {
	private ArrayList<Category> categoriesList;
	private LayoutInflater mInflater;
	private boolean showCount = false;
	private boolean isLocationList = false;
	private int[] listItemBackground = { R.drawable.category_list_item_background1,
			R.drawable.category_list_item_background2 };

	public CategoryListAdapter(Context context, int resource, ArrayList<Category> categoriesList, String ShowCount) {
		super(context, resource, categoriesList);
		this.categoriesList = categoriesList;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only the exact string "1" turns the count on.
		this.showCount = ShowCount.equals("1") ? true : false;
	}

	public void setArrayList(ArrayList<Category> arrayList) {
		categoriesList = arrayList;
	}

	@Override
	public int getCount() {
		return categoriesList.size();
	}

	@Override
	public Category getItem(int position) {

		return categoriesList.get(position);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		
		// For example, with 5 categories, position 4 is type 1 and the rest are type 0; after
		// isLocationList every row is type 0.
		return (position == getCount() - 1)&&!isLocationList ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		int rowType = getItemViewType(position);

		CategoryViewHolder holder;

		if (view == null) {
			view = mInflater.inflate(R.layout.category_list_item_layout, parent, false);

			holder = new CategoryViewHolder();

			holder.txtCategoryName = (TextView) view.findViewById(R.id.txt_category_name);
			holder.txtCategoryAdsCount = (TextView) view.findViewById(R.id.txt_category_ads_count);
			holder.txtCategoryHasChild = (TextView) view.findViewById(R.id.txt_category_has_child);
			// Gravity is set only when the view is created, which holds up because the list
			// recycles views per view type, so a centred view is reused only for the last row.
			if (rowType == 1) {
				holder.txtCategoryName.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			view.setTag(holder);
		} else {
			holder = (CategoryViewHolder) view.getTag();
		}

		Category item = getItem(position);

		holder.txtCategoryName.setText(item.name);
		holder.txtCategoryAdsCount.setText(item.totalItems + "");
		holder.txtCategoryAdsCount.setVisibility(showCount ? View.VISIBLE : View.GONE);
		
	    // INVISIBLE rather than GONE keeps the marker's space, so names stay aligned across rows.
	    int visibility=(item.isLastChild)?View.INVISIBLE:View.VISIBLE;

		holder.txtCategoryHasChild.setVisibility(visibility);
		view.setBackgroundResource(listItemBackground[position % 2]);

		return view;
	}

	/**
	 * Affects getItemViewType from then on, so it should be called before the rows are first
	 * drawn.
	 */
	public void isLocationList() {
		isLocationList=true;
	}

}
