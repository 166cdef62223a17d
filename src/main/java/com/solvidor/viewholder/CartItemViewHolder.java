/*
 * Holds public references to a cart item's widgets plus one flag, and has no logic.
 */
package com.solvidor.viewholder;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class CartItemViewHolder 
{
			
		/**
		 * Starts false; only outside code changes it.
		 */
		public boolean deleteConfirm = false;
		public ImageView packageImage;
		public TextView packageTitle;
		public TextView packageDescription;
		public EditText quantity;
		public TextView packagePrice;
		public Button deletePackage;
		public ImageView delete;

}
