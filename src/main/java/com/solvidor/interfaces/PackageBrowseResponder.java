/*
 * Callbacks that the host of package browsing provides. It holds the package list and moves a
 * choice on to the cart and to payment. It re-declares three GeneralResponder methods with the
 * same signatures, which puts no extra duty on implementers.
 */
package com.solvidor.interfaces;

import com.solvidor.utils.PackageItem;

import java.util.ArrayList;

public interface PackageBrowseResponder extends GeneralResponder {
	public void proceedPayment(String mExtraUrlParam,String currency,String curencySymbol);
	public void setData(ArrayList<PackageItem> packageArrayList);
	public PackageItem getPackageAtPosition(int position);
	public void loadMyPackage();
	public void buyPackage(PackageItem mPackageItem);
	public void proceedCart(String cartData);
	public void showActionbarProgress(boolean val);
	public boolean isNetworkAvailable();
	public void showToast(String msg);
}
