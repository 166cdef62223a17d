/*
 * A pager adapter with a fixed page count. Each page is created from its position alone, and the
 * PackageFragment reads its package from the host activity.
 */
package com.solvidor.fragment_pager_adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.solvidor.fragments.PackageFragment;

/**
 * One PackageFragment page per package position; the page takes its package from the host
 * activity.
 */
public class PackageDetailAdapter extends FragmentStatePagerAdapter {

	/**
	 * Fixed at construction, so the host's package list must hold at least this many entries while
	 * the pager is shown.
	 */
	private int size;

	public PackageDetailAdapter(FragmentManager fm, int size) {
		super(fm);
		this.size = size;
	}

	@Override
	public Fragment getItem(int i) {
		return PackageFragment.newInstance(i);
	}

	@Override
	public int getCount() {
		return size;
	}
}
