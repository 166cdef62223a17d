/*
 * Supplies a pager with the data object for one page position.
 */
package com.solvidor.interfaces;

public interface FragementPagerResponder {
	public Object getData(int pos);
}
