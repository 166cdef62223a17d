/*
 * Shows a list of Category objects in a spinner; both the closed view and each drop-down row go
 * through getCustomView, which inflates or recycles a row and writes the category name. Items come
 * from the categoriesList field, so setArrayList changes what getCount and getItem return. If
 * showProgress is true when a row is inflated, that row's progress widgets are saved in public
 * fields for showHideProgressInformation to toggle.
 */
package com.solvidor.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.utils.Category;

import java.util.ArrayList;

public class CategorySpinnerAdapter extends ArrayAdapter<Category> {

  private LayoutInflater mInflater;
  private ArrayList<Category> categoriesList;
  public Boolean showProgress = false;
  public ProgressBar progress = null;
  public TextView txtLoading = null;
  
  public CategorySpinnerAdapter(Context context, int textViewResourceId, ArrayList<Category> spinnerItemsList) {
      super(context, textViewResourceId, spinnerItemsList);

      mInflater = (LayoutInflater) context
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      categoriesList = spinnerItemsList;
  }
  
  /**
   * Replaces only this adapter's own reference; the list held by ArrayAdapter stays the
   * constructor's, and no change notification is sent here.
   */
  public void setArrayList(ArrayList<Category> spinnerItemsList) {
    categoriesList = spinnerItemsList;
  }

  @Override
  public int getCount() {
      return categoriesList.size();
  }

  @Override
  public Category getItem(int position) {
      return categoriesList.get(position);

  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

      return getCustomView(position, convertView, parent, R.layout.spinner_parent_row);
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {

      return getCustomView(position, convertView, parent, R.layout.spinner_dropdown_row);

  }

  public View getCustomView(int position, View convertView, ViewGroup parent, int spinnerRowLayout) {

      ViewHolder holder;

      if (convertView == null) {
          convertView = mInflater.inflate(spinnerRowLayout, parent, false);
          holder = new ViewHolder();
          holder.textSpinner = (TextView) convertView.findViewById(R.id.txt_spinner_text);

          // These fields are overwritten on every inflation while showProgress is true, so they
          // end up pointing at the most recently inflated row only.
          if(showProgress){
            progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
            txtLoading = (TextView)convertView.findViewById(R.id.txt_loading);
    
            showHideProgressInformation(showProgress);
          }

          convertView.setTag(holder);
      } else {

          holder = (ViewHolder) convertView.getTag();
      }

      final Category spinnerItem = getItem(position);
      holder.textSpinner.setText(spinnerItem.name);

      return convertView;
  }

  static class ViewHolder {
      TextView textSpinner;
  }
  
  public void showHideProgressInformation(Boolean show){
    int visibility = (show) ? View.VISIBLE: View.GONE;
    
    // Both stay null until a row has been inflated with showProgress true, and until then this
    // call does nothing.
    if(progress!=null && txtLoading!=null){
      progress.setVisibility(visibility);
      txtLoading.setVisibility(visibility);
    }
  }
}
