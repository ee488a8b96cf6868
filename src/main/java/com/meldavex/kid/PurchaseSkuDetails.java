/*
 * Holds one product's store details for the engine to read through its getters. Each field stays
 * null, or zero for the amount, until it is set.
 */
package com.meldavex.kid;

/**
 * One product's details from the store, as the engine reads them.
 */
public class PurchaseSkuDetails {
	private String productId = null;
	private String title = null;
	private String price = null;
	private String priceCurrencyCode = null;
	/**
	 * The price in millionths of the currency unit, kept beside the formatted price string; for
	 * example, 1.99 is stored as 1990000.
	 */
	private long priceAmountMicros = 0;

	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}
	public void setPriceCurrencyCode(String priceCurrencyCode) {
		this.priceCurrencyCode = priceCurrencyCode;
	}
	public long getPriceAmountMicros() {
		return priceAmountMicros;
	}
	public void setPriceAmountMicros(long priceAmountMicros) {
		this.priceAmountMicros = priceAmountMicros;
	}
}
