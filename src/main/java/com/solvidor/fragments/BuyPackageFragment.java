/*
 * Requests a payment page for an invoice and shows it in a WebView, then watches page loads to
 * detect the end of the payment. onActivityCreated casts the host to PackageBrowseResponder and
 * posts the token, invoice id and payment type to the payment root URL joined with the given path.
 * The returned HTML gets a bundled raw stylesheet inserted after its head tag and is loaded with
 * JavaScript enabled. A reply containing the already-paid message instead shows a toast and pops
 * this fragment. MyWebViewClient keeps navigation inside the WebView; once a main-site page
 * finishes with success, cancel or fail in its URL, it shows a toast and restarts LocationBrowse.
 */
package com.solvidor.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.activities.LocationBrowse;
import com.solvidor.data.DataHolder;
import com.solvidor.interfaces.PackageBrowseResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class BuyPackageFragment extends SherlockFragment {
	private View fragmentView;
	private WebView buyPackageWebView;
	private AqueryAsyncTask query;
	private Context context;
	private LinearLayout layoutLoading;
	private LinearLayout layoutErrorLoading;
	private TextView txtErrorLoading;
	private TextView txtErrorLoadingMessage;
	private Map<String, Object> requestParams;
	private PackageBrowseResponder responder;
	private String invoiceId;
	private String paymentType;
	private String token;
	private String paymenturl;
	private LinearLayout layoutWebview;

	/**
	 * The url argument is a path that loadBuyPackages appends to DataHolder.paymentRootUrl, not a
	 * full address. The keys must match the ones onCreate reads back.
	 */
	public static BuyPackageFragment newInstance(String invoiceId, String url,
			String paymentType, String token) {
		BuyPackageFragment fragment = new BuyPackageFragment();
		Bundle args = new Bundle();
		args.putString("invoiceId", invoiceId);
		args.putString("url", url);
		args.putString("paymentType", paymentType);
		args.putString("token", token);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu runs and sets the confirm-payment title.
		setHasOptionsMenu(true);
		this.context = getActivity();
		query = new AqueryAsyncTask(context);
		Bundle args = getArguments();
		if (args != null) {
			this.invoiceId = args.getString("invoiceId");
			this.paymenturl = args.getString("url");
			this.paymentType = args.getString("paymentType");
			this.token = args.getString("token");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.buy_package_fragment_layout,
				container, false);
		layoutLoading = (LinearLayout) fragmentView
				.findViewById(R.id.layout_loading);
		layoutErrorLoading = (LinearLayout) fragmentView
				.findViewById(R.id.layout_error_loading);
		txtErrorLoading = (TextView) fragmentView
				.findViewById(R.id.txt_error_loading);
		txtErrorLoadingMessage = (TextView) fragmentView
				.findViewById(R.id.txt_error_loading_message);
		txtErrorLoading.setOnClickListener(txtErrorLoadingClickListener);

		layoutWebview = (LinearLayout) fragmentView
				.findViewById(R.id.layout_buy_package_webview);
		buyPackageWebView = (WebView) fragmentView
				.findViewById(R.id.buy_package_webview);
		return fragmentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getSherlockActivity().getSupportActionBar().setTitle(
				getString(R.string.confirm_payment));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getSherlockActivity().getSupportFragmentManager().popBackStack();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The load starts here rather than in onCreate because the responder it needs is only set
		// at this point. The host must implement PackageBrowseResponder.
		responder = (PackageBrowseResponder) context;
		loadBuyPackages();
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
			// Retry restores the loading view and reposts the same three parameters.
			layoutErrorLoading.setVisibility(View.GONE);
			layoutLoading.setVisibility(View.VISIBLE);
			loadBuyPackages();
		}
	};

	// *****************************************************//
	// supports

	private void loadBuyPackages() {
		if (responder.isNetworkAvailable()) {
			responder.showActionbarProgress(true);
			requestParams = new HashMap<String, Object>();
			requestParams.put("token", token);
			requestParams.put("invoiceId", invoiceId);
			requestParams.put("payment", paymentType);
			// The path is appended as-is, so it must supply any separator the root lacks.
			final String requestUrl = DataHolder.paymentRootUrl
					+ paymenturl;
			// The string variant is used because the reply is an HTML page, which the callback
			// receives as a raw String.
			query.async_postString(requestUrl, requestParams, getCallback());
		} else {
			showError(getString(R.string.no_internet_connection));
		}
	}

	private AjaxCallback<String> getCallback() {
		return new AjaxCallback<String>() {
			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				responder.showActionbarProgress(false);
				// The already-paid check looks for the localized string resource, so the server's
				// text must match it in the current locale.
				if (json != null
						&& !json.contains(context
								.getString(R.string.this_invoice_id_has_already_been_paid))) {
					buyPackageWebView.getSettings().setDefaultTextEncodingName(
							"utf-8");
					buyPackageWebView.getSettings().setJavaScriptEnabled(true);
					final String mimeType = "text/html";
					final String encoding = "utf-8";
					// inject the bundled stylesheet into the page head
					String data = json.replaceFirst("<head>", "<head>"
							+ getStringFromfile());
					// Only the first head tag receives the stylesheet; a page without one is
					// loaded unstyled.
					buyPackageWebView.loadDataWithBaseURL("", data, mimeType,
							encoding, "");
					buyPackageWebView.setClickable(true);

					buyPackageWebView.setWebChromeClient(new WebChromeClient() {
						@Override
						public void onProgressChanged(WebView view,
								int newProgress) {
							// Ignores progress updates once the WebView is gone or no longer on
							// screen.
							if (buyPackageWebView != null
									&& buyPackageWebView.isShown()) {
								getSherlockActivity().setSupportProgress(
										newProgress * 100);
							}
						}
					});
					buyPackageWebView.setWebViewClient(new MyWebViewClient());
					buyPackageWebView.requestFocus(View.FOCUS_DOWN
							| View.FOCUS_UP);

					// The loading layout gives way to the WebView container only on this path; the
					// two other branches never show it.
					layoutLoading.setVisibility(View.GONE);
					layoutWebview.setVisibility(View.VISIBLE);
				} else if (json == null) {
					showError(getString(R.string.error_loading_page));
				} else {
					responder
							.showToast(context
									.getString(R.string.this_invoice_id_has_already_been_paid));
					getSherlockActivity().getSupportFragmentManager()
							.popBackStack();
				}
			}
		};
	}

	/**
	 * Routes every link through the same WebView and turns the final main-site page into a toast
	 * and a return to LocationBrowse.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The payment return URL is left to the WebView's default loading (false). Every other
			// URL is loaded explicitly into the same view and reported as handled, so no link
			// opens outside the app.
			boolean result = false;
			if (url.contains("index.php?option=com_listbingoapp&task=front.returnUrl")) {
				result = false;
			} else {
				view.loadUrl(url);
				result = true;
			}
			return result;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Matches the main site over both https and http, since the second form swaps
			// mainUrl's https prefix for http.
			if (url.contains(DataHolder.mainUrl.replace("https://", "http://"))
					|| url.contains(DataHolder.mainUrl)) {
				// The keywords are checked in this order, so a URL containing both "success" and
				// "fail" counts as success. Each match shows its toast and restarts the home
				// activity.
				if (url.contains("success")) {
					Toast.makeText(context, R.string.payment_success,
							Toast.LENGTH_LONG).show();

					startHomePageActivity();
				} else if (url.contains("cancel")) {
					Toast.makeText(context, R.string.payment_cancel,
							Toast.LENGTH_LONG).show();
					startHomePageActivity();
				} else if (url.contains("fail")) {
					Toast.makeText(context, R.string.payment_fail,
							Toast.LENGTH_LONG).show();
					startHomePageActivity();
				} else if (url.equals(R.string.ipnfailed)) {
					Toast.makeText(context, R.string.ipnfailed,
							Toast.LENGTH_LONG).show();
					startHomePageActivity();
				} else {
					// Other main-site URLs only reach the base onLoadResource; pages on other
					// hosts are ignored here.
					super.onLoadResource(view, url);
				}
			}
		}

		public void startHomePageActivity() {
			Intent nextActivity = new Intent(context, LocationBrowse.class);
			// CLEAR_TOP removes activities above an existing LocationBrowse instance, and the
			// current activity is finished so it is not left behind.
			nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getActivity().finish();
			startActivity(nextActivity);
		}
	}

	private void showError(String errMsg) {
		layoutLoading.setVisibility(View.GONE);
		// Only the WebView is hidden; its layoutWebview container keeps whatever visibility it
		// had.
		buyPackageWebView.setVisibility(View.GONE);
		layoutErrorLoading.setVisibility(View.VISIBLE);

		txtErrorLoadingMessage.setText(errMsg);

		responder.showActionbarProgress(false);
	}

	/**
	 * Reads the webviewstyle raw resource as UTF-8 in 1024-character chunks, and the callback
	 * inserts the text verbatim after the page's head tag.
	 */
	public String getStringFromfile() {

		InputStream inputStream = getResources().openRawResource(
				R.raw.webviewstyle);
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(
					inputStream, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} catch (Exception e) {
			// on a read error, whatever was read so far is returned
		} finally {
			try {
				// Closing the underlying stream is enough, since the reader only wraps it.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return writer.toString();
	}
}
