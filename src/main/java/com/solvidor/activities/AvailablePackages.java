/*
 * Runs the package purchase flow in one fragment container: package list, cart, invoice detail and
 * payment. The intent's "from" value picks the first screen: 0 opens the package list, 2 opens the
 * invoice for the "cartDetails" extra, and any other value opens it for the "invoiceId" extra.
 * initData builds all request URLs once. packageList is a shared list that fragments fill through
 * setData and read through getPackageAtPosition. loadMyPackage leaves the flow for MyPackages.
 */
package com.solvidor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.actionbarsherlock.view.MenuItem;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.fragments.AvailablePackageFragment;
import com.solvidor.fragments.BuyPackageFragment;
import com.solvidor.fragments.InvoiceDetailFragment;
import com.solvidor.fragments.MyCartFragment;
import com.solvidor.interfaces.PackageBrowseResponder;
import com.solvidor.utils.PackageItem;

import java.util.ArrayList;

public class AvailablePackages extends ListbingoActivity implements PackageBrowseResponder {
	private AvailablePackageFragment availablePackageFragment;
	private BuyPackageFragment buyPackagePragment;
	public ArrayList<PackageItem> packageList;
	private String packageListFetchUrl;
	private String myCartUrl;
	private String viewCartUrl;
	private MyCartFragment myCartFragment;
	private String invoiceDetailUrl;
	private InvoiceDetailFragment invoiceDetailFragment;
	private String confirmPaymentUrl;
	private String myPackageUrl;
	public int from;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws an exception,
		// so these two calls must keep this order.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.location_browse_layout);
		initActionBar();
		initData();
		// from is set in initData, so initData must run before this branch.
		if (from == 0) {
			loadAvailablePackageFragment();
		} else if (from == 2) {
			proceedCart(getIntent().getStringExtra("cartDetails"));
		} else {
			proceedCart(getIntent().getStringExtra("invoiceId"));

		}

	}

	private void initData() {
		from = getIntent().getIntExtra("from", 0);
		packageListFetchUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("display_package");
		myCartUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("buy");
		viewCartUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("viewcart");
		myPackageUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("my_packages");
		invoiceDetailUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("show_invoice");
		confirmPaymentUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("confirm");
		// The cast assumes the stored value is a String; any other type throws ClassCastException.
		userId = (String) lbApplication.getUserInfo("userid");
		packageList = new ArrayList<PackageItem>();

	}

	public void loadAvailablePackageFragment() {
		// With from 0 the list fragment loads the full package list; any other value loads the
		// user's own packages instead.
		if (from == 0) {
			availablePackageFragment = AvailablePackageFragment.newInstance(userToken, packageListFetchUrl, myCartUrl);
		} else {
			availablePackageFragment = AvailablePackageFragment.newInstance(userToken, myPackageUrl, myCartUrl);
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.layout_category_fragment, availablePackageFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.commit();
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void showActionbarProgress(boolean isToDisplay) {
		setSupportProgressBarIndeterminateVisibility(isToDisplay);
	}

	@Override
	public boolean isNetworkAvailable() {
		return super.isNetworkAvailable();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				finish();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public PackageItem getPackageAtPosition(int clickedPosition) {

		// This throws IndexOutOfBoundsException unless setData has already supplied at least
		// clickedPosition + 1 items.
		return packageList.get(clickedPosition);
	}

	@Override
	public void setData(ArrayList<PackageItem> packageList) {
		// The items are copied into the existing list instead of replacing the field, so callers
		// holding packageList see the update.
		this.packageList.clear();
		this.packageList.addAll(packageList);
	}

	@Override
	public void buyPackage(PackageItem package_selected) {

		// A null package sends id "0" to the cart fragment in place of a package id.
		myCartFragment = MyCartFragment.newInstance(userToken, myCartUrl, viewCartUrl, package_selected == null ? "0" : package_selected.id);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.layout_category_fragment, myCartFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void proceedCart(String itemDetailJsonUri) {
		invoiceDetailFragment = InvoiceDetailFragment.newInstance(userToken, invoiceDetailUrl, confirmPaymentUrl, itemDetailJsonUri, from);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.layout_category_fragment, invoiceDetailFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Only from 0 stacks the invoice. When the invoice is the first screen (from 2 or other
		// values) it is the root, so home finishes the activity.
		if (from == 0) {
			fragmentTransaction.addToBackStack(null);
		}
		fragmentTransaction.commit();
	}

	@Override
	public void proceedPayment(String invoiceId, String payment_option, String cardType) {
		buyPackagePragment = BuyPackageFragment.newInstance(invoiceId, payment_option, cardType, userToken);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.layout_category_fragment, buyPackagePragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

	}

	public void deleteCartItem(String pid) {
		// myCartFragment is set only in buyPackage, so this needs an earlier buyPackage call or it
		// throws NullPointerException.
		myCartFragment.deleteCartItem(pid);
	}

	@Override
	public void loadMyPackage() {
		Intent intent = new Intent(this, MyPackages.class);
		startActivity(intent);
		// Finishing right after starting MyPackages takes this activity off the task, so going
		// back from MyPackages does not return to the purchase flow.
		finish();

	}
}
