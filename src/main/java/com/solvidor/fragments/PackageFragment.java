/*
 * Shows one package's details, taking the package by position from the host activity through
 * PackageBrowseResponder. onCreate reads the position and the responder; onCreateView inflates the
 * layout and initUi looks up its views. onActivityCreated then fills them through populateViews,
 * so the views exist before they are written. Each badge of the package gets its own inflated row,
 * appended to badgeLayout, and its image is loaded by AQuery from DataHolder.mainUrl plus the
 * badge's path.
 */
package com.solvidor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.interfaces.PackageBrowseResponder;
import com.solvidor.utils.BadgeInfo;
import com.solvidor.utils.PackageItem;

public class PackageFragment extends SherlockFragment {

    private View fragmentView;
    private Context context;
    private AQuery ListAq;
    private PackageItem selectedPackage;
    private LayoutInflater mInflater;

    private TextView txtTitle;
    private TextView txtprice;
    private TextView txtNumberOfAds;
    private TextView txtImagePerAd;
    private TextView txtValidDays;
    private TextView txtShowContact;
    private TextView txtExpireAd;
    private TextView txtAdValidDays;
    private TextView txtDescription;
    private int position;
    private LinearLayout badgeLayout;
    private PackageBrowseResponder responder;

    /**
     * Factory method - creates an instance of this fragment for the package at the given position.
     *
     * @return PackageFragment Object
     */
    public static PackageFragment newInstance(int mToDisplayPosition) {

        PackageFragment fragment = new PackageFragment();
        Bundle args = new Bundle();
        args.putInt("position", mToDisplayPosition);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        // A single AQuery for this fragment; populateViews uses it for every badge image.
        ListAq = new AQuery(context);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The host activity must implement PackageBrowseResponder, or this cast fails.
        responder = (PackageBrowseResponder) context;

        Bundle args = getArguments();

        if (args != null) {
            // With no arguments or no key, position stays 0, the first package.
            position = args.getInt("position", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.package_layout, container,
                false);

        initUi();

        return fragmentView;
    }

    private void initUi() {
        txtTitle = (TextView) fragmentView.findViewById(R.id.package_title);
        txtprice = (TextView) fragmentView.findViewById(R.id.price);
        txtNumberOfAds = (TextView) fragmentView.findViewById(R.id.no_of_ads);
        txtImagePerAd = (TextView) fragmentView.findViewById(R.id.image_per_ad);
        txtValidDays = (TextView) fragmentView.findViewById(R.id.valid_days);
        txtShowContact = (TextView) fragmentView.findViewById(R.id.show_contact);
        txtExpireAd = (TextView) fragmentView.findViewById(R.id.expire_ad);
        txtAdValidDays = (TextView) fragmentView.findViewById(R.id.ad_valid_days);
        txtDescription = (TextView) fragmentView.findViewById(R.id.description);
        badgeLayout = (LinearLayout) fragmentView.findViewById(R.id.badge_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        populateViews();
    }

    /**
     * Reads the package from the responder again on each call, then writes its fields into the
     * views found by initUi.
     */
    public void populateViews() {

        selectedPackage = responder.getPackageAtPosition(position);

        txtTitle.setText(selectedPackage.heading);
        txtprice.setText(selectedPackage.price);
        txtNumberOfAds.setText(selectedPackage.numberOfAds);
        txtImagePerAd.setText(selectedPackage.numberOfImages);
        txtValidDays.setText(selectedPackage.duration);
        // Any feature value other than "0" shows Yes.
        txtShowContact.setText(selectedPackage.features.show_contact.equals("0") ? "No" : "Yes");
        txtExpireAd.setText(selectedPackage.features.expire_ads.equals("0") ? "No" : "Yes");
        txtAdValidDays.setText(selectedPackage.features.package_ads_valid_days);

        // A null description leaves the layout's own text in place; otherwise the text is rendered
        // as HTML.
        if (selectedPackage.description != null) {
            txtDescription.setText(Html.fromHtml(selectedPackage.description));
        }

        for (int i = 0; i < selectedPackage.badgesList.size(); i++) {
            BadgeInfo badgeItem = selectedPackage.badgesList.get(i);
            // badgeLayout is given as the parent only for layout parameters; addView below
            // attaches the row.
            View badgeView = mInflater.inflate(R.layout.badge_layout, badgeLayout, false);

            ((TextView) badgeView.findViewById(R.id.no_of_freebadge)).setText(getSherlockActivity().getString(R.string
                    .no_of_free_badges_) + badgeItem.no_free_badges);

            ((TextView) badgeView.findViewById(R.id.valid_for)).setText(getSherlockActivity().getString(R.string
                    .valid_for_) + badgeItem.noOfValidDays);

            ((TextView) badgeView.findViewById(R.id.badge_title)).setText(badgeItem.title);

            // The last badge hides its divider, so dividers appear only between badges.
            if (i == selectedPackage.badgesList.size() - 1) {
                badgeView.findViewById(R.id.dividerLayout).setVisibility(View.GONE);
            }

            AQuery aq = null;
            ImageView badgeImage = (ImageView) badgeView.findViewById(R.id.img_badge);

            aq = ListAq.recycle(badgeImage);

            aq.recycle(badgeImage);

            String bmPath = DataHolder.mainUrl + badgeItem.image;

            // The badge path is appended to DataHolder.mainUrl to form the image URL; the two true
            // flags turn on AQuery's memory and file caches.
            aq.id(badgeImage).image(bmPath, true, true, 0, 0, null, -1);

            badgeLayout.addView(badgeView);
        }
    }
}
