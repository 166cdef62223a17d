/*
 * Lists cart items with a serial number, title, price, editable quantity and a remove icon. Typed
 * quantities are written straight into the item that is tagged on the quantity field. Removal
 * takes two taps: the first swaps the icon to a confirm image, and the second asks the
 * AvailablePackages activity to delete the item by its reference id.
 */
package com.solvidor.widget.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.activities.AvailablePackages;
import com.solvidor.utils.CartItem;
import com.solvidor.viewholder.CartItemViewHolder;

import java.util.ArrayList;

public class CartListAdapter extends ArrayAdapter<CartItem> {
	private ArrayList<CartItem> cartItemsList;
	private Context context;
	private LayoutInflater mInflater;

	public CartListAdapter(Context context, int resource, ArrayList<CartItem> cartItemList) {
		super(context, resource, cartItemList);
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.cartItemsList = cartItemList;
		this.context = context;
	}

	public void setArrayList(ArrayList<CartItem> arrayList) {
		cartItemsList = arrayList;
	}

	@Override
	public int getCount() {
		return cartItemsList.size();
	}

	@Override
	public CartItem getItem(int position) {
		return cartItemsList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CartItemViewHolder holder;
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.cart_list_item_layout, parent, false);

			holder = new CartItemViewHolder();

			holder.packageTitle = (TextView) view.findViewById(R.id.txt_title);
			holder.packageDescription = (TextView) view.findViewById(R.id.sn_no);
			holder.packagePrice = (TextView) view.findViewById(R.id.txt_price);
			holder.packageImage = (ImageView) view.findViewById(R.id.img_ad);
			holder.quantity=(EditText)view.findViewById(R.id.quantity);
			// Keeps what is typed in the row's item, which the quantity's tag names.
			final EditText quantity = holder.quantity;
			quantity.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					((CartItem) quantity.getTag()).quantity = s.toString();
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
			holder.delete = (ImageView) view.findViewById(R.id.delete);

			view.setTag(holder);
		} else {
			holder = (CartItemViewHolder) view.getTag();
		}
		// The serial number is one-based, so position 0 shows "1".
		int snNo = position + 1;
		CartItem item = getItem(position);
		
		holder.packageTitle.setText(item.title);
		holder.packageDescription.setText(snNo+"");
		// Label, currency symbol, price and currency are joined with no separators.
		holder.packagePrice.setText(context.getResources().getString(R.string.price_)+item.currency_symbol+item.price+item.currency);
		// The tag is set before the text so that the watcher, which fires on setText, writes the
		// quantity back into this item rather than the item the recycled row held before.
		holder.quantity.setTag(item);
		holder.quantity.setText(item.quantity);
		// Resets the icon to the unarmed image on every bind, so a recycled row never starts in
		// the confirm state.
		holder.delete.setImageResource(R.drawable.ic_remove_image);
		holder.delete.setTag(item);
		holder.delete.setOnClickListener(deleteClickListener);

		return view;
	}

	public View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageView remove = (ImageView) v;
			// The bitmaps are compared by reference, not by pixels: if the shown icon is the
			// unarmed image, the tap only arms it, and any other image means it is already armed,
			// so the tap deletes.
			Drawable drawableError = context.getResources().getDrawable(R.drawable.ic_remove_image);
			Bitmap unarmedBitmap = ((BitmapDrawable) drawableError).getBitmap();
			Bitmap shownBitmap = ((BitmapDrawable) remove.getDrawable()).getBitmap();
			CartItem cartItem = (CartItem) remove.getTag();
			if (unarmedBitmap == shownBitmap) {				
				remove.setImageResource(R.drawable.ic_remove_image_confirm);
			} else {
				((AvailablePackages) context).deleteCartItem(cartItem.referenceid);
			}
		}
	};

	public String getQuantity(int position) {
		return "";
	}
}
