package com.meldavex.kid;

import android.content.Context;
import android.content.Loader;

/**
 * Looks up the first owned purchase off the main thread and hands it, or null, to the engine.
 */
class PurchaseCheckTransactionLoaderCallbacks extends PurchaseLoaderCallbacks<PurchaseBuy> {

	private final PurchaseBuySource source;

	PurchaseCheckTransactionLoaderCallbacks(Context context, PurchaseBuySource source) {
		super(context);
		this.source = source;
	}

	@Override
	PurchaseBuy load() {
		return source.provide();
	}

	@Override
	public void onLoadFinished(Loader<PurchaseBuy> loader, PurchaseBuy purchaseBuy) {
		JniLib.nativeFinishPurchaseCheckTransaction(purchaseBuy);
	}
}
