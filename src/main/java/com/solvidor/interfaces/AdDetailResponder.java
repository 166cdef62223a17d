/*
 * Callbacks that the host of an ad-detail view provides on top of GeneralResponder: gallery paging
 * and loading, ad lookup by position, and a progress dialog.
 */
package com.solvidor.interfaces;

import com.solvidor.utils.AdItem;
import com.solvidor.utils.UserInfo;

public interface AdDetailResponder extends GeneralResponder {
	public void setGalleryPageChangeEnabled(boolean enabled);
	public void loadImageGalleryFragment(int position);
	public AdItem getAdItemAtPosition(int position);
	public void loadUserAdsBrowseFragment(UserInfo userInfo);
	public void showHideProgressDialog(String msg);
	public String getSendPmsUrl();
}
