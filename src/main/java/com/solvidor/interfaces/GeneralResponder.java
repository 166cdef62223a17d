/*
 * Base host callbacks for network checks, action-bar progress and toasts.
 */
package com.solvidor.interfaces;

public interface GeneralResponder {
	public boolean isNetworkAvailable();
	public void showActionbarProgress(boolean val);
	public void showToast(String msg);
}
