package com.meldavex.kid;

/**
 * The outcome of a purchase, as the engine reads it: result 1 bought, 2 cancelled, 3 already
 * owned, 4 refused; error stays true unless the purchase flow was started.
 */
public class PurchaseBuy {
	private boolean error = false;
	private int result = 0;
	private String productId = null;
	private String purchaseToken = null;
	private String purchaseData = null;
	private String signature = null;

	public boolean isError() {
		return error;
	}
	public void setError(boolean error) {
		this.error = error;
	}
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public String getPurchaseToken() {
		return purchaseToken;
	}
	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}
	public String getPurchaseData() {
		return purchaseData;
	}
	public void setPurchaseData(String purchaseData) {
		this.purchaseData = purchaseData;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
}
