package com.solvidor.utils;

/**
 * A plain holder for one cart line; all amounts and rates are kept as strings.
 */
public class CartItem {
	public String referenceid;
	public String title;
	public String quantity;
	public String description;
	public String price;
	public String currency;
	public String ipr;
	public String tax_rate;
	public String currency_symbol;
}
