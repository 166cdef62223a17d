/*
 * Shows the available packages in a paged view and lets the user buy, use or add the selected one
 * to a cart. onCreate reads the fetch URL, token and cart URL from the arguments.
 * onActivityCreated casts the host activity to PackageBrowseResponder, then either posts the token
 * to the fetch URL or, when packages are already held, rebuilds the pager. A successful response
 * is parsed into packageList, handed to the responder and shown by populateViews; any failure
 * swaps in the error layout, whose text retries the load. The buy button marks paid packages in
 * the cart store and defers them to the responder, while free packages are posted straight to the
 * cart URL.
 */
package com.solvidor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.database.DatabaseManager;
import com.solvidor.fragment_pager_adapter.PackageDetailAdapter;
import com.solvidor.interfaces.PackageBrowseResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.PackageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AvailablePackageFragment extends SherlockFragment {
	private View fragmentView;
	private RelativeLayout layoutPackageView;
	private ViewPager packageDetailViewPager;
	private PackageDetailAdapter packageDetailPagerAdapter;
	private AqueryAsyncTask query;
	private Context context;
	private LinearLayout layoutLoading;
	private LinearLayout layoutErrorLoading;
	private TextView txtErrorLoading;
	private TextView txtErrorLoadingMessage;
	private Map<String, Object> requestParams;
	private PackageBrowseResponder responder;
	private ArrayList<PackageItem> packageList;
	private Button buy;
	private Button addToCart;
	/**
	 * Index of the page shown last. onPageSelected sets it and populateViews restores it, so it
	 * must stay below packageList.size().
	 */
	public int position = 0;
	private String packageFetchUrl;
	private String token;
	private DatabaseManager dbManager;
	private String myCartUrl;

	/**
	 * The three strings travel in the arguments bundle under the keys that onCreate reads back, so
	 * they survive the system recreating the fragment.
	 */
	public static AvailablePackageFragment newInstance(String token, String url,
			String myCartUrl) {
		AvailablePackageFragment fragment = new AvailablePackageFragment();
		Bundle args = new Bundle();
		args.putString("display_package", url);
		args.putString("token", token);
		args.putString("viewcart", myCartUrl);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the framework never calls onCreateOptionsMenu, and the cart item would not
		// appear.
		setHasOptionsMenu(true);
		this.context = getActivity();
		query = new AqueryAsyncTask(context);
		dbManager = DatabaseManager.getInstance(getActivity());
		Bundle args = getArguments();
		// Starts empty so the first onActivityCreated loads from the network. When the view is
		// later rebuilt without a new onCreate, the list is kept and only the pager is rebuilt.
		packageList = new ArrayList<PackageItem>();
		if (args != null) {
			packageFetchUrl = args.getString("display_package");
			token = args.getString("token");
			myCartUrl = args.getString("viewcart");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(
				R.layout.package_detail_fragment_layout, container, false);
		layoutPackageView = (RelativeLayout) fragmentView.findViewById(R.id.layout_package_view);
		packageDetailViewPager = (ViewPager) fragmentView.findViewById(R.id.package_pager);
		
		layoutLoading = (LinearLayout) fragmentView.findViewById(R.id.layout_loading);
		layoutErrorLoading = (LinearLayout) fragmentView
				.findViewById(R.id.layout_error_loading);
		txtErrorLoading = (TextView) fragmentView.findViewById(R.id.txt_error_loading);
		txtErrorLoading.setOnClickListener(txtErrorLoadingClickListener);
		txtErrorLoadingMessage = (TextView) fragmentView
				.findViewById(R.id.txt_error_loading_message);
		buy = (Button) fragmentView.findViewById(R.id.buy);
		buy.setOnClickListener(buyOnClickListener);
		addToCart = (Button) fragmentView.findViewById(R.id.add_to_cart);
		addToCart.setOnClickListener(addToCartOnClickListener);
		return fragmentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getSherlockActivity().getSupportActionBar().setTitle(
				R.string.available_package);
		// The submenu is added without an id, so its item has id 0, which is the value
		// onOptionsItemSelected tests to open the cart.
		SubMenu subMenu = menu.addSubMenu(R.string.ad_options);
		MenuItem menuitem = subMenu.getItem();
		menuitem.setIcon(R.drawable.ic_action_cart);
		menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getSherlockActivity().getSupportFragmentManager().popBackStack();
		} else if (item.getItemId() == 0) {
			// The responder is asked to buy with no package only when the stored cart value is
			// non-empty; with an empty string the tap does nothing.
			if (dbManager.getAddToCartItem().length() > 0) {
				responder.buyPackage(null);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must implement PackageBrowseResponder or this cast throws
		// ClassCastException. The responder is null before this point, so no load may start
		// earlier.
		responder = (PackageBrowseResponder) context;
		if (packageList.size() == 0) {
			loadAvailablePackages();
		} else {
			populateViews();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// *****************************************************//
	// listeners

	private View.OnClickListener txtErrorLoadingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Retry hides the error, shows the loading layout again and reissues the same request.
			layoutErrorLoading.setVisibility(View.GONE);
			layoutLoading.setVisibility(View.VISIBLE);
			loadAvailablePackages();
		}
	};

	private View.OnClickListener buyOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button text is passed along, but buyPackage decides by the current page's isfree
			// flag, not by the text.
			buyPackage(((Button)v).getText().toString());
		}
	};

	private View.OnClickListener addToCartOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addToCart();
		}
	};

	// *****************************************************//
	// supports

	private void loadAvailablePackages() {
		// The token is the only request parameter. The action bar progress stays on until the
		// callback or showError turns it off.
		if (responder.isNetworkAvailable()) {
			responder.showActionbarProgress(true);
			requestParams = new HashMap<String, Object>();
			requestParams.put("token", token);
			query.async_post(packageFetchUrl, requestParams, getCallback());
		} else {
			showError(getString(R.string.no_internet_connection));
		}
	}

	private AjaxCallback<JSONObject> getCallback() {
		return new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Progress is cleared first so it stops on both the parsed and the null-response
				// paths.
				responder.showActionbarProgress(false);
				if (json != null) {
					showPackageList(json);
				} else {
					showError(getString(R.string.error_loading_page));
				}
			}
		};
	}

	private void showError(String errMsg) {
		layoutLoading.setVisibility(View.GONE);
		// The pager is hidden as well, so only the error message and its retry text stay visible.
		layoutPackageView.setVisibility(View.GONE);
		layoutErrorLoading.setVisibility(View.VISIBLE);
		txtErrorLoadingMessage.setText(errMsg);
		responder.showActionbarProgress(false);
	}

	private void showPackageList(JSONObject jsonString) {
		try {
			// A local list that shadows the field; a JSONException from parsing falls to the catch
			// and shows the generic load error.
			ArrayList<PackageItem> packageList = LbJsonParser.parsePackageItemList(jsonString);
			addPackageToList(packageList);
		} catch (JSONException e) {
			e.printStackTrace();
			showError(getString(R.string.error_loading_page));
		}
	}

	private void addPackageToList(ArrayList<PackageItem> packageList) {
		// The field is replaced with a fresh list on every response, so repeated loads or retries
		// never append duplicates.
		this.packageList = new ArrayList<PackageItem>();
		if (packageList.size() > 0) {
			this.packageList.addAll(packageList);
			responder.setData(this.packageList);
			populateViews();
		} else {
			// With no packages the loading layout is hidden and the pager stays hidden, so only
			// the toast tells the user why the screen is empty.
			layoutLoading.setVisibility(View.GONE);
			responder.showToast(getActivity().getString(R.string.no_result_found));
		}
	}

	public void populateViews() {
		// The rebuild runs 100 milliseconds later through a Handler on the calling thread's
		// looper, after the current lifecycle or callback step has finished.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// A new adapter sized from packageList is made on each call. The child fragment
				// manager keeps the page fragments nested inside this fragment.
				packageDetailPagerAdapter = new PackageDetailAdapter(getChildFragmentManager(), packageList.size());
				packageDetailViewPager.setAdapter(packageDetailPagerAdapter);
				packageDetailPagerAdapter.notifyDataSetChanged();
				// Restores the saved page; for example, with position 2 the third package is shown
				// again after a rebuild.
				packageDetailViewPager.setCurrentItem(position);
				responder.showActionbarProgress(false);
				layoutLoading.setVisibility(View.GONE);
				layoutPackageView.setVisibility(View.VISIBLE);
				
				// The first page's buttons are set here, because the page-change listener is
				// attached only afterwards and so does not cover this page.
				PackageItem p = getPackage(position);
				// An isfree value of "1" marks a free package: the cart button is hidden and buy
				// reads "use". Any other value, such as "0", shows both buy and add to cart.
				if (p.isfree.equals("1")) {
					addToCart.setVisibility(View.INVISIBLE);
					buy.setText(R.string.use);
				} else {
					addToCart.setVisibility(View.VISIBLE);
					buy.setText(R.string.buy);
				}
				
				packageDetailViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						// The write is qualified to reach the outer field, since the parameter
						// shadows it. buyPackage and addToCart still read the pager's current item
						// directly.
						AvailablePackageFragment.this.position = position;
						PackageItem p = getPackage(position);
						if (p.isfree.equals("1")) {
							addToCart.setVisibility(View.INVISIBLE);
							buy.setText(R.string.use);
						} else {
							addToCart.setVisibility(View.VISIBLE);
							buy.setText(R.string.buy);
						}
					}
				});
			}
		}, 100);
	}

	// *****************************************************//
	// support

	public void buyPackage(String buttonText) {
		// Takes the package from the pager's current page, so populateViews must already have set
		// an adapter.
		PackageItem packageItem = packageList.get(packageDetailViewPager.getCurrentItem());
		// Paid packages are marked in the local cart store with the value "1" and passed to the
		// responder. Free ones (isfree "1" after trimming) are claimed at once through loadCart.
		if (!packageItem.isfree.trim().equals("1")) {
			dbManager.storeAddToCartValue(packageItem.id, "1");
			responder.buyPackage(packageItem);
		} else {
			loadCart(packageItem.id);
		}
	}

	// *****************************************************//
	// support

	private void loadCart(String packageid) {
		if (responder.isNetworkAvailable()) {
			responder.showActionbarProgress(true);
			requestParams = new HashMap<String, Object>();

			requestParams.put("token", token);

			// The cart list is sent as an empty JSON array, and the free package goes in pid on
			// its own.
			requestParams.put("cartItem", "[]");

			requestParams.put("pid", packageid);
			query.async_post(myCartUrl, requestParams, getloadCartCallback());

		} else {
			showError(getString(R.string.no_internet_connection));
		}
	}

	private AjaxCallback<JSONObject> getloadCartCallback() {
		return new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				responder.showActionbarProgress(false);
				if (json != null) {
					try {
						// Every parsed response shows its message as a toast, and only status "3"
						// goes on to loadMyPackage. A missing key throws JSONException, which is
						// only printed.
						String stat = json.getString("status");
						responder.showToast(json.getString("message"));
						if (stat.equals("3")) {
							responder.loadMyPackage();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					showError(getString(R.string.error_loading_page));
				}
			}
		};
	}

	// *****************************************************//
	// support

	public void addToCart() {
		// Stores the current page's package id with the value "1", the same mark buyPackage writes
		// for paid packages, then confirms with a toast.
		PackageItem p = packageList.get(packageDetailViewPager.getCurrentItem());
		dbManager.storeAddToCartValue(p.id, "1");
		responder.showToast(getSherlockActivity().getString(R.string.item_added_to_cart));
	}

	/**
	 * Throws IndexOutOfBoundsException unless position is below packageList.size().
	 */
	private PackageItem getPackage(int position) {
		return packageList.get(position);
	}
}
