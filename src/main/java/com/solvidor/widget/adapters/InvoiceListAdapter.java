/*
 * Lists InvoiceItem rows with a checkbox each and records which invoices the user has ticked.
 * getView inflates or reuses a row, fills title, total, date and a fixed pending status, and
 * stores the item on the checkbox as its tag. The shared click listener reads that tag to update
 * both the item's isSelected flag and the public checkedItems map, which callers can read as the
 * set of ticked invoice ids. Items come from invoiceItemsList, which setArrayList replaces.
 */
package com.solvidor.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.utils.InvoiceItem;

import java.util.ArrayList;
import java.util.HashMap;

public class InvoiceListAdapter extends ArrayAdapter<InvoiceItem > {

  private LayoutInflater mInflater;
  private ArrayList<InvoiceItem> invoiceItemsList;
  /**
   * Used as a set: keys are invoice ids and every value is an empty string, so ticking the same
   * invoice twice leaves one entry.
   */
  public HashMap<String, String> checkedItems;

  public InvoiceListAdapter(Context context, int textViewResourceId, ArrayList<InvoiceItem> invoiceItemsList) {
      super(context, textViewResourceId, invoiceItemsList);

      mInflater = (LayoutInflater) context
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      this.invoiceItemsList = invoiceItemsList;
      checkedItems = new HashMap<String, String>();
  }

  public void setArrayList(ArrayList<InvoiceItem> invoiceItemsList) {
    this.invoiceItemsList = invoiceItemsList;
  }

  @Override
  public int getCount() {
      return invoiceItemsList.size();
  }

  @Override
  public InvoiceItem getItem(int position) {
      return invoiceItemsList.get(position);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ItemHolder invoiceItemViewHolder;
    View view = convertView;
    
    if (view == null) {
      
      view = mInflater.inflate(R.layout.invoice_item_layout, parent, false);

      invoiceItemViewHolder = new ItemHolder();
      invoiceItemViewHolder.title = (TextView) view.findViewById(R.id.title);
      invoiceItemViewHolder.total = (TextView) view.findViewById(R.id.total);
      invoiceItemViewHolder.date = (TextView) view.findViewById(R.id.date);
      invoiceItemViewHolder.status = (TextView) view.findViewById(R.id.status);
      invoiceItemViewHolder.checkbox = (CheckBox)view.findViewById(R.id.check);
      view.setTag(invoiceItemViewHolder);

    } else {
      invoiceItemViewHolder = (ItemHolder) view.getTag();
    }

    final InvoiceItem invoiceItem = getItem(position);
    invoiceItemViewHolder.total.setText(invoiceItem.total);
    invoiceItemViewHolder.title.setText(invoiceItem.title);
    invoiceItemViewHolder.date.setText(invoiceItem.created_date);
    invoiceItemViewHolder.status.setText(R.string.pending);

    // The tag is reset on every bind because a recycled row's checkbox still holds the previous
    // item, and the listener relies on it to know which invoice was clicked.
    invoiceItemViewHolder.checkbox.setTag(invoiceItem);
    // Restoring the checkbox from isSelected keeps a recycled row from showing the tick of
    // whatever item it displayed before.
    invoiceItemViewHolder.checkbox.setChecked(invoiceItem.isSelected);
    invoiceItemViewHolder.checkbox.setOnClickListener( onCheckClickListener );

    return view;
  }

  private View.OnClickListener onCheckClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      CheckBox cb = (CheckBox) v ;
      InvoiceItem item = (InvoiceItem) cb.getTag();

      if(cb.isChecked()) {
        checkedItems.put(item.id,"");
      } else {
        checkedItems.remove(item.id); 
      }

      item.isSelected = cb.isChecked();
    }
  };

  public class ItemHolder {
    TextView title;
    TextView total;
    TextView date;
    TextView status;
    CheckBox checkbox;
    ImageView state;
  }
}
