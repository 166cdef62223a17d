/*
 * Supplies rows for a side menu list where position 0 is a header row and every later position is
 * an ordinary menu entry. The constructor stores the item list, the login flag, an inflater, a
 * shake animation and an AQuery instance, all of which getView uses later. getView picks one of
 * three layouts by view type and login flag, caches the looked-up views in a CategoryViewHolder
 * tag for reuse, and dims non-header entries when logged out. When logged out, tapping the header
 * expands its sign-in panel and wires its controls to methods on ListbingoSideMenuActivity, so the
 * context passed in must be that activity.
 */
package com.solvidor.widget.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solvidor.R;
import com.solvidor.activities.ListbingoSideMenuActivity;
import com.solvidor.data.DataHolder;
import com.solvidor.utils.MenuItems;
import com.solvidor.views.ExpandAnimation;

import java.util.ArrayList;

/**
 * ArrayAdapter for the side menu entries. The first row shows either the
 * login form or the profile of the logged in user.
 */
public class SidemenuListAdapter extends ArrayAdapter<MenuItems> {
	private LayoutInflater mInflater;
	/**
	 * Set by the constructor; getView reads it to choose the header layout, to decide whether
	 * entries are dimmed and to decide whether the header gets the sign-in click handler.
	 */
	boolean loggedIn = false;
	private ArrayList<MenuItems> menuList;
	/**
	 * These form fields are filled only when the logged-out header is tapped, and are looked up
	 * again on every tap.
	 */
	private Button register, signin;
	private EditText username, password;
	private TextView forgotPassword, forgotUsername, txtResetPassword;
	private Context context;
	
	private Animation animationShake;

	@Override
	public int getCount() {
		// Counts the same list that was handed to the superclass constructor.
		return menuList.size();
	}

	/**
	 * Returns the menu item at the given position.
	 * 
	 * @param position
	 *            position
	 * @return MenuItems
	 * @see MenuItems
	 */
	@Override
	public MenuItems getItem(int position) {
		return menuList.get(position);
	}
	private AQuery ListAq;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final CategoryViewHolder mCategoryViewHolder;
		int theType = this.getItemViewType(position);
		// A new row is inflated only when there is no recycled view; because getViewTypeCount
		// returns 2, a recycled view always matches this position's type.
		if (view == null) {
			mCategoryViewHolder = new CategoryViewHolder();
			if (theType == 1) {
				if (!loggedIn) {
					view = mInflater.inflate(R.layout.menu_login_layout, parent, false);
					mCategoryViewHolder.txtCategoryName = (TextView) view.findViewById(R.id.txt_menu_name);
					mCategoryViewHolder.menuImage = (ImageView) view.findViewById(R.id.imageview);
				} else {
					view = mInflater.inflate(R.layout.menu_user_profile_layout, parent, false);
					mCategoryViewHolder.txtCategoryName = (TextView) view.findViewById(R.id.txt_username);
					mCategoryViewHolder.menuImage = (ImageView) view.findViewById(R.id.img_ad);
				}
			} else {
				view = mInflater.inflate(R.layout.menu_list_item_layout, parent, false);
				mCategoryViewHolder.txtCategoryName = (TextView) view.findViewById(R.id.txt_menu_name);
				mCategoryViewHolder.menuImage = (ImageView) view.findViewById(R.id.imageview);
			}
			view.setTag(mCategoryViewHolder);
		} else {
			mCategoryViewHolder = (CategoryViewHolder) view.getTag();
		}
		MenuItems menu = getItem(position);
		Drawable star = context.getResources().getDrawable(menu.imageResource);
		// For example, when logged out, position 3 is type 0, so its text gets the disabled colour
		// and its icon alpha is 80 of 255, while position 0 stays fully opaque.
		if (loggedIn || (theType == 1)) {
			star.setAlpha(255);
		} else {
			mCategoryViewHolder.txtCategoryName.setTextColor(context.getResources().getColor(R.color.menu_disable));
			star.setAlpha(80);
		}
		if (loggedIn && (theType == 1) ) {
			mCategoryViewHolder.txtCategoryName.setText(menu.username);
			((TextView) view.findViewById(R.id.txt_email)).setText(menu.email);
			// Binds AQuery to this row so that image loads follow the reused view.
			AQuery aq = ListAq.recycle(view);
			aq.recycle(view);
			// The full image address is DataHolder.mainUrl followed by the item's imageUrl.
			String bmPath = DataHolder.mainUrl + menu.imageUrl;
			Bitmap preset = null;
			
			// Defer loading the image while the list is scrolling fast
			if (aq.shouldDelay(position, view, parent, bmPath)) {
				aq.id(mCategoryViewHolder.menuImage).image(preset);
			} else {
				// Loads with both memory and file caching turned on, and shows the null preset
				// until the bitmap arrives.
				aq.id(mCategoryViewHolder.menuImage).image(bmPath, true, true, 0, 0, preset, -1);
			}
			
			mCategoryViewHolder.menuImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ListbingoSideMenuActivity) context).userProfile();
				}
			});
		} else {
			// The item is also stored as the text view's tag, so code holding that view can get
			// the item back.
			mCategoryViewHolder.txtCategoryName.setText(menu.menuValue);
			mCategoryViewHolder.txtCategoryName.setTag(getItem(position));
			mCategoryViewHolder.menuImage.setImageDrawable(star);
		}
		// Only the header row gets this handler, and only when logged out.
		if (!loggedIn && (theType == 1)) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View content = v.findViewById(R.id.signin_layout);
		            // Expands the sign-in panel over 500 milliseconds.
		            ExpandAnimation expandAni = new ExpandAnimation(content, 500);
		            content.startAnimation(expandAni);
		            content.setOnClickListener(null);
		            username = (EditText) content.findViewById(R.id.txt_menu_user_name);
		            password = (EditText) content.findViewById(R.id.txt_menu_password);
		            register = (Button) content.findViewById(R.id.btn_menu_register);
		            signin = (Button) content.findViewById(R.id.btn_menu_signin);
		            forgotPassword = (TextView) content.findViewById(R.id.txt_menu_forgot_password);
		            forgotUsername = (TextView) content.findViewById(R.id.txt_menu_forgot_username);
		            txtResetPassword = (TextView) content.findViewById(R.id.txt_menu_reset_password);
		            register.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                	((ListbingoSideMenuActivity) context).userRegistration();
		                }
		            });
		            
		            signin.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                	// Both fields are checked before returning, so when both are empty
		                	// both of them shake.
		                	boolean isFormFieldsValid = true;
		                    // Trimmed values are used only for validation. userLogin receives the
		                    // untrimmed text, so "  bob " passes the check and is sent with its
		                    // spaces.
		                    String usernameValue = username.getText().toString().trim();
		                    String passwordValue = password.getText().toString().trim();
		                    if (!isValidText(usernameValue)) {
		                    	username.startAnimation(animationShake);
		                        isFormFieldsValid = false;
		                    }
		                    if (!isValidText(passwordValue)) {
		                    	password.startAnimation(animationShake);
		                        isFormFieldsValid = false;
		                    }
		                    if (isFormFieldsValid) {
		                    	((ListbingoSideMenuActivity) context).userLogin(username.getText().toString(), password.getText().toString());
		                    }
		                }
		            });
		            
		            // The trailing 1 marks a forgotten-password request, and 0 below marks a
		            // forgotten-username request.
		            forgotPassword.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                	((ListbingoSideMenuActivity) context).showForgotUserNameDialog(getContext().getString(R.string.forgot_password_message), 1);
		                }
		            });
		            
		            forgotUsername.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                	((ListbingoSideMenuActivity) context).showForgotUserNameDialog(getContext().getString(R.string.forgot_username_message), 0);
		                }
		            });
		            
		            txtResetPassword.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View arg0) {
	                        ((ListbingoSideMenuActivity) context).showResetPasswordDialog();
	                    }
	                });
				}
			});
		}
		return view;
	}
	
	/**
     * Method to validate text fields.
     * 
     * @param text
     * @return true if valid false otherwise
     */
    private static boolean isValidText(String text) {
        boolean isValid = false;
        // Callers trim their input first, so whitespace-only input reaches this check as an empty
        // string and fails.
        if (text != null && text.length() > 0) {
            isValid = true;
        }
        return isValid;
    }

	@Override
    public boolean isEnabled(int position) {
        // Each item's own isEnabled flag decides whether its row can be tapped.
        return getItem(position).isEnabled;
    }

	/**
	 * Kept as the row's tag. getView fills only txtCategoryName and menuImage.
	 */
	public class CategoryViewHolder {
		public TextView txtCategoryName;
		public TextView txtCategoryAdsCount;
		public TextView txtCategoryHasChild;
		public ImageView menuImage;
	}

	@Override
    public int getItemViewType(int position) {
        // Position 0 is type 1 (the header) and every other position is type 0.
        return position==0 ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // This must equal the number of distinct values getItemViewType returns, so that the list
        // recycles views by type.
        return 2;
    }
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            context of the side menu activity
	 */
	public SidemenuListAdapter(Context context, int textViewResourceId, ArrayList<MenuItems> menuItems, boolean loggedIn) {
		super(context, textViewResourceId, menuItems);
		menuList = menuItems;
		this.loggedIn = loggedIn;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		// Loaded once here and reused for every shake of an empty login field.
		animationShake = AnimationUtils.loadAnimation(context, R.anim.shake);
		ListAq = new AQuery(context);
	}
}
