/*
 * Base activity for the app's screens. On creation it copies the stored user token, user id,
 * access level and chosen country and region from the application object into public fields. It
 * also opens the shared database manager and prepares a progress dialog. Subclasses must call
 * super.onCreate before using any of these. It also provides helpers for checking the network,
 * validating text and email, showing toasts and starting a search in ItemBrowse.
 */
package com.solvidor.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Patterns;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvidor.app.ListbingoApplication;
import com.solvidor.database.DatabaseManager;

public class ListbingoActivity extends SherlockFragmentActivity {
	public ListbingoApplication lbApplication;
	public DatabaseManager dbManager;
	public ProgressDialog progressDialog;
	public String userToken;
	public String userId;
	public String countryCode;
	public String regionId;
	public int userAccessLevel;
	protected ListFragment mFrag;
	private boolean isNetworkAvailable;
	
	/**
	 * Cancelling the progress dialog routes to onProgressDialogCancel. That method does nothing
	 * here, so subclasses override it to react.
	 */
	public DialogInterface.OnCancelListener onProgressDialogCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			onProgressDialogCancel();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();

		progressDialog = new ProgressDialog(this);
		progressDialog.setOnCancelListener(onProgressDialogCancelListener);
	}
	
	public void onProgressDialogCancel() {
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public void simpleSearch(String searchText) {
		Intent intent = new Intent(this, ItemBrowse.class);
		intent.putExtra("from", 1);
		intent.putExtra("searchText", searchText);
		startActivity(intent);
	}

	private void initData() {
		lbApplication = (ListbingoApplication) getApplication();
		userToken = (String) lbApplication.getUserInfo("token");
		// A missing token or user id becomes "0", so these fields are never null after setup.
		userToken = (userToken == null) ? "0" : userToken;
		
		userId = (String) lbApplication.getUserInfo("userid");
		userId = (userId == null) ? "0" : userId;
		
		String access = (String) lbApplication.getUserInfo("accesslevel");
		// A missing access level defaults to 1. A stored value that is not an integer string makes
		// Integer.valueOf throw NumberFormatException.
		userAccessLevel = (access == null) ? 1 : Integer.valueOf(access);
		
		// countryCode and regionId are left null when unset; Listbingo checks for both null and
		// empty.
		countryCode = (String) lbApplication.getUserInfo("u_countryId");
		regionId = (String) lbApplication.getUserInfo("u_regionId");

		dbManager = DatabaseManager.getInstance(getApplicationContext());
		dbManager.createTables();
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public boolean isNetworkAvailable() {
		// The field is reset on every call, so the result reflects only current connectivity. It
		// is true only when an active network reports that it is connected.
		isNetworkAvailable = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (null != networkInfo && networkInfo.isConnected()) {
			isNetworkAvailable = true;
		}
		return isNetworkAvailable;
	}

	public static boolean isValidText(String text) {
		// A null or empty string is invalid, but a string of only spaces counts as valid.
		return (text != null && text.length() > 0) ? true : false;
	}

	public static boolean isValidEmailAddress(String text) {
		if (text == null)
			return false;
		return Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}
	
	public void showProgressDialog(String message) {
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void hideProgressDialog() {
		// Dismisses only when the dialog is showing, so calling this with no dialog open does
		// nothing.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
