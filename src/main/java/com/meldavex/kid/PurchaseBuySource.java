package com.meldavex.kid;

/**
 * Gives the first owned purchase, or null when nothing is owned. Run by a loader off the main thread.
 */
interface PurchaseBuySource {
	PurchaseBuy provide();
}
