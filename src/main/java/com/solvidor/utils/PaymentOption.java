/*
 * Plain holder for one payment option's type, enabled flag and params.
 */
package com.solvidor.utils;

public class PaymentOption {
	public String type;
	public String enabled;
	public String params;
}
