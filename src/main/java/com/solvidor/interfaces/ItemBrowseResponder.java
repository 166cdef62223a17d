/*
 * Callbacks that the host of ad browsing provides. It keeps two ad lists, the general results and
 * one user's ads, through getter and setter pairs, and it opens the detail or map views.
 */
package com.solvidor.interfaces;

import com.solvidor.utils.AdItem;

import java.util.ArrayList;

public interface ItemBrowseResponder extends GeneralResponder {
	public void loadAdDetailPage(int startIndex,int position);
	public void loadAdsInMap();
	public ArrayList<AdItem> getData();
	public ArrayList<AdItem> getUserAdsData();
	public void setUserAdsData(ArrayList<AdItem> adArrayList);
	public void setData(ArrayList<AdItem> adArrayList);
	public void showActionbarProgress(boolean val);
}
