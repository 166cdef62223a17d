/*
 * Shows package detail pages in a ViewPager inside a fragment, taking the page count and start
 * page from the argument bundle. Once the activity is created, a post delayed by 100 ms builds the
 * pager adapter, jumps to the stored position and sets the action bar title, which is set again on
 * every page selection. onPause writes the current page back into position, so a later
 * populateViews call resumes on that page. The Home menu item pops the activity's fragment back
 * stack.
 */
package com.solvidor.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solvidor.R;
import com.solvidor.fragment_pager_adapter.PackageDetailAdapter;
import com.solvidor.utils.AdItem;

public class PackageViewPagerFragment extends SherlockFragment {

    /**
     * position is the page index to open and size is the page count given to the adapter; both
     * stay 0 when the arguments lack those keys, because Bundle.getInt returns 0 for a missing
     * key.
     */
    public int position, size;
    private PackageDetailAdapter packageDetailPagerAdapter;
    private ViewPager packageDetailViewPager;
    private View fragmentView;
    private AdItem selectedAd;

    /**
     * Stores the token and URL under "token" and "request_url"; onCreate reads only "position" and
     * "size" from this bundle.
     */
    public static PackageViewPagerFragment newInstance(String token, String remoteUrl) {
        PackageViewPagerFragment fragment = new PackageViewPagerFragment();
        Bundle args = new Bundle();
        args.putString("request_url", remoteUrl);
        args.putString("token", token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the Home item reaches onOptionsItemSelected below.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null){
            position = args.getInt("position");
            size = args.getInt("size");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout params from the container are applied to the
        // root view.
        fragmentView = inflater.inflate(R.layout.package_detail_fragment_layout, null);

        packageDetailViewPager = (ViewPager) fragmentView.findViewById(R.id.package_pager);
        return fragmentView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        populateViews();
    }

    public void populateViews() {
        // The Handler binds to the calling thread's looper, which is the main thread in
        // onActivityCreated, so run touches the views on the UI thread about 100 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Uses the child fragment manager, so the page fragments are nested in this
                // fragment; size sets the page count, for example 5 pages when size is 5.
                packageDetailPagerAdapter = new PackageDetailAdapter(getChildFragmentManager(),size);

                packageDetailViewPager.setAdapter(packageDetailPagerAdapter);
                packageDetailPagerAdapter.notifyDataSetChanged();

                // Called after setAdapter, because the pager can only select a page once it has an
                // adapter; position 3 with size 5 opens the fourth page.
                packageDetailViewPager.setCurrentItem(position);
                PackageViewPagerFragment.this.getSherlockActivity().getSupportActionBar().setTitle(selectedAd.title);
                packageDetailViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {
                    }

                    @Override
                    public void onPageSelected(int i) {
                        // The title comes from selectedAd and not from the page index i, so every
                        // page shows the same title.
                        PackageViewPagerFragment.this.getSherlockActivity().getSupportActionBar().setTitle(selectedAd.title);
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                    }
                });
            }
        }, 100);
    }

    public void onPause() {
        super.onPause();
        // Saves the visible page so that populating the views again reopens it rather than the
        // original position.
        position = packageDetailViewPager.getCurrentItem();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Pops the top back stack entry, then still falls through to the superclass call.
                getSherlockActivity().getSupportFragmentManager().popBackStack();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
