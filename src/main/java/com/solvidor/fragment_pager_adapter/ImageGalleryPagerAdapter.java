/*
 * Supplies a ViewPager with one ImageGalleryFragment per ImageInfo, built from that entry's
 * imageId when the pager asks for page i. The page count is read once from the list at
 * construction. Every page reports POSITION_NONE, so a data-set change makes the pager rebuild all
 * of its pages.
 */
package com.solvidor.fragment_pager_adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.solvidor.fragments.ImageGalleryFragment;
import com.solvidor.utils.ImageInfo;

import java.util.ArrayList;

public class ImageGalleryPagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<ImageInfo> imagesInfoList;
	private int size;

	public ImageGalleryPagerAdapter(FragmentManager fm,
			ArrayList<ImageInfo> imagesInfoList) {
		super(fm);
		this.imagesInfoList = imagesInfoList;
		this.size = imagesInfoList.size();
	}

	@Override
	public Fragment getItem(int i) {
		return ImageGalleryFragment.newInstance(imagesInfoList.get(i).imageId);
	}

	@Override
	public int getCount() {
		return size;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
