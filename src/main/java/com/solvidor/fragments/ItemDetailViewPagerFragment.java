/*
 * Shows a swipeable pager of ad detail pages and the action-bar commands that act on the ad
 * currently shown. Arguments packed by newInstance are read back in onCreate, onCreateView
 * inflates the layout and loads the flag criteria from the database, and onActivityCreated builds
 * the pager adapter after a 100 ms delay. A page listener keeps selectedAd in step with the
 * hosting activity, which implements AdDetailResponder and supplies the ads, toasts, progress
 * dialogs and network checks. Flagging and adding to the wishlist post through the same
 * AqueryAsyncTask and share one callback field, so starting either request abandons any earlier
 * one still in flight.
 */
package com.solvidor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.activities.ListbingoActivity;
import com.solvidor.activities.SmComment;
import com.solvidor.data.DataHolder;
import com.solvidor.database.DatabaseManager;
import com.solvidor.fragment_pager_adapter.ItemDetailAdapter;
import com.solvidor.interfaces.AdDetailResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.utils.AdItem;
import com.solvidor.views.CustomIcsSpinner;
import com.solvidor.widget.adapters.FlagCriteriaSpinnerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ItemDetailViewPagerFragment extends SherlockFragment {

	private ViewPager adDetailViewPager;
	private View fragmentView;
	private ItemDetailAdapter adDetailPagerAdapter;
	/**
	 * position starts as the page to open and is overwritten in onPause with the page on screen,
	 * so a rebuilt pager returns to it; size is the page count handed to ItemDetailAdapter.
	 */
	public int position, size;
	private AdDetailResponder adDetailResponder;
	private Context context;
	/**
	 * The ad whose page is current; it is null until the delayed pager setup runs, and the share,
	 * SmComment, flag and wishlist actions all read it.
	 */
	private AdItem selectedAd;
	/**
	 * Built on the first flag command and reused afterwards, so its views and spinner choice
	 * persist between openings.
	 */
	private Dialog flagDialog;
	private String flagUrl, addToWishlistUrl, token;
	private String userId, userEmail;
	private TextView flagEmail;
	private TextView flagComment;
	private CustomIcsSpinner reportAsSpinner;
	/**
	 * Captured from the dialog when Send is pressed; reportAs is instead set by the spinner
	 * listener.
	 */
	private String email, comment, reportAs;
	private AqueryAsyncTask query;
	/**
	 * One in-flight callback shared by flag and wishlist posts; each callback compares itself with
	 * this field to ignore replies from requests replaced since.
	 */
	private AjaxCallback<JSONObject> flagCallback;
	private Map<String, Object> requestParams;
	
	private DatabaseManager dbManager;
	/**
	 * Addon settings for "flag"; its flag_criteria entry holds the report reasons listed in the
	 * dialog spinner.
	 */
	private HashMap<String, Object> addonParams;
	// Menu identifiers
	private static final int MENU_FLAG = Menu.FIRST;
	private static final int MENU_SHARE = Menu.FIRST + 1;
	private static final int MENU_WISHLIST = Menu.FIRST + 2;
	private static final int MENU_SMCOMMENT = Menu.FIRST + 3;

	/**
	 * The bundle keys written here must match those read back in onCreate, since the arguments are
	 * the fragment's only source for these values.
	 */
	public static ItemDetailViewPagerFragment newInstance(String sendPmsUrl,
			String flagUrl, String addToWishlistUrl, int position, int size,
			String userId, String userEmail, String token) {

		ItemDetailViewPagerFragment fragment = new ItemDetailViewPagerFragment();
		Bundle args = new Bundle();

		args.putInt("position", position);
		args.putInt("size", size);
		args.putString("request_url", sendPmsUrl);
		args.putString("userid", userId);
		args.putString("userEmail", userEmail);
		args.putString("flag_this_ad", flagUrl);
		args.putString("wishlist", addToWishlistUrl);
		args.putString("token", token);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		setHasOptionsMenu(true);
		dbManager = DatabaseManager.getInstance(getActivity());
		Bundle args = getArguments();
		// The hosting activity must implement AdDetailResponder, otherwise this cast throws
		// ClassCastException.
		adDetailResponder = (AdDetailResponder) context;
		// Without arguments, position and size stay 0 and the URLs, ids and token stay null.
		if (args != null) {
			position = args.getInt("position");
			size = args.getInt("size");
			userId = args.getString("userid");
			userEmail = args.getString("userEmail");
			flagUrl = args.getString("flag_this_ad");
			addToWishlistUrl = args.getString("wishlist");
			token = args.getString("token");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new task for each view creation; flagItem and addToWishlist both post through it.
		query = new AqueryAsyncTask(context);
		fragmentView = inflater.inflate(R.layout.item_detail_fragment_layout,
				null);
		adDetailViewPager = (ViewPager) fragmentView
				.findViewById(R.id.detail_pager);
		// get addon flag criteria
		addonParams = dbManager.getAddonParams("flag");
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Pager setup waits until the activity exists, because the adapter uses the child fragment
		// manager and the responder.
		populateViews();
	}

	public void populateViews() {
		// Set up the pager after a short delay
		new Handler().postDelayed(new Runnable() {
			// Runs 100 ms later on a Handler created on the calling thread; until then
			// adDetailPagerAdapter and selectedAd are still null.
			public void run() {
				adDetailPagerAdapter = new ItemDetailAdapter(
						getChildFragmentManager(), size);
				adDetailViewPager.setAdapter(adDetailPagerAdapter);

				adDetailPagerAdapter.notifyDataSetChanged();
				// Reopens the saved page, e.g. position 3 with size 10 shows the fourth ad;
				// selectedAd is fetched here because the listener below is attached only
				// afterwards and does not see this jump.
				adDetailViewPager.setCurrentItem(position);
				selectedAd = adDetailResponder.getAdItemAtPosition(position);
				adDetailViewPager
						.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

							@Override
							public void onPageSelected(int position) {
								// This parameter shadows the field; the field itself is updated
								// only in onPause.
								selectedAd = adDetailResponder
										.getAdItemAtPosition(position);
							}

							@Override
							public void onPageScrolled(int arg0, float arg1,
									int arg2) {

							}

							@Override
							public void onPageScrollStateChanged(int arg0) {

							}
						});

			}
		}, 100);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Records the visible page so a later populateViews reopens the same ad.
		position = adDetailViewPager.getCurrentItem();
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
			com.actionbarsherlock.view.MenuInflater inflater) {
		getSherlockActivity().getSupportActionBar().setTitle(
				getString(R.string.details));
		// The third argument is the sort order; flag and share stay on the bar while wishlist and
		// SmComment go into a submenu.
		menu.add(Menu.NONE, MENU_FLAG, Menu.FIRST, R.string.flag)
				.setIcon(R.drawable.ic_action_flag)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, MENU_SHARE, Menu.FIRST + 1, R.string.share)
				.setIcon(R.drawable.ic_action_share)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu addonSubMenu = menu.addSubMenu(Menu.NONE, 0, Menu.FIRST + 2,
				"More Options");
		addonSubMenu.add(Menu.NONE, MENU_WISHLIST, Menu.FIRST,
				"Add to Wishlist").setIcon(R.drawable.ic_action_addtowishlist);
		addonSubMenu.add(Menu.NONE, MENU_SMCOMMENT, Menu.FIRST + 1, "SmComment")
				.setIcon(R.drawable.ic_action_smcomment);
		// getItem returns the submenu's own entry, which receives the overflow icon and is always
		// shown with text.
		MenuItem moreOptions = addonSubMenu.getItem();
		moreOptions.setIcon(R.drawable.ic_action_overflow);
		moreOptions
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_FLAG:
			// Each opening refills the email with the user's address and clears the comment, while
			// the spinner keeps its last choice.
			if (flagDialog == null) {
				createFlagDialog();
			}
			flagEmail.setText(userEmail);
			flagComment.setText("");
			flagDialog.show();
			// Copies the shown dialog's window attributes, widens them to fill the screen in both
			// directions and applies them after show.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(flagDialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.FILL_PARENT;
			lp.height = WindowManager.LayoutParams.FILL_PARENT;
			flagDialog.show();
			flagDialog.getWindow().setAttributes(lp);
			break;
		case MENU_SHARE:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// With no link the share is refused with an error toast.
			if (selectedAd.adLink != null) {
				// Trims the link and drops one leading slash, e.g. " /ads/12 " becomes "ads/12",
				// before appending it to DataHolder.mainUrl; the trimmed value is written back
				// into selectedAd.
				selectedAd.adLink = selectedAd.adLink.trim();
				if (selectedAd.adLink.length() > 0
						&& selectedAd.adLink.charAt(0) == '/') {
					selectedAd.adLink = selectedAd.adLink.substring(1);
				}
				intent.putExtra(Intent.EXTRA_TEXT, DataHolder.mainUrl
						+ selectedAd.adLink);
				intent.putExtra(Intent.EXTRA_SUBJECT, selectedAd.title);
				startActivity(Intent.createChooser(intent,
						getSherlockActivity().getString(R.string.share_using)));
			} else {
				adDetailResponder
						.showToast(getString(R.string.error_loading_page));
			}
			break;
		case MENU_WISHLIST:
			addToWishlist();
			break;
		case MENU_SMCOMMENT:
			// SmComment receives the current ad's id and link as extras.
			Intent smCommentIntent = new Intent(getActivity(), SmComment.class);
			smCommentIntent.putExtra("adId",selectedAd.id);			
			smCommentIntent.putExtra("adLink", selectedAd.adLink);
			startActivity(smCommentIntent);
			break;
		case android.R.id.home:
			// Up pops this fragment off the activity back stack.
			getSherlockActivity().getSupportFragmentManager().popBackStack();

		}
		// Every item, handled above or not, also reaches the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	private void createFlagDialog() {
		// Create a new dialog
		flagDialog = new Dialog(context);
		flagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View contentView = getActivity().getLayoutInflater().inflate(
				R.layout.flag_layout, null);

		flagDialog.setContentView(contentView);
		flagEmail = (EditText) contentView.findViewById(R.id.email);
		flagComment = (EditText) contentView.findViewById(R.id.comment);
		reportAsSpinner = (CustomIcsSpinner) contentView
				.findViewById(R.id.reportAs);
		// The criteria text is split on CRLF, so each line becomes one spinner entry and a spinner
		// position indexes the same array.
		final String[] criteria = ((String) addonParams.get("flag_criteria"))
				.split("\r\n");
		ArrayList<String> criteriaList = new ArrayList<String>();
		for (int i = 0; i < criteria.length; i++) {
			criteriaList.add(criteria[i]);
		}
		FlagCriteriaSpinnerAdapter adapter = new FlagCriteriaSpinnerAdapter(context, R.id.email,
				criteriaList);
		
		reportAsSpinner.setAdapter(adapter);
		reportAsSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(IcsAdapterView<?> parent, View view,
					int position, long id) {

				// reportAs stays unset until the spinner reports a selection.
				reportAs = criteria[position];
			}

			@Override
			public void onNothingSelected(IcsAdapterView<?> parent) {

			}
		});

		Button clear = (Button) contentView.findViewById(R.id.clear);
		Button send = (Button) contentView.findViewById(R.id.send);

		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clear only dismisses; the fields are reset on the next opening.
				flagDialog.dismiss();
			}
		});

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flagItem();
			}
		});
	}

	/**
	 * Checks both fields before sending, setting an error on each bad one so both can show at
	 * once, then posts the current ad id, chosen reason, email, comment and user id.
	 */
	private void flagItem() {
		boolean isFlagFieldValid = true;
		email = flagEmail.getText().toString().trim();
		comment = flagComment.getText().toString().trim();

		if (email.length() == 0 || !ListbingoActivity.isValidEmailAddress(email)) {
			isFlagFieldValid = false;
			flagEmail.setError(getSherlockActivity().getString(
					R.string.enter_a_valid_email_address));
		}
		if (comment.length() == 0) {
			isFlagFieldValid = false;
			flagComment.setError(getSherlockActivity().getString(
					R.string.this_field_is_required));
		}

		if (isFlagFieldValid) {
			// Offline, only a toast is shown and nothing is posted.
			if (adDetailResponder.isNetworkAvailable()) {
				adDetailResponder.showHideProgressDialog(getSherlockActivity()
						.getString(R.string.sending_pms_));
				requestParams = new HashMap<String, Object>();
				requestParams.put("adid", selectedAd.id);
				requestParams.put("flag_name", reportAs);
				requestParams.put("email", email);
				requestParams.put("comment", comment);
				requestParams.put("user_id", userId);

				// Replacing the shared callback makes any older reply fail the identity check in
				// its callback.
				if (flagCallback != null) {
					flagCallback.abort();
				}
				flagCallback = getFlagCallback();
				query.async_post(flagUrl, requestParams, flagCallback);
			} else {
				adDetailResponder
						.showToast(getString(R.string.no_internet_connection));
			}
		}
	}

	/**
	 * A fresh callback object per request, so the identity check can tell requests apart; flag and
	 * wishlist replies are handled alike.
	 */
	private AjaxCallback<JSONObject> getFlagCallback() {
		return new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// abort() still delivers its reply, as a failure: a request cancelled since is dropped.
				if (this != flagCallback)
					return;
				// Passing null to showHideProgressDialog hides the progress dialog shown with a
				// message when the request started.
				adDetailResponder.showHideProgressDialog(null);
				flagCallback = null;
				if (json != null) {
					System.out.println("serverresponse:" + json);
					try {
						// The server's message is always toasted; the flag dialog closes only when
						// error is false, so a rejected flag keeps the entered text for another
						// try, and a reply lacking either key stops at that point.
						adDetailResponder.showToast(json.getString("message"));
						if (!json.getBoolean("error")) {
							flagDialog.dismiss();
						}
					} catch (Exception e) {
					}

				} else {
					// A null reply body, as on a failed request, shows the generic loading error.
					adDetailResponder
							.showToast(getString(R.string.error_loading_page));
				}
			}
		};
	}

	/**
	 * Posts the current ad id with the token and work "save", reusing the flag callback so its
	 * reply is reported the same way.
	 */
	private void addToWishlist() {
		if (adDetailResponder.isNetworkAvailable()) {
			adDetailResponder.showHideProgressDialog(getSherlockActivity()
					.getString(R.string.adding_to_wishlist));
			requestParams = new HashMap<String, Object>();
			requestParams.put("adId", selectedAd.id);
			requestParams.put("token", token);
			requestParams.put("work", "save");

			if (flagCallback != null) {
				flagCallback.abort();
			}
			System.out.println("addtowishlistUrl::" + addToWishlistUrl);
			flagCallback = getFlagCallback();
			query.async_post(addToWishlistUrl, requestParams, flagCallback);
		} else {
			adDetailResponder
					.showToast(getString(R.string.no_internet_connection));
		}
	}

}
