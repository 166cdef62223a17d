/*
 * Builds the sliding side menu: a list of entries chosen by login state and enabled add-ons, plus
 * a search box. The host activity must implement SlidingMenuItemResponder; onAttach casts it and
 * caches the application and DatabaseManager, which populateList then reads during onCreateView. A
 * click on any row except the first sends that row's MenuItems tag to the responder. The keyboard
 * search action sends the typed text to the responder as a parameter map.
 */
package com.solvidor.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.app.ListbingoApplication;
import com.solvidor.database.DatabaseManager;
import com.solvidor.interfaces.SlidingMenuItemResponder;
import com.solvidor.utils.MenuItems;
import com.solvidor.widget.adapters.SidemenuListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class SideMenuFragment extends Fragment {

    private View fragmentView;
    private ListView menuList;
    /**
     * The attached activity itself, cast in onAttach; an activity that does not implement the
     * interface throws ClassCastException at attach time.
     */
    private SlidingMenuItemResponder slidingMenuItemResponder;
    private Context context;
    private EditText searchText;
    private SidemenuListAdapter sideMenuAdapter;
    private ListbingoApplication lbApplication;
    private DatabaseManager dbManager;

    /**
     * Row 0 is the login entry and is ignored here; any other row reads the MenuItems stored as
     * the tag of its txt_menu_name view and hands it to the responder.
     */
    private AdapterView.OnItemClickListener menuItemOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(position!=0){
                MenuItems menuitem = (MenuItems) view.findViewById(R.id.txt_menu_name).getTag();
                slidingMenuItemResponder.startMenuActivity(menuitem);
            }
        }
    };

    /**
     * Puts both URLs into the argument bundle under "loginUrl" and "resetUserInfoUrl".
     */
    public static SideMenuFragment newInstance(String loginUrl, String resetUserInfoUrl) {
        SideMenuFragment fragment = new SideMenuFragment();
        Bundle args = new Bundle();
        args.putString("loginUrl", loginUrl);
        args.putString("resetUserInfoUrl", resetUserInfoUrl);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // lbApplication and dbManager must be set here, before onCreateView, because populateList
        // uses both.
        lbApplication = (ListbingoApplication) getActivity().getApplication();
        this.context = activity;
        this.slidingMenuItemResponder = (SlidingMenuItemResponder) context;
        dbManager = DatabaseManager.getInstance(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            fragmentView = inflater.inflate(R.layout.side_menu_layout, container, false);

            searchText = (EditText) fragmentView.findViewById(R.id.searchText);
            // The listener is attached only when the layout contains the search field.
            if (searchText != null)
                searchText.setOnEditorActionListener(searchTextActionListener);

            menuList = (ListView) fragmentView.findViewById(R.id.sideMenuList);
            // Runs on every view creation, so the menu reflects the login and add-on state at that
            // moment.
            populateList();


        return fragmentView;
    }

    public void populateList() {
        // Row order is login first, then post ad and my ads, then optional add-on rows, with
        // logout last; for example, a logged-in user with only "pms" enabled gets five rows:
        // login, postad, myads, messages, logout.
        ArrayList<MenuItems> menulist = new ArrayList<MenuItems>();

        MenuItems newItem = new MenuItems();
        newItem.isEnabled = true;
        newItem.menuName = "login";
        // When logged in, the row shows the stored user name with the sign-out icon; otherwise it
        // shows the localized log-in label and login icon.
        newItem.menuValue = lbApplication.isUserLoggedIn()? (String)lbApplication.getUserInfo("userName"): getActivity().getString(R.string.log_in);
        newItem.imageResource = lbApplication.isUserLoggedIn()?R.drawable.ic_signout: R.drawable.ic_login;
        // Profile fields are filled only for a logged-in user and stay unset otherwise.
        if(lbApplication.isUserLoggedIn()){
            newItem.username = (String)lbApplication.getUserInfo("actualname");
            newItem.email = (String)lbApplication.getUserInfo("userEmail");
            newItem.imageUrl = (String)lbApplication.getUserInfo("userImage");
        }
        menulist.add(newItem);

        newItem = new MenuItems();
        newItem.isEnabled = true;
        newItem.menuName = "postad";
        newItem.menuValue = getActivity().getString(R.string.post_ad);
        newItem.imageResource = R.drawable.ic_post_ad;
        menulist.add(newItem);

        newItem = new MenuItems();
        newItem.isEnabled = true;
        newItem.menuName = "myads";
        newItem.menuValue = getActivity().getString(R.string.my_ads);
        newItem.imageResource = R.drawable.ic_my_ads;
        menulist.add(newItem);

        // Each add-on row is added only when dbManager reports that key ("pms", "package", "cart",
        // "wishlist") as enabled.
        if (dbManager.isAddonEnabled("pms")) {
            newItem = new MenuItems();
            newItem.isEnabled = true;
            newItem.menuName = "messages";
            newItem.menuValue = getActivity().getString(R.string.messages);
            newItem.imageResource = R.drawable.ic_msg;;
            menulist.add(newItem);
        }
        // The "package" add-on adds two rows: available packages, then my packages.
        if (dbManager.isAddonEnabled("package")) {
            newItem = new MenuItems();
            newItem.isEnabled = true;
            newItem.menuName = "AvailablePackage";
            newItem.menuValue = getActivity().getString(R.string.available_package);
            newItem.imageResource = R.drawable.ic_available_packages;
            menulist.add(newItem);

            newItem= new MenuItems();
            newItem.isEnabled = true;

            newItem.menuName = "mypackage";
            newItem.menuValue = getActivity().getString(R.string.my_package);
            newItem.imageResource = R.drawable.ic_my_packages;
            menulist.add(newItem);
        }
        if(dbManager.isAddonEnabled("cart")){
            newItem= new MenuItems();
            newItem.isEnabled = true;

            // For invoice and wishlist, menuName is the localized string and not a fixed key, so a
            // responder that matches on menuName sees the translated text.
            newItem.menuName = getActivity().getString(R.string.invoice);
            newItem.menuValue = getActivity().getString(R.string.invoice);
            newItem.imageResource = R.drawable.ic_invoice;
            menulist.add(newItem);
        }

        if(dbManager.isAddonEnabled("wishlist")){
            newItem= new MenuItems();
            newItem.isEnabled = true;

            newItem.menuName = getActivity().getString(R.string.wishlist);
            newItem.menuValue = getActivity().getString(R.string.wishlist);
            newItem.imageResource = R.drawable.ic_wishlist;
            menulist.add(newItem);
        }

        if(lbApplication.isUserLoggedIn()){
            newItem = new MenuItems();
            newItem.isEnabled = true;
            newItem.menuName = "logout";
            newItem.menuValue = getActivity().getString(R.string.log_out);
            newItem.imageResource = R.drawable.ic_signout;
            menulist.add(newItem);
        }

        // The login state is passed to the adapter alongside the list.
        sideMenuAdapter = new SidemenuListAdapter(context, R.layout.side_menu_layout, menulist, lbApplication.isUserLoggedIn());

        sideMenuAdapter.notifyDataSetChanged();

        menuList.setAdapter(sideMenuAdapter);
        // The click listener is set after the adapter, and it skips row 0 by position, so the
        // login row must stay first.
        menuList.setOnItemClickListener(menuItemOnClickListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private TextView.OnEditorActionListener searchTextActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;
            // Only IME_ACTION_SEARCH is consumed by returning true; any other action returns
            // false, so default editor handling continues.
            switch (actionId) {
                case EditorInfo.IME_ACTION_SEARCH:
                    getSimpleSearchFields();
                    handled = true;
                    break;
            }
            return handled;
        }
    };

    private void getSimpleSearchFields() {

        // The map holds the single key "searchText" with the field's raw text, which may be an
        // empty string.
        HashMap<String, String> searchParams = new HashMap<String, String>();
        searchParams.put("searchText", searchText.getText().toString());

        slidingMenuItemResponder.search(searchParams);

    }
}
