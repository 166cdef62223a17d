/*
 * Shows FieldOption items in a spinner, using ArrayAdapter's own list for count and lookup, while
 * getView and getDropDownView pass different row layouts to getCustomView. That method inflates a
 * row only when none is offered for reuse, caches its text view in a ViewHolder tag, and sets the
 * option's name.
 */
package com.solvidor.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.utils.FieldOption;

import java.util.ArrayList;

public class CustomSpinnerAdapter extends ArrayAdapter<FieldOption> {

  private LayoutInflater mInflater;

  public CustomSpinnerAdapter(Context context, int textViewResourceId, ArrayList<FieldOption> spinnerItemsList) {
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

      // A recycled row already carries a ViewHolder in its tag from the branch below, so the text
      // view lookup runs once per inflated row.
      if (convertView == null) {
          convertView = mInflater.inflate(spinnerRowLayout, parent, false);
          holder = new ViewHolder();
          holder.textSpinner = (TextView) convertView.findViewById(R.id.txt_spinner_text);

          convertView.setTag(holder);
      } else {

          holder = (ViewHolder) convertView.getTag();
      }

      final FieldOption spinnerItem = getItem(position);
      holder.textSpinner.setText(spinnerItem.name);

      return convertView;
  }

  static class ViewHolder {
      TextView textSpinner;
  }
}
