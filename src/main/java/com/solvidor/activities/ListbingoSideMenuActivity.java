/*
 * Base activity for screens that carry the sliding side menu, and the home of the sign-in,
 * sign-out, forgotten-login and password-reset requests. Each request goes through one AQuery
 * instance and a callback built by getCallback; the fields ajaxCallback and asyncTaskType together
 * describe the single request in flight, and the callback uses asyncTaskType to choose
 * processLogin, processLogOut or the reset handling. Starting any request first cancels the
 * previous one, so at most one reply is ever acted on. Subclasses must call initSideMenu after
 * onCreate, because the login and logout handlers refresh sideMenu.
 */
package com.solvidor.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.app.ListbingoApplication;
import com.solvidor.data.DataHolder;
import com.solvidor.database.DatabaseManager;
import com.solvidor.fragments.SideMenuFragment;
import com.solvidor.interfaces.GeneralResponder;
import com.solvidor.interfaces.SlidingMenuItemResponder;
import com.solvidor.lib.slidingmenu.SlidingMenu;
import com.solvidor.lib.slidingmenu.app.SlidingFragmentActivity;
import com.solvidor.utils.MenuItems;
import com.solvidor.utils.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ListbingoSideMenuActivity extends SlidingFragmentActivity implements GeneralResponder,
		SlidingMenuItemResponder {

	/**
	 * Common activity for all activities, this is base activity of all activity ,use this class to
	 * create a code which commonly will be used on all activities
	 */
	protected ListFragment mFrag;
	/**
	 * Overwritten on every isNetworkAvailable call; it only holds the last result.
	 */
	private boolean isNetworkAvailable;
	/**
	 * Shared by every request except sign-out, which builds a fresh instance before its call.
	 */
	private AQuery aq;
	/**
	 * Built in initData and passed to SideMenuFragment.newInstance, so it must be set before
	 * initSideMenu runs.
	 */
	private String loginUrl;
	private String resetUserInfoUrl;
	private String resetPasswordUrl;
	public ListbingoApplication lbApplication;
	private String userEmail;
	/**
	 * Set by showForgotUserNameDialog and read later by resetUserInfo to choose the username or
	 * password flag.
	 */
	private int forgotPassword;
	public DatabaseManager dbManager;
	/**
	 * Kept as a field so the reset reply handler in getCallback can close it once the server
	 * reports success.
	 */
	private Dialog resetPasswordDialog;
	public SideMenuFragment sideMenu;
	/**
	 * Callback of the request in flight, or null when none is pending; the reply handler compares
	 * itself to this field to drop stale replies.
	 */
	private AjaxCallback<JSONObject> ajaxCallback;
	private enum ASYNC_TASK_TYPE {
		loginAsyctask, logoutAsynctask, forgotAsynctask
	}
	/**
	 * Tells the shared callback how to read the reply; cleared together with ajaxCallback.
	 */
	private ASYNC_TASK_TYPE asyncTaskType;
	public ProgressDialog progressDialog;
	// user related data
	public String userToken;
	/**
	 * Defaults to 1 when no access level is stored.
	 */
	public int userAccessLevel;
	public String countryCode;
	public String regionId;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first so the sliding-menu base is ready before the behind view is
		// set and initData reads application state.
		super.onCreate(savedInstanceState);
		this.setBehindContentView(R.layout.menu_frame);
		initData();
		// One progress dialog serves every request; cancelling it with back aborts the pending
		// request.
		progressDialog = new ProgressDialog(this);
		progressDialog.setOnCancelListener(onProgressDialogCancelListener);
	}
	
	/**	
	 * Handle cancel event of progress dialog's cancel button.
	 */	
	public DialogInterface.OnCancelListener onProgressDialogCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			onProgressDialogCancel();
		}
	};
	
	/**	
	 * Method to be called when cancel button of progress dialog is pressed 	
	 */
	public void onProgressDialogCancel() {
		// Cancelling the dialog drops the request's callback, so a reply that still arrives is
		// ignored and never hides the dialog or changes state.
		cancelAsyncTaskIfRunning();
	}
	
	/** SlidingMenu **/
	@Override
	protected void onPause() {
		super.onPause();
		// Brings the content view back in front when the activity leaves the foreground, so the
		// menu is not left open on return.
		showAbove();
	}

	/**
	 * Init slidingMenu fragment
	 */
	public void initSideMenu() {
		// Set the Behind View Fragment
		setBehindContentView(R.layout.menu_frame);
		// The fragment receives the login and reset URLs, so initData must have run first;
		// onCreate guarantees that.
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		sideMenu = SideMenuFragment.newInstance(loginUrl,resetUserInfoUrl);
		t.replace(R.id.menu_frame, sideMenu);
		t.commit();
		// / Customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	@Override
	public void startMenuActivity(MenuItems menuitem) {
		Intent intent = null;
		// Names are compared case-sensitively, and an unknown name leaves intent null so nothing
		// starts.
		if (menuitem.menuName.equals("postad")) {
			// Logged-out users get no intent, so tapping a members-only entry does nothing.
			if (lbApplication.isUserLoggedIn()) {
				intent = new Intent(ListbingoSideMenuActivity.this, PostAd.class);
			}
		} else if (menuitem.menuName.equals("messages")) {
			if (lbApplication.isUserLoggedIn()) {
				intent = new Intent(ListbingoSideMenuActivity.this, PMSMessage.class);
			}
		} else if (menuitem.menuName.equals("myads")) {
			if (lbApplication.isUserLoggedIn()) {
				intent = new Intent(ListbingoSideMenuActivity.this, MyAds.class);
			}
		} 
		else if (menuitem.menuName.equals("AvailablePackage")) {
			if (lbApplication.isUserLoggedIn()) {
				intent = new Intent(ListbingoSideMenuActivity.this, AvailablePackages.class);
			}
		} 
		else if (menuitem.menuName.equals("mypackage")) {
			if (lbApplication.isUserLoggedIn()) {
				intent = new Intent(ListbingoSideMenuActivity.this, MyPackages.class);
			}
		} 
		else if (menuitem.menuName.equals("logout")) {
			// Logout starts a network request instead of an activity, leaving intent null.
			signOut();
		} else if (menuitem.menuName.equals("Invoice")) {
			if (lbApplication.isUserLoggedIn()) {
				intent = new Intent(ListbingoSideMenuActivity.this, Invoice.class);
			}
		} else if (menuitem.menuName.equals("Wishlist")) {
			if (lbApplication.isUserLoggedIn()) {
				intent = new Intent(ListbingoSideMenuActivity.this, Wishlist.class);
			}
		}

		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

		}
	}

	/**
	 * Method to initialise common data for the activity. This method will be called in onCreate()
	 * of the class
	 */
	private void initData() {
		aq = new AQuery(ListbingoSideMenuActivity.this);
		lbApplication =  (ListbingoApplication) getApplication();
		// Every endpoint is the shared base URL plus a path looked up by key in the application.
		loginUrl = DataHolder.MAIN_REQUEST_URL + lbApplication.getRequestUrl("login_link");
		resetUserInfoUrl = DataHolder.MAIN_REQUEST_URL + lbApplication.getRequestUrl("forgot_login_info");
		resetPasswordUrl = DataHolder.MAIN_REQUEST_URL + lbApplication.getRequestUrl("reset_password");
		userToken = (String) lbApplication.getUserInfo("token");
		// A missing token becomes "0" so callers always get a non-null string.
		userToken = userToken == null ? "0" : userToken;
		String access = (String) lbApplication.getUserInfo("accesslevel");
		// A stored access level must be numeric text, because Integer.valueOf parses it directly.
		userAccessLevel = access == null ? 1 : Integer.valueOf(access);
		countryCode = (String) lbApplication.getUserInfo("u_countryId");
		regionId = (String) lbApplication.getUserInfo("u_regionId");
		// Database helper taken from the application context, so it does not hold on to this
		// activity.
		dbManager = DatabaseManager.getInstance(getApplicationContext());
	}

	@Override
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Check for network availablity. If network is available true will be returned
	 * 
	 * @return
	 */
	@Override
	public boolean isNetworkAvailable()
	{
		isNetworkAvailable = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    // An active network that is not yet connected still counts as unavailable.
	    if (networkInfo != null && networkInfo.isConnected()) {
	    	isNetworkAvailable = true;
	    }
	    return isNetworkAvailable;
	}
	
	/**
	 * Common method to check Edittext validation. 
	 * if the text is empty this method will return false
	 * else it will return true
	 * 
	 * @param text
	 * @return
	 */
	public static boolean isValidText(String text)
	{
		boolean isValid = false;
		// Whitespace counts as text here, so callers trim first; for example " " has length 1 and
		// passes, but after trim() it fails.
		if(text != null && text.length() > 0)
		{
			isValid = true;
		}
		return isValid;
	}
	
	/**
	 * Check whether the given email id is a valid one
	 * 
	 * @param text
	 * @return
	 */
	public static boolean isValidEmailAddress(String text)
	{
		boolean isValid = false;
		// Null is rejected here, because the matcher would not accept it.
		if(text == null)
		{
			isValid = false;
		}
		else
		{
			isValid = Patterns.EMAIL_ADDRESS.matcher(text).matches();
		}
		return isValid;
	}
	
	/**
	 * Create a common progress dialog to show , use this method to show progress dialog
	 * 
	 */
	public void showProgressDialog(String message)
	{
		// Reusing the one dialog means a second call only changes its message.
		progressDialog.setMessage(message);
		progressDialog.show();
	}
	
	/**
	 * Method used to hide progress dialog
	 */
	public void hideProgressDialog(){
		// The check keeps dismiss from running when the dialog is already closed.
		if(progressDialog.isShowing())
			progressDialog.dismiss();	
	}
	
	/**
	 * This method is used to sign out user from application
	 */
	private void signOut()
	{
		aq = new AQuery(ListbingoSideMenuActivity.this);
		// The token is read again from the application, not from userToken, so the request carries
		// the stored value even when it is absent.
		userToken = (String) lbApplication.getUserInfo("token");
		String logOutUrl = DataHolder.MAIN_REQUEST_URL + "front.signout";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", userToken);
		// Any earlier request is cancelled before the type and callback are replaced, so its reply
		// cannot be read as a logout reply.
		cancelAsyncTaskIfRunning();
		asyncTaskType = ASYNC_TASK_TYPE.logoutAsynctask;
		// The callback is stored before the request starts, because its identity check compares
		// against this field.
		ajaxCallback = getCallback();
		showProgressDialog(getString(R.string.signing_out_));
		aq.ajax(logOutUrl, params, JSONObject.class,ajaxCallback);
	}
	
	/**
	 * Create a callback for network calls.
	 * 
	 * @return
	 */
	private AjaxCallback<JSONObject> getCallback() {
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
				// abort() still delivers its reply, as a failure: a request cancelled since is dropped.
				if (this != ajaxCallback)
					return;
				// Every accepted reply, whether a success or a failure, closes the progress dialog
				// before it is handled.
				hideProgressDialog();
				System.out.println("response:"+jsonObject);
				if(asyncTaskType == ASYNC_TASK_TYPE.loginAsyctask){
					processLogin(jsonObject);
				}else if(asyncTaskType == ASYNC_TASK_TYPE.logoutAsynctask){
					processLogOut(jsonObject);
				}
				else if(asyncTaskType == ASYNC_TASK_TYPE.forgotAsynctask){
					// A null or malformed reply raises here and falls to the generic error toast.
					try {
						showToast(jsonObject.getString("message"));
						// The reset-password dialog closes only when status is 1; on any other
						// reply it stays open so the user can correct the input.
						if(resetPasswordDialog!=null&&resetPasswordDialog.isShowing()&&jsonObject.optInt("status")==1)
							resetPasswordDialog.dismiss();
					} catch (Exception e) {
						showToast(getString(R.string.error_loading_page));
					}
				}
				
				// Clearing both fields marks that nothing is pending, which turns a later
				// cancelAsyncTaskIfRunning into a no-op.
				asyncTaskType = null;
				ajaxCallback = null;
			}
		};
		return cb;
	}
	
	/**
	 * Do Process the logout response
	 * 
	 * @param json
	 */
	private void processLogOut(JSONObject json)
	{
		// The reply is not checked: the local session is cleared whatever the server answered, and
		// the menu is rebuilt to show the signed-out entries.
		lbApplication.logOutUser();
		sideMenu.populateList();
	}
	
	/**
	 * Actionbar progress is not shown by this activity
	 */
	@Override
	public void showActionbarProgress(boolean showActionbarProgress)
	{
		
	}
	
	public void showForgotUserNameDialog(String msg,int resetpassword)
	{
		// Stored for resetUserInfo: with 1 the request asks for a password reset, with 0 for the
		// username.
		forgotPassword = resetpassword;
		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View dialogView = getLayoutInflater().inflate(R.layout.layout_forgot_username, null);
		TextView txtDialogMessage = (TextView) dialogView.findViewById(R.id.txt_dialog_message);
		final EditText txtUserEmail = (EditText) dialogView.findViewById(R.id.txt_email_address);
		txtDialogMessage.setText(msg);
		dialog.setContentView(dialogView);
		dialog.show();
		// The layout params are changed after show(), once the dialog's window exists, so the
		// dialog spans the full width.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
		Button btnSubmit = (Button) dialogView.findViewById(R.id.btn_submit);
		Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userEmail = txtUserEmail.getText().toString().trim();
				// The dialog stays open with an error on the field until the email matches the
				// platform pattern.
				if(isValidEmailAddress(userEmail)){
				resetUserInfo();
				dialog.dismiss();
				}else{
					txtUserEmail.setError(getString(R.string.enter_a_valid_email_address));
				}
			}
		});
	}
	
	public void showResetPasswordDialog()
	{
		resetPasswordDialog = new Dialog(this, R.style.CustomDialogTheme);
		resetPasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View dialogView = getLayoutInflater().inflate(R.layout.layout_reset_password, null);
		final EditText txtPasswordToken = (EditText) dialogView.findViewById(R.id.txt_password_token);
		final EditText txtNewPassword = (EditText) dialogView.findViewById(R.id.txt_new_password);
		final EditText txtConfirmPassword = (EditText) dialogView.findViewById(R.id.txt_confirm_password);
		resetPasswordDialog.setContentView(dialogView);
		resetPasswordDialog.show();
		Button btnSubmit = (Button) dialogView.findViewById(R.id.btn_submit);
		Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPasswordDialog.dismiss();
			}
		});
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			private boolean isFormFieldsValid;
			@Override
			public void onClick(View v) {
				// Reset on each press, so a corrected form can pass after an earlier failure.
				isFormFieldsValid = true;
				String passwordToken = txtPasswordToken.getText().toString().trim();
				String newPassword = txtNewPassword.getText().toString().trim();
				String confirmPassword = txtConfirmPassword.getText().toString().trim();
				// All three fields are checked without stopping early, so every error shows at
				// once; for example an empty token and new "abc" fail both, even though confirm
				// "abc" matches.
				if(!isValidText(passwordToken)){
					isFormFieldsValid = false;
					txtPasswordToken.setError(getString(R.string.this_field_is_required));
				}
				if(!isValidText(newPassword)){
					isFormFieldsValid = false;
					txtNewPassword.setError(getString(R.string.this_field_is_required));
				}else if(newPassword.length() < 4){
					isFormFieldsValid = false;
					txtNewPassword.setError(getString(R.string.enter_a_minimum_of_4_characters));
				}
				if(!isValidText(confirmPassword)){
					isFormFieldsValid = false;
					txtConfirmPassword.setError(getString(R.string.this_field_is_required));
				}else if(!confirmPassword.equals(newPassword)){
					isFormFieldsValid = false;
					txtConfirmPassword.setError(getString(R.string.passwords_do_not_match));
				}
				// The dialog is not closed here; the reply handler closes it only on success.
				if(isFormFieldsValid){
					resetPassword(passwordToken,newPassword);
				}
			}
		});
	}
	
	private void resetPassword(String passwordToken,String newPassword){
		if (isNetworkAvailable()){
			showProgressDialog(getString(R.string.loading_));
			// The reset token typed by the user is sent as "token", not the session token.
			HashMap<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("token", passwordToken);
			requestParams.put("password", newPassword);
			cancelAsyncTaskIfRunning();
			asyncTaskType = ASYNC_TASK_TYPE.forgotAsynctask;
			ajaxCallback = getCallback();
			System.out.println("url:"+resetPasswordUrl);
			aq.ajax(resetPasswordUrl, requestParams, JSONObject.class,ajaxCallback);
		} else {
			showToast(getString(R.string.no_internet_connection));
		}
	}
	/**
	 * This method helps user to login into the application
	 * 
	 * @param userName
	 * @param password
	 */
	public void userLogin(String userName, String password) {
		if (isNetworkAvailable()) {
			showProgressDialog(getString(R.string.loading_));
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("username", userName);
			params.put("password", password);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard so the progress dialog and the reply toast are not covered.
			imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
			// Same ordering as sign-out: cancel the old request, then set the type and callback,
			// then send.
			cancelAsyncTaskIfRunning();
			asyncTaskType = ASYNC_TASK_TYPE.loginAsyctask;
			ajaxCallback = getCallback();
			System.out.println("url:"+loginUrl);
			aq.ajax(loginUrl, params, JSONObject.class, ajaxCallback);
		} else {
			showToast(getString(R.string.no_internet_connection));
		}
	}

	/**
	 * Open user registration activity
	 */
	public void userRegistration() {
		Intent nextActivity = new Intent(ListbingoSideMenuActivity.this, UserRegistration.class);
		startActivity(nextActivity);
	}

	/**
	 * Open Edit profile activity
	 */
	public void userProfile() {
		Intent nextActivity = new Intent(ListbingoSideMenuActivity.this, EditProfile.class);
		// Request code 1 is what onActivityResult checks to rebuild the menu after profile
		// editing.
		startActivityForResult(nextActivity,1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The menu is rebuilt whatever the result code, since the profile may have changed even on
		// cancel.
		if(requestCode == 1){
			sideMenu.populateList();
		}
	}
	
	/**
	 * Process login output
	 * 
	 * @param json
	 */
	private void processLogin(JSONObject json) {
		// A null reply means the request failed or was aborted, so only the error toast is shown.
		if (json == null) {
			showToast(getString(R.string.an_error_has_occurred_while_signing_in));
		} else {
			UserInfo userInfo = new UserInfo();
			try {
				String message = json.getString("message");
				// getBoolean accepts a JSON boolean or the strings "true" and "false"; any other
				// value throws and ends in the error toast.
				boolean status = json.getBoolean("status");
				if (status) {
					JSONObject userObj = json.getJSONObject("user");
					userInfo.token = userObj.getString("token");
					userInfo.email = userObj.getString("useremail");
					userInfo.actualName = userObj.getString("actualname");
					userInfo.id = userObj.getString("id");
					userInfo.accessLevel = userObj.getString("accesslevel");
					// Image is optional; the other user keys are required, and a missing one
					// raises JSONException so nothing is stored.
					if(userObj.has("image")){
					userInfo.imageUrl = userObj.getString("image");
					}

					lbApplication.storeUserInformation(userInfo);
					sideMenu.populateList();
				} else {
					// The server message may contain HTML, so it is reduced to plain text before
					// the toast.
					showToast(Html.fromHtml(message).toString());
				}
			} catch (JSONException e) {
				showToast(getString(R.string.an_error_has_occurred_while_signing_in));
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * This method will reset the resetUserInfo by sending forgot username or password request
	 */
	private void resetUserInfo()
	{
		if(isNetworkAvailable()){
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("useremail", userEmail);
			// The two flags always add up to 1; with forgotPassword 1 this sends username 0 and
			// password 1.
			params.put("username", 1 - forgotPassword);
			params.put("password", forgotPassword);
			cancelAsyncTaskIfRunning();
			// This shares its type with the password reset, so the reply is handled by the same
			// branch; the reset dialog is closed only if it is showing.
			asyncTaskType = ASYNC_TASK_TYPE.forgotAsynctask;
			ajaxCallback = getCallback();
			aq.ajax(resetUserInfoUrl, params, JSONObject.class, ajaxCallback);
		}else{
			showToast(getString(R.string.no_internet_connection));
		}
	}
	
	private void cancelAsyncTaskIfRunning() {
		if (ajaxCallback != null) {
			// Clearing the fields right after abort makes the aborted callback differ from
			// ajaxCallback, so its reply is ignored.
			ajaxCallback.abort();
			ajaxCallback = null;
			asyncTaskType = null;
		}
	}
	
	@Override
	public void search(HashMap<String, String> searchParams) {
		Intent intent = new Intent(ListbingoSideMenuActivity.this, ItemBrowse.class);
		// Only the search text is forwarded; other entries in searchParams are not passed on.
		intent.putExtra("from", 1);
		intent.putExtra("searchText",searchParams.get("searchText"));
		startActivity(intent);
		
	}
}
