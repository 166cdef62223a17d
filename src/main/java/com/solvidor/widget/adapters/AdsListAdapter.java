/*
 * Fills list rows with ads from the list the adapter holds, reusing each row's views through a
 * view holder kept as the row's tag. On the my-ads layout each row shows a status label plus edit,
 * close or renew, and delete buttons. Each button's tag carries the ad id. Edit calls the hosting
 * MyAds activity directly, while delete and close first open a confirmation dialog and renew opens
 * a date picker, each of which then calls that activity. Other layouts alternate row backgrounds
 * and can show a distance, and wishlist rows get a checkbox that keeps checkedItems and the item's
 * selected flag in step.
 */
package com.solvidor.widget.adapters;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solvidor.R;
import com.solvidor.activities.MyAds;
import com.solvidor.data.DataHolder;
import com.solvidor.utils.AdItem;
import com.solvidor.viewholder.AdItemViewHolder;
import com.solvidor.widget.CustomDatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class AdsListAdapter extends ArrayAdapter<AdItem> {
	private ArrayList<AdItem> adItemsList;
	private Context context;
	private int resourceLayoutId;
	private int contextFrom;
	private LayoutInflater mInflater;
	private boolean radiusAddon;
	private View view;
	private AQuery ListAq;
	/**
	 * Keys are the ids of checked wishlist ads. This adapter only ever stores empty strings as
	 * values, so only the key set carries meaning.
	 */
	public HashMap<String, String> checkedItems;
	/**
	 * These two values are passed to showConfirmationDialog as btnId, and its OK handler compares
	 * against them to choose deleteAd or closeAd.
	 */
	private final int btnDelete = 1;
	private final int btnClose = 2;
	/**
	 * Stays false until setEnableRenew is called; while false, an expired, unpublished ad gets no
	 * Renew button.
	 */
	private boolean enableRenew;
	
	public AdsListAdapter(final Context context, int resourceLayoutId, int textViewResourceId,
			ArrayList<AdItem> adItemsList, int contextFrom, boolean radiusAddon) {
		super(context, textViewResourceId, adItemsList);
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.adItemsList = adItemsList;
		this.context = context;
		this.resourceLayoutId = resourceLayoutId;
		this.contextFrom = contextFrom;
		this.radiusAddon = radiusAddon;
		ListAq = new AQuery(context);
		checkedItems = new HashMap<String, String>();
	}

	/**
	 * Only swaps the list that getCount and getItem read; the list view is not refreshed by this
	 * call.
	 */
	public void setArrayList(ArrayList<AdItem> arrayList) {
		adItemsList = arrayList;
	}

	@Override
	public int getCount() {
		return adItemsList.size();
	}

	@Override
	public AdItem getItem(int position) {
		return adItemsList.get(position);
	}

	/**
	 * Indexed by position % 2, so even rows take the first drawable and odd rows the second, for
	 * example position 3 gives index 1.
	 */
	private int[] listItemBackground = { R.drawable.category_list_item_background1,
			R.drawable.category_list_item_background2 };
	private int[] userAdsItemBackground = { R.drawable.category_list_item_background2,
			R.drawable.user_ads_list_item_background2 };

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdItemViewHolder holder;
		// This is a field, so each getView call overwrites it with the row currently being bound.
		view = convertView;
		if (view == null) {
			view = mInflater.inflate(resourceLayoutId, parent, false);

			holder = new AdItemViewHolder();

			holder.adTitle = (TextView) view.findViewById(R.id.txt_ad_title);
			holder.adDescription = (TextView) view.findViewById(R.id.txt_ad_description);
			holder.adImage = (ImageView) view.findViewById(R.id.img_ad);
			holder.distance = (TextView) view.findViewById(R.id.txt_ad_distance);
			holder.adPrice = (TextView) view.findViewById(R.id.txt_ad_price);
			// The checkbox is only looked up in wishlist mode, so elsewhere itemCheck stays null;
			// that is why the binding step further down checks the mode again before touching it.
			if (contextFrom == DataHolder.FROM_MY_WISHLIST) {
				holder.itemCheck = (CheckBox) view.findViewById(R.id.item_check_box);
				holder.itemCheck.setVisibility(View.VISIBLE);
				holder.itemCheck.setOnClickListener(onCheckClickListener);
			}
			// The action buttons and separators exist only in this layout, and the my-ads branch
			// below relies on them being non-null.
			if (resourceLayoutId == R.layout.my_ads_item_layout) {
				holder.editAd = (Button) view.findViewById(R.id.edit_ad);
				holder.closeAd = (Button) view.findViewById(R.id.close_ad);
				holder.deleteAd = (Button) view.findViewById(R.id.delete_ad);
				holder.adStatus = (TextView) view.findViewById(R.id.txt_ad_status);
				holder.editAdSeparator = view.findViewById(R.id.my_ads_list_edit_separator);
				holder.closeAdSeparator = view.findViewById(R.id.my_ads_list_close_separator);
			}

			view.setTag(holder);
		} else {
			holder = (AdItemViewHolder) view.getTag();
		}
		AdItem item = getItem(position);

		/*
		 * my ads status
		 */
		if (resourceLayoutId == R.layout.my_ads_item_layout) {
			// Requires the context to be a MyAds activity; a row shows Close when that activity's
			// current status filter is published or the ad itself is.
			if (((MyAds) context).getStatus().equals(DataHolder.AD_STATUS_PUBLISHED)
					|| item.adStatus == DataHolder.AD_STATUS_PUBLISHED) {
				holder.closeAd.setText("Close");
				holder.closeAd.setVisibility(View.VISIBLE);
				holder.closeAdSeparator.setVisibility(View.VISIBLE);
			} else {

				// The button text chosen here, Close or Renew, is what closeonClickListener reads
				// to decide which dialog to open.
				if (item.expired == 1 && enableRenew) {
					holder.closeAd.setText("Renew");
					holder.closeAd.setVisibility(View.VISIBLE);
					holder.closeAdSeparator.setVisibility(View.VISIBLE);
				} else {
					holder.closeAd.setVisibility(View.GONE);
					holder.closeAdSeparator.setVisibility(View.GONE);
				}
			}
			if (item.authorisedEdit) {
				holder.editAd.setVisibility(View.VISIBLE);
				holder.editAdSeparator.setVisibility(View.VISIBLE);
			} else {
				holder.editAd.setVisibility(View.GONE);
				holder.editAdSeparator.setVisibility(View.GONE);
			}
			// This runs after the close branch, so the close separator's visibility ends up
			// following authorisedDelete rather than the close button.
			if (item.authorisedDelete) {
				holder.closeAdSeparator.setVisibility(View.VISIBLE);
				holder.deleteAd.setVisibility(View.VISIBLE);
			} else {
				holder.closeAdSeparator.setVisibility(View.GONE);
				holder.deleteAd.setVisibility(View.GONE);
			}
			// Any status that matches none of the four known values is labelled Unpublished.
			if (item.adStatus == DataHolder.AD_STATUS_PUBLISHED) {
				holder.adStatus.setText("Published");
			} else if (item.adStatus == DataHolder.AD_STATUS_SUSPENDED) {
				holder.adStatus.setText("Suspended");
			} else if (item.adStatus==DataHolder.AD_STATUS_CLOSED) {
				holder.adStatus.setText(R.string.closed);
				
			} else if (item.adStatus==DataHolder.AD_STATUS_ARCHIVED) {
				holder.adStatus.setText(R.string.archived);
				
			} else {
				holder.adStatus.setText("Unpublished");
			}
			
			// Tags and listeners are set on every bind because a recycled row would otherwise
			// still carry the previous ad's id.
			holder.deleteAd.setTag(item.id);
			holder.closeAd.setTag(item.id);
			holder.editAd.setTag(item.id);
			holder.deleteAd.setOnClickListener(deleteonClickListener);
			holder.closeAd.setOnClickListener(closeonClickListener);
			holder.editAd.setOnClickListener(editonClickListener);
		} else {
			if (contextFrom == DataHolder.FROM_USER_ADS) {
				view.setBackgroundResource(userAdsItemBackground[position % 2]);
			} else {
				view.setBackgroundResource(listItemBackground[position % 2]);
			}
			// Distance appears only when the text is non-empty and the radius add-on is enabled;
			// otherwise it is removed from the layout.
			if (item.distance.length() > 0 && radiusAddon) {
				holder.distance.setText(item.distance);
				holder.distance.setVisibility(View.VISIBLE);
			} else {
				holder.distance.setVisibility(View.GONE);
			}
		}
		holder.adTitle.setText(item.title);
		holder.adPrice.setText(item.price);
		holder.adDescription.setText(item.listDescription);
		// Points the shared AQuery at this row so the image request is tied to the row's current
		// views.
		AQuery aq = ListAq.recycle(view);
		aq.recycle(view);

		// With no image info the placeholder is set directly; otherwise the URL is the main URL
		// joined with the item's primary image path.
		if (item.imagesInfoList.size() > 0) {

			final String bmPath = DataHolder.mainUrl + item.primaryImage;

			System.out.println("imagePath:" + bmPath);
			Bitmap preset = null;

			// While the list is scrolling fast, AQuery defers the network load and shows the
			// preset, which is null here; otherwise it loads the URL with memory and file caching
			// on.
			if (aq.shouldDelay(position, view, parent, bmPath)) {
				aq.id(holder.adImage).image(preset);
			} else {

				aq.id(holder.adImage).image(bmPath, true, true, 0, 0, preset, -1);
			}
		} else {
			holder.adImage.setImageResource(R.drawable.img_no_image);
		}

		// Checked state and the item tag are refreshed on each bind, so the check listener always
		// updates the item now shown in this row.
		if (contextFrom == DataHolder.FROM_MY_WISHLIST) {
			holder.itemCheck.setChecked(item.isSelected);
			holder.itemCheck.setTag(item);

		}

		return view;
	}
	/**
	 * The button tag holds the ad id set in getView.
	 */
	public View.OnClickListener deleteonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)  {
			showConfirmationDialog(btnDelete, (String) v.getTag(), getContext().getString(
					R.string.are_you_sure_you_want_to_delete_this_ad_));
		}

	};
	

	public View.OnClickListener editonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((MyAds) context).editAd(v.getTag().toString());
		}
	};
	public View.OnClickListener closeonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The case-insensitive match against "renew" depends on the text set in getView; any
			// other text is treated as a close request.
			if (((TextView) v).getText().toString().equalsIgnoreCase("renew")) {
				showAdRenewalDialog((String) v.getTag());
			} else {
				showConfirmationDialog(btnClose, (String) v.getTag(), getContext().getString(
						R.string.are_you_sure_you_want_to_close_this_ad_));
			}

		}
	};

	/**
	 * OK calls deleteAd or closeAd on the MyAds context, depending on btnId, and then dismisses
	 * the dialog; Cancel only dismisses it.
	 */
	private void showConfirmationDialog(final int btnId, final String adId, String dialogMessage) {
		final Dialog confirmationDialog = new Dialog(context, R.style.CustomDialogTheme);
		final View contentView = mInflater.inflate(R.layout.confirmation_dialog_layout, null);
		confirmationDialog.setContentView(contentView);
		TextView txtMessage = ((TextView) contentView.findViewById(R.id.txt_dialog_message));
		txtMessage.setText(dialogMessage);

		Button btnOk = (Button) contentView.findViewById(R.id.btn_ok);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (btnId == btnDelete) {
					((MyAds) context).deleteAd(adId);
				} else {
					((MyAds) context).closeAd(adId);
				}
				confirmationDialog.dismiss();

			}
		});

		Button btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmationDialog.dismiss();

			}
		});

		confirmationDialog.show();
		// These attributes are changed after show so the dialog spans the full width and wraps its
		// height.
		WindowManager.LayoutParams layoutParams = confirmationDialog.getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		confirmationDialog.getWindow().setAttributes(layoutParams);
	}

	private void showAdRenewalDialog(final String adId) {

		// The picker opens on today's date; Calendar.MONTH is zero-based, which matches what the
		// date picker expects.
		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		CustomDatePickerDialog datePickerDialog = new CustomDatePickerDialog(context,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int selectedmonth, int selectedday) {
						
						StringBuilder builder = new StringBuilder();
						
						

						// Builds a year-month-day string with zero-padded month and day; for
						// example, selectedmonth 2 and selectedday 5 give month 3 and the suffix
						// "-03-05".
						if (year > 0) {

							builder.append(year).append('-');

							int month = selectedmonth+1;
							if (month < 10) {
								builder.append('0');
							}
							builder.append(month);

							builder.append('-');
							if (selectedday < 10) {
								builder.append('0');
							}
							builder.append(selectedday).toString();
							(((MyAds) context)).renewAd(adId, builder.toString());
						}

					}
				}, year, month, day);
		datePickerDialog.disablePastDates = true;
		datePickerDialog.setTitle(getContext().getString(R.string.select_expiry_date_to_renew_your_ad_));
		datePickerDialog.show();
		// The dialog's buttons are only available once it has been shown, so the neutral button is
		// hidden and the positive one relabelled after show.
		datePickerDialog.getButton(DatePickerDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
		Button btnSubmit=datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE);
		btnSubmit.setText(context.getResources().getString(R.string.submit));

		
	}
	public void setEnableRenew(boolean enableRenew) {
		this.enableRenew = enableRenew;
	}

	/**
	 * Reads the AdItem from the checkbox tag and, based on the new checked state, adds its id to
	 * checkedItems or removes it, then copies that state onto the item.
	 */
	private View.OnClickListener onCheckClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CheckBox cb = (CheckBox) v;
			AdItem adItem = (AdItem) cb.getTag();

			if (cb.isChecked()) {
				checkedItems.put(adItem.id, "");
			} else  {
				checkedItems.remove(adItem.id);
			}
			adItem.isSelected=(cb.isChecked());
		}
	};

}
