package com.meldavex.kid;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

/**
 * Looks up the first owned purchase off the main thread and hands it, or null, to the engine.
 */
class PurchaseCheckTransactionLoaderCallbacks implements LoaderManager.LoaderCallbacks<PurchaseBuy> {

	private final Context context;
	private final PurchaseBuySource source;

	PurchaseCheckTransactionLoaderCallbacks(Context context, PurchaseBuySource source) {
		this.context = context;
		this.source = source;
	}

	@Override
	public Loader<PurchaseBuy> onCreateLoader(int id, Bundle args) {
		return new PurchaseTaskLoader<PurchaseBuy>(context) {
			@Override
			public PurchaseBuy loadInBackground() {
				return source.provide();
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<PurchaseBuy> loader, PurchaseBuy purchaseBuy) {
		JniLib.nativeFinishPurchaseCheckTransaction(purchaseBuy);
	}

	@Override
	public void onLoaderReset(Loader<PurchaseBuy> loader) {
	}
}
