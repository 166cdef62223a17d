/*
 * Lists the packages the user owns. onCreate builds the my_packages URL and puts MyPackageFragment
 * into the shared container with the user token. The fragment loads the packages and hands them
 * back through setData. Package pages then read each package by position through
 * getPackageAtPosition. The buy, cart and payment callbacks of the responder do nothing on this
 * screen.
 */
package com.solvidor.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.fragments.MyPackageFragment;
import com.solvidor.interfaces.PackageBrowseResponder;
import com.solvidor.utils.PackageItem;

import java.util.ArrayList;

/**
 * The packages the user owns, one page per package.
 */
public class MyPackages extends ListbingoActivity implements PackageBrowseResponder {
	/**
	 * Created once in onCreate; setData replaces its contents, not the reference.
	 */
	public ArrayList<PackageItem> packageList;
	private String myPackageUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, because window features must be requested before the
		// window gets its content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.location_browse_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		myPackageUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("my_packages");
		packageList = new ArrayList<PackageItem>();
		loadMyPackageFragment();
	}

	private void loadMyPackageFragment() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.layout_category_fragment, MyPackageFragment.newInstance(userToken, myPackageUrl));
		fragmentTransaction.commit();
	}

	@Override
	public void showActionbarProgress(boolean isToDisplay) {
		setSupportProgressBarIndeterminateVisibility(isToDisplay);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishes only when no fragment is pushed. This case has no break, but it is the last
			// one, so control still falls through to super.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				finish();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public PackageItem getPackageAtPosition(int position) {
		// No range check: position must be below the size of the last list given to setData.
		return packageList.get(position);
	}

	@Override
	public void setData(ArrayList<PackageItem> packageList) {
		this.packageList.clear();
		this.packageList.addAll(packageList);
	}

	/**
	 * Called when the user has no packages. This screen is My Packages already, so it stays open
	 * (empty) instead of opening itself again.
	 */
	@Override
	public void loadMyPackage() {
	}

	/**
	 * Buying is not offered here: the package pages hide their buttons on this screen.
	 */
	@Override
	public void buyPackage(PackageItem packageItem) {
	}

	/**
	 * Nothing happens here, because buyPackage never starts a cart or a payment on this screen.
	 */
	@Override
	public void proceedCart(String cartData) {
	}

	@Override
	public void proceedPayment(String invoiceId, String confirmUrl, String paymentType) {
	}
}
