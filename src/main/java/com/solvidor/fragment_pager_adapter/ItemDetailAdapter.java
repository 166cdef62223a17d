/*
 * A pager adapter with a fixed page count. Each page is created from its position alone, and the
 * ItemDetailFragment reads its ad from the host activity.
 */
package com.solvidor.fragment_pager_adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.solvidor.fragments.ItemDetailFragment;

/**
 * One ItemDetailFragment page per ad position; the page takes its ad from the host activity.
 */
public class ItemDetailAdapter extends FragmentStatePagerAdapter {

	/**
	 * Fixed at construction, so the host's list must hold at least this many ads for as long as
	 * the pager shows them.
	 */
	private int size;

	public ItemDetailAdapter(FragmentManager fm, int size) {
		super(fm);
		this.size = size;
	}

	@Override
	public Fragment getItem(int i) {
		return ItemDetailFragment.newInstance(i);
	}

	@Override
	public int getCount() {
		return size;
	}
}
