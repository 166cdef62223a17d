/*
 * Lists MessageItem rows that each hold a checkbox and a hidden content area which expands when
 * the row is tapped. getView inflates a row with its holder and both click listeners once, then on
 * every bind fills sender, title, date, underlined message text and a read or unread icon, and
 * collapses the content area again. The checkbox tag carries the bound item so the shared listener
 * can update isSelected and the public checkedItems map.
 */
package com.solvidor.widget.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.utils.MessageItem;
import com.solvidor.views.ExpandAnimation;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageListAdapter extends ArrayAdapter<MessageItem > {

  private  Context context;
  private LayoutInflater mInflater;
  private ArrayList<MessageItem> messageItemsList;
  public HashMap<String, String> checkedItems;//Save our checked (checkbox) items

  public MessageListAdapter(Context context, int textViewResourceId, ArrayList<MessageItem> messageItemsList) {
      super(context, textViewResourceId, messageItemsList);

      mInflater = (LayoutInflater) context
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      this.messageItemsList = messageItemsList;
      this.context = context;
      checkedItems = new HashMap<String, String>();
  }

  public void setArrayList(ArrayList<MessageItem> messageItemsList) {
    this.messageItemsList = messageItemsList;
  }

  @Override
  public int getCount() {
    return messageItemsList.size();
  }

  @Override
  public MessageItem getItem(int position) {
      return messageItemsList.get(position);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    MessageItemHolder messageItemViewHolder;
    View view = convertView;
    if (view == null) {
      
      view = mInflater.inflate(R.layout.message_item_layout, parent, false);

      messageItemViewHolder = new MessageItemHolder();
      messageItemViewHolder.from = (TextView) view.findViewById(R.id.from);
      messageItemViewHolder.title = (TextView) view.findViewById(R.id.title);
      messageItemViewHolder.date = (TextView) view.findViewById(R.id.date);
      messageItemViewHolder.message = (TextView) view.findViewById(R.id.message);
      messageItemViewHolder.state = (ImageView) view.findViewById(R.id.state);
      messageItemViewHolder.content = (LinearLayout) view.findViewById(R.id.content);
      messageItemViewHolder.checkbox = (CheckBox)view.findViewById(R.id.check);
      messageItemViewHolder.checkbox.setOnClickListener( onCheckClickListener );
      
      // Attached once per inflated row; it finds the content view from the clicked row itself, so
      // it keeps working after the row is rebound to another message, and a new ExpandAnimation is
      // built on each tap.
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ExpandAnimation expandAni = new ExpandAnimation(v.findViewById(R.id.content), 500);
          v.findViewById(R.id.content).startAnimation(expandAni);
        }
      });

      view.setTag(messageItemViewHolder);

    } else {
      messageItemViewHolder = (MessageItemHolder) view.getTag();
    }

    final MessageItem messageItem = getItem(position);
    messageItemViewHolder.from.setText(context.getString(R.string.from_)+messageItem.from);
    messageItemViewHolder.title.setText(context.getString(R.string.title_)+messageItem.title);
    messageItemViewHolder.date.setText(messageItem.received);
    // The underline flag is OR'ed into the existing paint flags, so other flags stay set and
    // repeated binds leave it unchanged.
    messageItemViewHolder.message.setPaintFlags(messageItemViewHolder.message.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    messageItemViewHolder.message.setText(messageItem.message);
    // A status of exactly "0" selects the unread icon; any other string, such as "1", selects the
    // read icon.
    messageItemViewHolder.state.setImageResource(messageItem.status.equals("0") ? R.drawable.ic_unread_notif : R.drawable.ic_read_notif);
    
    //Set the checkbox
    messageItemViewHolder.checkbox.setChecked(messageItem.isSelected);
    messageItemViewHolder.checkbox.setTag(messageItem);

    //Reset the view to initial state
    ((android.widget.LinearLayout.LayoutParams) messageItemViewHolder.content.getLayoutParams()).bottomMargin = -50;
    messageItemViewHolder.content.setVisibility(View.GONE);

    return view;
  }

  private View.OnClickListener onCheckClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      CheckBox cb = (CheckBox) v ;
      MessageItem item = (MessageItem) cb.getTag();

      if(cb.isChecked()) {
        // Keys are message ids with empty values, so the map acts as a set of ticked messages and
        // a repeated tick leaves one entry.
        checkedItems.put(item.id,"");
      } else {
        checkedItems.remove(item.id); 
      }

      item.isSelected = cb.isChecked();
    }
  };

  public class MessageItemHolder {
    public TextView from;
    public TextView title;
    public TextView date;
    public TextView message;
    public LinearLayout content;
    public Button expand;
    public CheckBox checkbox;
    public ImageView state;
  }
}
