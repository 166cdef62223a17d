/*
 * Serves a replaceable list of IconifiedText to a list view, one row per item. getView reuses
 * convertView when it is given and inflates a row only when it is not, then binds the item with
 * setImage. setListItems only swaps the list reference; BaseAdapter does not notify on its own, so
 * a list already shown refreshes only once notifyDataSetChanged is called.
 */
package com.solvidor.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solvidor.R;
import com.solvidor.views.IconifiedText;
import com.solvidor.views.IconifiedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * File-browser list: one IconifiedTextView row per IconifiedText.
 */
public class IconifiedTextListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Starts empty, so getCount is 0 before any setListItems.
	 */
	private List<IconifiedText> mItems = new ArrayList<IconifiedText>();

	public IconifiedTextListAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setListItems(List<IconifiedText> items) {
		// Keeps the caller's list itself, so later changes to that list show through this adapter.
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public IconifiedText getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast assumes every recycled view came from this adapter's row layout.
		IconifiedTextView view = (IconifiedTextView) convertView;
		if (view == null) {
			// parent is passed so the row gets its layout params, and false leaves attaching the
			// row to the list view.
			view = (IconifiedTextView) mInflater.inflate(R.layout.iconified_text_list_item_layout, parent, false);
		}
		view.setImage(getItem(position));
		return view;
	}
}
