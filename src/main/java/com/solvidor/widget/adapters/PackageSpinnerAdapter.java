/*
 * Shows PackageItem entries in a spinner, where the closed view shows only the package heading and
 * each drop-down row also lists price, dates, ad counts and images per ad. Both paths go through
 * getCustomView, and the layout id it receives decides which text views are looked up at inflation
 * and which are filled at bind time. Items come from ArrayAdapter's own list.
 */
package com.solvidor.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.utils.PackageItem;
import com.solvidor.viewholder.PackageViewHolder;

import java.util.List;

public class PackageSpinnerAdapter extends ArrayAdapter<PackageItem> {

  private LayoutInflater mInflater;

  public PackageSpinnerAdapter(Context context, int resource,
      int textViewResourceId, List<PackageItem> packagesList) {
    // Passes both a row layout and a text view id to ArrayAdapter, though getView and
    // getDropDownView here inflate their own layouts.
    super(context, resource, textViewResourceId, packagesList);

    mInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return getCustomView(position, R.layout.spinner_parent_row, convertView,
        parent);
  }

  @Override
  public View getDropDownView(final int position, View convertView,
      ViewGroup parent) {

    return getCustomView(position, R.layout.spinner_package_dropdown_row,
        convertView, parent);
  }

  private View getCustomView(final int position, int layoutResId,
      View convertView, ViewGroup parent) {
    PackageViewHolder viewHolder;
    final View mView;

    if (convertView == null) {
      /*
       * The view is not a recycled one:
       * we have to inflate
       */
      mView = mInflater.inflate(layoutResId, parent, false);

      viewHolder = new PackageViewHolder();
      viewHolder.txtTitle = (TextView) mView.findViewById(R.id.txt_spinner_text);

      // Only the drop-down layout has these views; with the closed layout these holder fields stay
      // unset, which is why the binding below checks the same layout id.
      if(layoutResId == R.layout.spinner_package_dropdown_row) {
        viewHolder.txtPrice = (TextView) mView.findViewById(R.id.txt_package_price);
        viewHolder.txtBoughtdate = (TextView) mView.findViewById(R.id.txt_package_bought_date);
        viewHolder.txtExpriydate = (TextView) mView.findViewById(R.id.txt_package_expiry_date);
        viewHolder.txtNumOfAds = (TextView) mView.findViewById(R.id.txt_package_num_of_ads);
        viewHolder.txtImagePerAds = (TextView) mView.findViewById(R.id.txt_package_images_per_ad);
      }

      mView.setTag(viewHolder);
    } else {

      mView = convertView;
      viewHolder = (PackageViewHolder) mView.getTag();
    }

    // Bind data to the view object
    PackageItem packageInfo = getItem(position);
    // The heading is set for both layouts, since both share txt_spinner_text.
    viewHolder.txtTitle.setText(packageInfo.heading);

    if(layoutResId == R.layout.spinner_package_dropdown_row) {
      viewHolder.txtPrice.setText(getContext().getResources().getString(R.string.price_) +packageInfo.price );
      viewHolder.txtBoughtdate.setText(getContext().getResources().getString(R.string.bought_date_) +packageInfo.boughtDate );
      viewHolder.txtExpriydate.setText(getContext().getResources().getString(R.string.expiry_date_) +packageInfo.expiryDate);
      // For example, numberOfAds 10 and usedPackage 3 give the label followed by "10 (3 ) Used".
      viewHolder.txtNumOfAds.setText(getContext().getResources().getString(R.string.number_of_ads_) +packageInfo.numberOfAds+" ("+packageInfo.usedPackage+" ) Used" );
      viewHolder.txtImagePerAds.setText(getContext().getResources().getString(R.string.image_per_ad_) +packageInfo.numberOfImages );
    }

    return mView;
  }
}
