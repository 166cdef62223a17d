/*
 * Shows an ad's social media comments page in a web view, loading the configured "smcomment"
 * request URL with the ad id and encoded ad link appended. When the page asks for a new window,
 * the chrome client builds a child web view, appends it to the main view's parent layout and hides
 * the main view. A back press or the page's own close request removes that child and shows the
 * main view again. Page load progress drives the action bar progress indicator.
 */
package com.solvidor.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.solvidor.R;
import com.solvidor.data.DataHolder;

/**
 * 
 * Displays the social media comments page for an ad in a web view.
 *
 */
public class SmComment extends ListbingoActivity {
	
	/**
	 * Holds the main web view as its first child; pop-up windows are appended after it, so the
	 * last child is always the newest window.
	 */
	private LinearLayout parentLayout;
	/**child web view that will be used for windows opened by the comments page*/
	private WebView childWebView;
	private WebView smCommentWebview;
	private String adId;
	private String adLink;
	private String requestUrl;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the progress feature cannot
		// be added.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.smcomment_webview);
		
		Bundle data = getIntent().getExtras();
		adId = data.getString("adId");
		adLink = data.getString("adLink");
		requestUrl = DataHolder.MAIN_REQUEST_URL + lbApplication.getRequestUrl("smcomment");
		
		initUi();
		
		loadSmCommentWebView();
	}
	
	private void initUi(){
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		smCommentWebview = (WebView)findViewById(R.id.wb_smComment);
		//the parent layout contains the webview
		parentLayout = (LinearLayout)smCommentWebview.getParent();
	}
	
	private void loadSmCommentWebView(){
		
		// The link holds a query of its own, so it is encoded to stay one parameter.
		requestUrl += "&adId="+adId+"&adLink="+Uri.encode(adLink);

		smCommentWebview.getSettings().setJavaScriptEnabled(true);
		smCommentWebview.getSettings().setAppCacheEnabled(true);
		//allow the page to open windows
		smCommentWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		smCommentWebview.getSettings().setSupportMultipleWindows(true);
		smCommentWebview.setWebChromeClient(new MyChromeClient());
		smCommentWebview.setWebViewClient(new FaceBookClient());
		smCommentWebview.loadUrl(requestUrl);
		
	}
	
	@Override
	public void onBackPressed() {
		Log.i("SmComment", "parent"+parentLayout.getChildCount());
		
		// Two or more children means a pop-up window is attached; back first steps through its
		// history, then removes it. Otherwise the default back behaviour runs.
		if (childWebView!=null && parentLayout.getChildCount()>=2) {
			childWebView.stopLoading();
			if (childWebView.canGoBack()){
				childWebView.goBack();
			}
			else {
				parentLayout.removeViewAt(parentLayout.getChildCount()-1);
				if (smCommentWebview.getVisibility() == View.GONE) {
					smCommentWebview.setVisibility(View.VISIBLE);
				}
			}
		}else {
			super.onBackPressed();
		}
		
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

	private class FaceBookClient extends WebViewClient{
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("REQUEST URL", url);
			
			// Returning false keeps every link inside this web view instead of handing it to
			// another app; the URL is only logged.
			return false;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
	}
	
	final class MyChromeClient extends WebChromeClient {

		// open windows requested by the page in a child web view
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {


			childWebView = new WebView(SmComment.this);
			childWebView.getSettings().setJavaScriptEnabled(true);
			childWebView.setWebViewClient(new FaceBookClient());
			// Reusing this chrome client sends windows opened from the child through
			// onCreateWindow too, which replaces the childWebView reference.
			childWebView.setWebChromeClient(this);

			childWebView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.FILL_PARENT));
			parentLayout.addView(childWebView);

			childWebView.requestFocus();


			smCommentWebview.setVisibility(View.GONE);

			// The transport from resultMsg hands the new view back to the requesting web view;
			// sendToTarget completes the request, and returning true reports that a window was
			// made.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(childWebView);
			resultMsg.sendToTarget();
			Log.e("onCreateWindow", childWebView.getUrl()+"");
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// newProgress runs from 0 to 100, so 45 becomes 4500.
			setSupportProgress(newProgress*100); // progress scale runs up to 10000

		}

		@Override
		public void onCloseWindow(WebView window) {
			parentLayout.removeViewAt(parentLayout.getChildCount()-1);//the last one: the first one contains the main webview
			// Clearing the reference makes the next back press fall through to the default
			// behaviour.
			childWebView = null;

			smCommentWebview.setVisibility(View.VISIBLE);
			smCommentWebview.requestFocus();

		}
	}
}
