/*
 * Loads an invoice from a server, shows its totals, line items and payment choices, and passes the
 * chosen payment type to the host activity. Arguments from newInstance are read in onCreate;
 * onActivityCreated binds the host as a PackageBrowseResponder and either fetches or redraws an
 * invoiceDetail the instance still holds. fetchInvoiceDetail posts to the URL, the callback parses
 * the JSON in loadInvoiceDetail, and showInvoiceDetail fills the views and records invoiceId and
 * confirmUrl for the Proceed button. With no network, a null response or a parse error, showError
 * swaps to an error panel whose text retries the fetch.
 */
package com.solvidor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.database.DatabaseManager;
import com.solvidor.interfaces.PackageBrowseResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.InvoiceDetail;
import com.solvidor.utils.OrderDetail;
import com.solvidor.utils.PaymentOption;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceDetailFragment extends SherlockFragment {

	private LayoutInflater mInflater;

	private AqueryAsyncTask query;

	private Map<String, Object> requestParams;

	private LinearLayout layoutLoading;

	private ScrollView invoiceDetailScrollView;

	private LinearLayout layoutErrorLoading;

	private LinearLayout orderItemLayout;

	private TextView txtErrorLoading;

	private TextView txtErrorLoadingMessage;

	private Context context;

	private RadioGroup paymentRadioGroup;

	private Button btnProceed;

	private View fragmentView;

	private String invoiceFetchUrl;

	/**
	 * Holds "0" until showInvoiceDetail sets it from the parsed invoice; it is the id Proceed
	 * passes to proceedPayment.
	 */
	private String invoiceId = "0";

	/**
	 * Holds the "pid" argument; fetchInvoiceDetail sends it under a key chosen by from.
	 */
	private String cartItems;

	private String token;

	private String confirmUrl;

	private TextView userName;

	private TextView email;

	private PackageBrowseResponder responder;

	private TextView invoiceNo;

	private TextView invoiceCreatedDate;

	private TextView grossPrice;

	private TextView tax;

	private TextView netTotal;

	private TextView discount;

	private TextView total;

	private TextView discountPercent;

	private TextView taxPercent;

	private TextView address;

	private InvoiceDetail invoiceDetail;

	private DatabaseManager dbManager;

	/**
	 * Selects the request key for cartItems: 1 sends it as invoiceId, 2 as cartDetails, and any
	 * other value as ManageCart.
	 */
	private int from;

	/**
	 * The "pid" key carries paymentList, which onCreate stores in cartItems and the fetch later
	 * posts as a request value.
	 */
	public static InvoiceDetailFragment newInstance(String token, String detailUrl, String confirmPaymentUrl, String paymentList, int from) {

		InvoiceDetailFragment fragment = new InvoiceDetailFragment();
		Bundle args = new Bundle();
		args.putString("buy", detailUrl);
		args.putString("token", token);
		args.putString("confirm", confirmPaymentUrl);
		args.putString("pid", paymentList);
		args.putInt("from", from);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called, which is where the action bar title is set.
		setHasOptionsMenu(true);
		context = getActivity();
		query = new AqueryAsyncTask(context);

		Bundle args = getArguments();
		// database instantiate for database manager
		dbManager = DatabaseManager.getInstance(getActivity());

		if (args != null) {
			invoiceFetchUrl = args.getString("buy");
			cartItems = args.getString("pid");
			token = args.getString("token");
			from = args.getInt("from");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		fragmentView = inflater.inflate(R.layout.invoicedetail_fragment_layout, container, false);
		layoutLoading = (LinearLayout) fragmentView.findViewById(R.id.layout_loading);

		invoiceDetailScrollView = (ScrollView) fragmentView.findViewById(R.id.scrollview_invoice_detail);
		layoutErrorLoading = (LinearLayout) fragmentView.findViewById(R.id.layout_error_loading);
		orderItemLayout = (LinearLayout) fragmentView.findViewById(R.id.order_items_layout);
		txtErrorLoading = (TextView) fragmentView.findViewById(R.id.txt_error_loading);
		txtErrorLoadingMessage = (TextView) fragmentView.findViewById(R.id.txt_error_loading_message);
		// The error text doubles as a retry control.
		txtErrorLoading.setOnClickListener(txtErrorLoadingClickListener);
		paymentRadioGroup = (RadioGroup) fragmentView.findViewById(R.id.radio_group_payment);
		btnProceed = (Button) fragmentView.findViewById(R.id.proceed);
		userName = (TextView) fragmentView.findViewById(R.id.name);
		email = (TextView) fragmentView.findViewById(R.id.email);
		invoiceNo = (TextView) fragmentView.findViewById(R.id.invoice_no);
		invoiceCreatedDate = (TextView) fragmentView.findViewById(R.id.date);

		grossPrice = (TextView) fragmentView.findViewById(R.id.txt_gross_price);
		tax = (TextView) fragmentView.findViewById(R.id.txt_tax_price);
		netTotal = (TextView) fragmentView.findViewById(R.id.txt_net_total_price);
		discount = (TextView) fragmentView.findViewById(R.id.txt_discount_price);
		total = (TextView) fragmentView.findViewById(R.id.txt_total_price);

		discountPercent = (TextView) fragmentView.findViewById(R.id.discount_percent);
		taxPercent = (TextView) fragmentView.findViewById(R.id.tax_percent);
		address = (TextView) fragmentView.findViewById(R.id.address);
		// proceed button click listener
		btnProceed.setOnClickListener(proceedOnClickListener);
		// Resets the action bar progress indicator to zero for the new view.
		getSherlockActivity().setSupportProgress(0);
		return fragmentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getSherlockActivity().getSupportActionBar().setTitle(R.string.invoice_detail);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Pops the back stack for the Up button; the method still falls through to super and
			// returns its result rather than returning true itself.
			getSherlockActivity().getSupportFragmentManager().popBackStack();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must implement PackageBrowseResponder; this cast must precede
		// fetchInvoiceDetail because every network check, progress and toast call goes through
		// responder.
		responder = (PackageBrowseResponder) context;
		// An invoiceDetail still held by this instance is redrawn into the new view instead of
		// being fetched again.
		if (invoiceDetail == null) {
			fetchInvoiceDetail();
		} else {
			showInvoiceDetail();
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

	/**
	 * fetching invoice detail data
	 */
	private void fetchInvoiceDetail() {
		// Without network no request is made and the error panel shows the no-connection message;
		// tapping it comes back through this method.
		if (responder.isNetworkAvailable()) {
			responder.showActionbarProgress(true);
			// building a request parameters
			requestParams = new HashMap<String, Object>();
			requestParams.put("token", token); 
			// Example: from = 2 posts token plus cartDetails = cartItems; from = 0 or 3 falls
			// through to ManageCart.
			if (from == 1) {
				requestParams.put("invoiceId", cartItems);
			} else if (from == 2) {
				requestParams.put("cartDetails", cartItems);
			} else { 
				requestParams.put("ManageCart", cartItems);
			}

			query.async_post(invoiceFetchUrl, requestParams, getCallback());
		} else {
			showError(this.getString(R.string.no_internet_connection));
		}
	}

	/**
	 * click listener for Proceed button
	 */
	private View.OnClickListener proceedOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When nothing is checked the group reports -1, findViewById finds no view, and the
			// null leads to the toast branch.
			RadioButton checkedRadioButton = (RadioButton) paymentRadioGroup.findViewById(paymentRadioGroup.getCheckedRadioButtonId());
			if (checkedRadioButton != null) {
				// The tag is the payment option's type string set in showInvoiceDetail.
				String paymentType = checkedRadioButton.getTag().toString();
				requestParams = new HashMap<String, Object>();
				requestParams.put("invoiceId", invoiceId);
				requestParams.put("payment", paymentType);
				// invoiceId and confirmUrl here are the values showInvoiceDetail copied from the
				// parsed invoice.
				responder.proceedPayment(invoiceId, confirmUrl, paymentType);
			} else {
				responder.showToast(getSherlockActivity().getString(R.string.please_select_payment_type));
			}

		}
	};

	private AjaxCallback<JSONObject> getCallback() {
		return new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Progress is turned off before branching, so both the success and the error path
				// end with it stopped.
				responder.showActionbarProgress(false);
				// A null json means no JSON object came back, and that case goes to the error
				// panel.
				if (json != null) {
					loadInvoiceDetail(json);
				} else {
					showError(getString(R.string.error_loading_page));
				}
			}
		};
	}

	private void showError(String errMsg) {
		layoutLoading.setVisibility(View.GONE);
		invoiceDetailScrollView.setVisibility(View.GONE);
		layoutErrorLoading.setVisibility(View.VISIBLE);
		txtErrorLoadingMessage.setText(errMsg);
		responder.showActionbarProgress(false);
	}

	/**
	 * click listener on error view
	 */
	private View.OnClickListener txtErrorLoadingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reverses showError's panel swap before refetching; the scroll view stays hidden
			// until a successful load shows it.
			layoutErrorLoading.setVisibility(View.GONE);
			layoutLoading.setVisibility(View.VISIBLE);
			fetchInvoiceDetail();
		}
	};

	/**
	 * This is called from callback
	 * 
	 * @param jsonString
	 */
	private void loadInvoiceDetail(JSONObject jsonString) {
		InvoiceDetail invoiceDetail;
		try {
			// Parsing comes before clearing the cart table, so a JSONException leaves the cart
			// untouched and only shows the error panel.
			invoiceDetail = LbJsonParser.parseInvoiceDetail(jsonString);
			this.invoiceDetail = invoiceDetail;
			dbManager.deleteCartTable();
			showInvoiceDetail();
		} catch (JSONException e) {
			e.printStackTrace();
			showError(getString(R.string.error_loading_page));
		}
	}

	private void showInvoiceDetail() {

		// These two fields feed the Proceed button, so it carries the invoice's values only after
		// this runs.
		invoiceId = invoiceDetail.invoideItem.id;
		confirmUrl = invoiceDetail.confirmUrl;
		userName.setText(invoiceDetail.userInfo.name);
		email.setText(invoiceDetail.userInfo.email);
		// Only a null address hides the view; an empty string would still show an empty address
		// row.
		if(invoiceDetail.userInfo.address==null){
			address.setVisibility(View.GONE);
		}else{
			address.setText(invoiceDetail.userInfo.address);
		}
		invoiceCreatedDate.setText(invoiceDetail.invoideItem.created_date);
		invoiceNo.setText(invoiceDetail.invoideItem.global_id);

		// Amounts are shown as symbol, then amount, then currency, e.g. "$" + "100.00" + "USD"
		// gives "$100.00USD".
		grossPrice.setText(invoiceDetail.invoideItem.currency_symbol + invoiceDetail.invoideItem.gross_total+invoiceDetail.invoideItem.currency);

		taxPercent.setText("Tax(" + invoiceDetail.invoideItem.tax_rate + "%):");
		tax.setText(invoiceDetail.invoideItem.currency_symbol + invoiceDetail.invoideItem.tax+invoiceDetail.invoideItem.currency);

		discountPercent.setText("Discount(" + invoiceDetail.invoideItem.discount_rate + "%):");
		discount.setText(invoiceDetail.invoideItem.currency_symbol + invoiceDetail.invoideItem.discount+invoiceDetail.invoideItem.currency);
		// The net total is the gross total with the tax added and the discount taken off.
		netTotal.setText(invoiceDetail.invoideItem.currency_symbol + new BigDecimal(invoiceDetail.invoideItem.gross_total)
				.add(new BigDecimal(invoiceDetail.invoideItem.tax)).subtract(new BigDecimal(invoiceDetail.invoideItem.discount))
				+ invoiceDetail.invoideItem.currency);
		// total is shown as parsed, not recomputed, so it is independent of the net total above;
		// e.g. gross "100.00", tax "13.00", discount "5.00" give a net of 108.00 whatever total
		// holds.
		total.setText(invoiceDetail.invoideItem.currency_symbol + invoiceDetail.invoideItem.total+invoiceDetail.invoideItem.currency);

		// Each order line gets a 1-based serial number and a line total of price times quantity in
		// BigDecimal, e.g. price "2.50" and quantity "3" give "7.50".
		for (int i = 0; i < invoiceDetail.orderDetailList.size(); i++) {
			OrderDetail orderDetail = invoiceDetail.orderDetailList.get(i);
			// Inflated against orderItemLayout for its layout params but not attached until
			// addView below.
			LinearLayout invoiceItemView = (LinearLayout) mInflater.inflate(R.layout.invoice_detail_item_layout, orderItemLayout, false);
			int snNo = i + 1;
			((TextView) invoiceItemView.findViewById(R.id.sn_no)).setText(snNo + "");
			((TextView) invoiceItemView.findViewById(R.id.txt_title)).setText(orderDetail.title);
			((TextView) invoiceItemView.findViewById(R.id.txt_qty)).setText(orderDetail.quantity);
			((TextView) invoiceItemView.findViewById(R.id.txt_price)).setText(invoiceDetail.invoideItem.currency_symbol
					+ orderDetail.price+invoiceDetail.invoideItem.currency);
			((TextView) invoiceItemView.findViewById(R.id.txt_item_total_price)).setText(invoiceDetail.invoideItem.currency_symbol
					+ new BigDecimal(orderDetail.price).multiply(new BigDecimal(orderDetail.quantity))+invoiceDetail.invoideItem.currency);
			// The final row drops its layout's last child view, so that child appears under every
			// row except the last.
			if (snNo == invoiceDetail.orderDetailList.size()) {
				invoiceItemView.removeViewAt(invoiceItemView.getChildCount() - 1);
			}
			orderItemLayout.addView(invoiceItemView);
		}
		// Only options whose enabled flag is exactly "1" become radio buttons.
		for (int i = 0; i < invoiceDetail.paymentOptionList.size(); i++) {
			PaymentOption paymentOption = invoiceDetail.paymentOptionList.get(i);
			if (paymentOption.enabled.equals("1")) {
				RadioButton paymentRadio = new RadioButton(context);
				paymentRadio.setTag(paymentOption.type);
				// The id is the option's index in the full list, so ids skip disabled entries;
				// Proceed finds the checked button by this id inside the group.
				paymentRadio.setId(i);
				paymentRadio.setText(paymentOption.type);
				paymentRadioGroup.addView(paymentRadio);
			}
		}
		// The loading panel is hidden and the content shown only after every view has been filled.
		layoutLoading.setVisibility(View.GONE);
		invoiceDetailScrollView.setVisibility(View.VISIBLE);
	}
}
