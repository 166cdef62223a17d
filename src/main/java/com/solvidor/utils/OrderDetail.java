/*
 * Plain record of one order line; price, quantity and discount are Strings, so callers parse them
 * for arithmetic.
 */
package com.solvidor.utils;

public class OrderDetail {
	public String id;
	public String ref_id;
	public String title;
	public String description;
	public String price;
	public String ipr;
	public String order_id;
	public String quantity;
	public String discount_type;
	public String discount;
	public String currency;
	public String currency_symbol;
}
