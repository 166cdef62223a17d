/*
 * Groups one invoice's user, order lines, payment options and invoice item; both lists start empty
 * rather than null.
 */
package com.solvidor.utils;

import java.util.ArrayList;

public class InvoiceDetail {
	public UserInfo userInfo;
	public ArrayList<OrderDetail> orderDetailList = new ArrayList<OrderDetail>();
	public ArrayList<PaymentOption> paymentOptionList = new ArrayList<PaymentOption>();
	public InvoiceItem invoideItem;
	public String confirmUrl, invoiceHeading;
}
