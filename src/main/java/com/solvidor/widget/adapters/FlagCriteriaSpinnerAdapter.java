/*
 * Shows plain strings in a spinner, with the closed view and the drop-down rows built from two
 * layouts. getCustomView inflates a row only when no reusable view is passed, keeps the text view
 * in a ViewHolder stored as the view's tag, and writes the string at the given position from
 * ArrayAdapter's list unchanged.
 */
package com.solvidor.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvidor.R;

import java.util.ArrayList;

public class FlagCriteriaSpinnerAdapter extends ArrayAdapter<String> {

  private LayoutInflater mInflater;

  public FlagCriteriaSpinnerAdapter(Context context, int textViewResourceId, ArrayList<String> spinnerItemsList) {
      super(context, textViewResourceId, spinnerItemsList);

      mInflater = (LayoutInflater) context
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
          // Both row layouts must contain txt_spinner_text, since the same id is looked up
          // whichever layout was inflated.
          holder.textSpinner = (TextView) convertView.findViewById(R.id.txt_spinner_text);

          convertView.setTag(holder);
      } else {

          holder = (ViewHolder) convertView.getTag();
      }

      final String spinnerItem = getItem(position);
      holder.textSpinner.setText(spinnerItem);

      return convertView;
  }

  static class ViewHolder {
      TextView textSpinner;
  }
}
