/*
 * Feeds a spinner of badges, with both the closed view and the dropdown built by one shared
 * method. The closed spinner shows only the title. Dropdown rows also show price, valid days and
 * priority, except for a leading "no badge" entry, which hides them.
 */
package com.solvidor.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.utils.BadgeInfo;
import com.solvidor.viewholder.PackageViewHolder;

import java.util.ArrayList;

public class BadgeSpinnerAdapter extends ArrayAdapter<BadgeInfo> {
	private LayoutInflater mInflater;

	public BadgeSpinnerAdapter(Context appContext, int resource, int textViewResourceId, ArrayList<BadgeInfo> packagesList) {
		super(appContext, resource, textViewResourceId, packagesList);
		
		this.mInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, R.layout.spinner_parent_row, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, R.layout.spinner_badge_dropdown_row, convertView, parent);
	}

	private View getCustomView(int position, int LayoutId, View convertView, ViewGroup parent) {
		PackageViewHolder holder;
		View mView = convertView;
		if (mView == null) {
			mView = mInflater.inflate(LayoutId, parent, false);

			holder = new PackageViewHolder();
			holder.txtTitle = (TextView) mView.findViewById(R.id.txt_spinner_text);
			// The detail fields are only found for the dropdown layout, so they are null in
			// closed-spinner holders; the later layout check guards against that.
			if (LayoutId == R.layout.spinner_badge_dropdown_row) {
				holder.txtPrice = (TextView) mView.findViewById(R.id.txt_badge_price);
				holder.txtExpriydate = (TextView) mView.findViewById(R.id.txt_num_of_valid_days);
				holder.txtNumOfAds = (TextView) mView.findViewById(R.id.txt_badge_priority);
			}
			mView.setTag(holder);
		} else {
			holder = (PackageViewHolder) mView.getTag();
		}

		BadgeInfo item = getItem(position);

		holder.txtTitle.setText(item.title);
		if (LayoutId == R.layout.spinner_badge_dropdown_row) {
			/*
			 * if no badge selected
			 */
			if (position == 0 && item.id.equals("0")) {
				holder.txtPrice.setVisibility(View.GONE);
				holder.txtExpriydate.setVisibility(View.GONE);
				holder.txtNumOfAds.setVisibility(View.GONE);
			} else {
				holder.txtPrice.setVisibility(View.VISIBLE);
				holder.txtExpriydate.setVisibility(View.VISIBLE);
				holder.txtNumOfAds.setVisibility(View.VISIBLE);
				holder.txtPrice.setText("Price:" + item.price);
				holder.txtExpriydate.setText("Valid days: " + item.noOfValidDays);
				holder.txtNumOfAds.setText("Prority:" + item.priority);
			}
		}
		return mView;

	}
}
