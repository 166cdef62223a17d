/*
 * Collects six registration fields, checks them on the device when Register is tapped, and posts
 * them to the registration endpoint through AQuery. onCreate builds the endpoint URL, binds the
 * fields with per-field text listeners, and then wires the buttons. The Register click stores
 * trimmed copies of the inputs in instance fields, which register() reads when it builds the
 * request. The progress dialog that register() opens is closed in the AJAX callback. The callback
 * shows the server's message as a toast and closes the screen only when the reply reports success.
 */
package com.solvidor.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.utils.CustomTextChangedListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistration extends ListbingoActivity {

	private ActionBar actionBar;
	private AQuery aq;
	private String requestUrl;
	/**
	 * Reset to true at the start of every click and cleared by any failing check; because no check
	 * exits early, every invalid field gets its own error in a single pass.
	 */
	private boolean isFormFieldsValid;
	private EditText txtName, txtUsername, txtPassword, txtConfirmPassword,
			txtEmailAddress, txtConfirmEmailAddress;
	private Button btnRegister, btnClear;
	/**
	 * Snapshot of the trimmed inputs from the most recent Register click; register() sends these
	 * values, not the live EditText contents.
	 */
	private String name, username, password, confirmPassword, emailAddress,
			confirmEmailAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initUi must run before setUpListeners, since the listeners attach to buttons that initUi
		// looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_registration_layout);
		initData();
		initUi();
		setUpListeners();
	}

	private void initData() {
		aq = new AQuery(this);
		// The full URL is the shared base plus the path stored under the "registration_link" key.
		requestUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("registration_link");
	}

	private void initUi() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// listener type 0: plain text field, 1: email field
		txtName = (EditText) findViewById(R.id.txt_name);
		txtName.addTextChangedListener(new CustomTextChangedListener(txtName,
				DataHolder.VALIDATION_TYPE_TEXT));
		txtUsername = (EditText) findViewById(R.id.txt_username);
		txtUsername
				.addTextChangedListener(new CustomTextChangedListener(
						txtUsername,
						DataHolder.VALIDATION_TYPE_TEXT));
		txtPassword = (EditText) findViewById(R.id.txt_password);
		txtPassword
				.addTextChangedListener(new CustomTextChangedListener(
						txtPassword,
						DataHolder.VALIDATION_TYPE_TEXT));
		txtConfirmPassword = (EditText) findViewById(R.id.txt_confirm_password);
		txtConfirmPassword
				.addTextChangedListener(new CustomTextChangedListener(
						txtConfirmPassword,
						DataHolder.VALIDATION_TYPE_TEXT));
		txtEmailAddress = (EditText) findViewById(R.id.txt_email_address);
		txtEmailAddress
				.addTextChangedListener(new CustomTextChangedListener(
						txtEmailAddress,
						DataHolder.VALIDATION_TYPE_EMAIL));
		txtConfirmEmailAddress = (EditText) findViewById(R.id.txt_confirm_email_address);
		txtConfirmEmailAddress
				.addTextChangedListener(new CustomTextChangedListener(
						txtConfirmEmailAddress,
						DataHolder.VALIDATION_TYPE_EMAIL));

		btnRegister = (Button) findViewById(R.id.btn_register);
		btnClear = (Button) findViewById(R.id.btn_clear);
	}

	private void setUpListeners() {
		btnClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearFormFields();
			}
		});

		btnRegister.setOnClickListener(btnRegisterOnClickListener);
	}

	private OnClickListener btnRegisterOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			isFormFieldsValid = true;
			name = txtName.getText().toString().trim();
			username = txtUsername.getText().toString().trim();
			password = txtPassword.getText().toString().trim();
			confirmPassword = txtConfirmPassword.getText().toString().trim();
			emailAddress = txtEmailAddress.getText().toString().trim();
			confirmEmailAddress = txtConfirmEmailAddress.getText().toString()
					.trim();

			if (!isValidText(name)) {
				isFormFieldsValid = false;
				txtName.setError(getString(R.string.this_field_is_required));
			}
			if (!isValidText(username)) {
				isFormFieldsValid = false;
				txtUsername
						.setError(getString(R.string.this_field_is_required));
			}
			// The required check comes first and the length check only through else-if, so each
			// field shows at most one error. Input is trimmed first, so " ab " counts as 2
			// characters and fails the 4-character minimum.
			if (!isValidText(password)) {
				isFormFieldsValid = false;
				txtPassword
						.setError(getString(R.string.this_field_is_required));
			} else if (password.length() < 4) {
				isFormFieldsValid = false;
				txtPassword
						.setError(getString(R.string.enter_a_minimum_of_4_characters));
			}
			if (!isValidText(confirmPassword)) {
				isFormFieldsValid = false;
				txtConfirmPassword
						.setError(getString(R.string.this_field_is_required));
			} else if (!confirmPassword.equals(password)) {
				isFormFieldsValid = false;
				txtConfirmPassword
						.setError(getString(R.string.passwords_do_not_match));
			}
			if (!isValidEmailAddress(emailAddress)) {
				isFormFieldsValid = false;
				txtEmailAddress
						.setError(getString(R.string.enter_a_valid_email_address));
			}
			if (!isValidEmailAddress(confirmEmailAddress)) {
				isFormFieldsValid = false;
				txtConfirmEmailAddress
						.setError(getString(R.string.enter_a_valid_email_address));
			} else if (!confirmEmailAddress.equals(emailAddress)) {
				isFormFieldsValid = false;
				txtConfirmEmailAddress
						.setError(getString(R.string.email_addresses_do_not_match));
			}

			if (isFormFieldsValid)
				register();
		}
	};

	private AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {
		@Override
		public void callback(String url, JSONObject jsonObject,
				AjaxStatus status) {
			// The dialog is hidden before any branch, so it closes on success, on a server
			// refusal, on a parse error and on a null reply.
			hideProgressDialog();

			if (jsonObject != null) {
				try {
					// Both "status" and "message" are required; if either is missing, a
					// JSONException is thrown and the generic error toast is shown instead.
					boolean registrationStatus = jsonObject
							.getBoolean("status");
					String message = jsonObject.getString("message");
					// The server message may contain HTML markup; Html.fromHtml renders it, and
					// toString keeps only the plain text for the toast.
					showToast(Html.fromHtml(message).toString());
					// On a false status the activity stays open, so the user can correct the form
					// after reading the server's message.
					if (registrationStatus) {
						finish();
					}
				} catch (JSONException e) {
					showToast(getString(R.string.an_error_has_occurred_while_registration));
					e.printStackTrace();
				}
			} else
				showToast(getString(R.string.an_error_has_occurred_while_registration));
		}
	};

	private void register() {
		showProgressDialog(getString(R.string.loading_));
		// Both confirmation values are sent as "password2" and "email2" alongside the originals.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", name);
		params.put("username", username);
		params.put("password", password);
		params.put("password2", confirmPassword);
		params.put("email", emailAddress);
		params.put("email2", confirmEmailAddress);

		System.out.println("requestUrl:" + requestUrl);
		// The callback runs later, so this method returns while the progress dialog is still
		// showing.
		aq.ajax(requestUrl, params, JSONObject.class, ajaxCallback);
	}

	/**
	 * Each field's error marker is cleared together with its text, so no stale messages remain
	 * after a reset.
	 */
	private void clearFormFields() {
		txtName.setText("");
		txtName.setError(null);
		txtUsername.setText("");
		txtUsername.setError(null);
		txtPassword.setText("");
		txtPassword.setError(null);
		txtConfirmPassword.setText("");
		txtConfirmPassword.setError(null);
		txtEmailAddress.setText("");
		txtEmailAddress.setError(null);
		txtConfirmEmailAddress.setText("");
		txtConfirmEmailAddress.setError(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
