package com.meldavex.kid;

/**
 * Starts the purchase of one product, or tells why it cannot start. Run by a loader off the main thread.
 */
interface PurchaseBuyFetcher {
	PurchaseBuy fetch(String id);
}
