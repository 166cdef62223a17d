/*
 * Plain record of one invoice transaction in which every amount, rate, code and date is kept as a
 * String, so callers parse them before doing arithmetic; isSelected is the only boolean and starts
 * false.
 */
package com.solvidor.utils;

public class InvoiceItem {
	public String id;
	public String title;
	public String global_id;
	public String order_id;
	public String url;
	public String discount_rate;
	public String gross_total;
	public String coupon_discount;
	public String tax_rate;
	public String total;
	public String currency;
	public String currency_symbol;
	public String transaction_code;
	public String tax;
	public String discount;
	public String status;
	public String created_date;
	public String user_id;
	public String payment_type;
	public String completed_date;
	public String transaction_description;
	public boolean isSelected;
}
