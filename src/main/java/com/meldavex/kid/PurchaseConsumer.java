package com.meldavex.kid;

/**
 * Consumes the owned purchase with the given token. Run by a loader off the main thread.
 */
interface PurchaseConsumer {
	Boolean consume(String token);
}
