/*
 * Shows one ad image in a pinch-zoom view, loaded through AQuery with a progress bar while it
 * downloads. Touches tell the host activity, which must implement AdDetailResponder, to allow page
 * swipes only while the image is not zoomed.
 */
package com.solvidor.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.interfaces.AdDetailResponder;
import com.polites.android.GestureImageView;

public class ImageGalleryFragment extends Fragment {

    private GestureImageView gestureImageView;
    private String imageUrl;
    private AQuery aq;
    private View view;
    private AdDetailResponder responder;
    private ProgressBar pbImageLoading;

    public static ImageGalleryFragment newInstance(String imageUrl) {
        ImageGalleryFragment imageViewFragment = new ImageGalleryFragment();

        Bundle args = new Bundle();
        args.putString("IMAGE_URL", imageUrl);

        imageViewFragment.setArguments(args);

        return imageViewFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Missing arguments leave an empty URL, so onActivityCreated loads nothing.
        imageUrl = (args != null) ? args.getString("IMAGE_URL") : "";

        aq = new AQuery(getActivity());

        responder = (AdDetailResponder) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.image_gallery_layout, container, false);
        pbImageLoading = (ProgressBar) view.findViewById(R.id.pb_image_loading);
        gestureImageView = (GestureImageView) view.findViewById(R.id.gallery_image);

        gestureImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This is checked on every touch event so that a swipe cannot turn the page while
                // a zoomed image is being panned.
                responder.setGalleryPageChangeEnabled(!gestureImageView.isZoomed());

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    //deliberate delay, if zoomed.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            responder.setGalleryPageChangeEnabled(!gestureImageView.isZoomed());
                        }
                    }, 500);
                }

                // Returning false leaves the event to the GestureImageView, which does the zooming
                // and panning itself.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (imageUrl != null && imageUrl.length() > 0) {
            // A non-empty value is treated as a path relative to this host. The field keeps the path,
            // so a view built again loads the same address.
            String url = DataHolder.mainUrl + imageUrl;

            aq.recycle(view);
            // memory and file cache enabled, target width 400
            aq.id(gestureImageView).progress(pbImageLoading).image(url, true, true, 400, 0);
        }
    }
}
