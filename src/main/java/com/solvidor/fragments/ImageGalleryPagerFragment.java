/*
 * Shows the images of one ad, one zoomable page per image. newInstance stores the ad position in
 * the arguments, and onCreate uses it to fetch the ad from the host's AdDetailResponder.
 * onCreateView then gives that ad's image list to an ImageGalleryPagerAdapter. While the gallery
 * is open, the host calls setGalleryPageChangeEnabled to lock or unlock swiping. Home pops the
 * gallery off the back stack.
 */
package com.solvidor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.solvidor.R;
import com.solvidor.fragment_pager_adapter.ImageGalleryPagerAdapter;
import com.solvidor.interfaces.AdDetailResponder;
import com.solvidor.utils.AdItem;
import com.solvidor.views.GalleryViewPager;

/**
 * Shows the images of the ad at one position, one zoomable image per page.
 */
public class ImageGalleryPagerFragment extends SherlockFragment {

	private GalleryViewPager galleryViewPager;
	private AdItem selectedAd;

	public static ImageGalleryPagerFragment newInstance(int position) {
		ImageGalleryPagerFragment fragment = new ImageGalleryPagerFragment();
		Bundle args = new Bundle();
		// Kept in the arguments rather than in a field, so the position survives when the system
		// re-creates the fragment.
		args.putInt("position", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for this fragment to receive the Home item in onOptionsItemSelected.
		setHasOptionsMenu(true);
		// Read here, before this fragment's back-stack entry exists: the host activities choose
		// their ad list by the back-stack depth.
		selectedAd = ((AdDetailResponder) getActivity()).getAdItemAtPosition(getArguments().getInt("position"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.image_gallery_pager_layout, container, false);
		galleryViewPager = (GalleryViewPager) fragmentView.findViewById(R.id.gallery_view_pager);
		// The child fragment manager is used because the image pages are fragments nested inside
		// this one.
		galleryViewPager.setAdapter(new ImageGalleryPagerAdapter(getChildFragmentManager(), selectedAd.imagesInfoList));
		return fragmentView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Popping returns to whatever page was beneath the gallery, such as the ad detail
			// pager.
			getSherlockActivity().getSupportFragmentManager().popBackStack();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Turns page swiping off while an image is zoomed. Does nothing before the view exists.
	 */
	public void setGalleryPageChangeEnabled(boolean enabled) {
		if (galleryViewPager != null) {
			galleryViewPager.setPagingEnabled(enabled);
		}
	}
}
