/*
 * Shows an introduction screen with up to three location-choice buttons whose visibility and label
 * come from four string arguments. newInstance packs the arguments into a Bundle, onCreate unpacks
 * them into fields, and onCreateView applies them to the inflated buttons. Every button click is
 * handed to the host activity, which must be a ListbingoIntroduction and decides what each clicked
 * view means.
 */
package com.solvidor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.solvidor.R;
import com.solvidor.activities.ListbingoIntroduction;

public class IntroductionFragment extends SherlockFragment {

	private Button btnLocationManual;

	private Button btnLocationGps;

	private Button btnDefaultLocation;

	private String location;

	private String enableGPs;

	private String enableCountry;

	private String enableRegion;

	private View fragmentView;

	private Context context;

	/**
	 * The Bundle keys written here must match the ones onCreate reads back, or the fields stay
	 * null.
	 */
	public static IntroductionFragment newInstance(String defaultLocation, String enableGPs, String enableCountry, String enableRegion) {
		IntroductionFragment fragment = new IntroductionFragment();
		Bundle args = new Bundle();
		args.putString("location", defaultLocation);
		args.putString("enableGPs", enableGPs);
		args.putString("core_enable_country", enableCountry);
		args.putString("core_enable_region", enableRegion);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * click listener for button in this fragment
	 */
	private View.OnClickListener buttonOncliClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view is passed through unchanged, so the activity receives which of the
			// three buttons was pressed.
			ListbingoIntroduction activity = (ListbingoIntroduction) context;
			activity.buttonClicklistener(v);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored here because the click listener later casts this context to the host activity.
		context = getActivity();
		Bundle args = getArguments();

		if (args != null) {
			location = args.getString("location");
			enableGPs = args.getString("enableGPs");
			enableCountry = args.getString("core_enable_country");
			enableRegion = args.getString("core_enable_region");

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.introduction_layout, container, false);

		btnLocationManual = (Button) fragmentView.findViewById(R.id.btn_location_manual);
		btnLocationGps = (Button) fragmentView.findViewById(R.id.btn_location_gps);
		btnDefaultLocation = (Button) fragmentView.findViewById(R.id.btn_default_location);

		// Only the exact string "1" shows the GPS button; any other value, such as "0" or "true",
		// hides it.
		if (enableGPs.equals("1")) {
			btnLocationGps.setVisibility(View.VISIBLE);
		} else {
			btnLocationGps.setVisibility(View.GONE);
		}
		btnDefaultLocation.setText(location);

		// The manual button is hidden only when both flags are "0"; if either holds anything else
		// it stays visible and gets the listener.
		if (enableCountry.equals("0") && enableRegion.equals("0")) {
			btnLocationManual.setVisibility(View.GONE);
		} else {
			btnLocationManual.setOnClickListener(buttonOncliClickListener);
		}
		// set button click listener
		btnLocationGps.setOnClickListener(buttonOncliClickListener);
		btnDefaultLocation.setOnClickListener(buttonOncliClickListener);
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
