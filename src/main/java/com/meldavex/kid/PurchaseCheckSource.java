package com.meldavex.kid;

/**
 * Asks the billing service whether in-app billing version 3 is supported. Run by a loader off the main thread.
 */
interface PurchaseCheckSource {
	Boolean check();
}
