package com.meldavex.kid;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

/**
 * Starts the purchase of one product off the main thread. When the purchase flow was started
 * (error cleared), onActivityResult reports the outcome; otherwise the engine is told here.
 */
class PurchaseBuyLoaderCallbacks implements LoaderManager.LoaderCallbacks<PurchaseBuy> {

	private final Context context;
	private final PurchaseBuyFetcher source;
	private final String id;

	PurchaseBuyLoaderCallbacks(Context context, PurchaseBuyFetcher source, String id) {
		this.context = context;
		this.source = source;
		this.id = id;
	}

	@Override
	public Loader<PurchaseBuy> onCreateLoader(int loaderId, Bundle args) {
		return new PurchaseTaskLoader<PurchaseBuy>(context) {
			@Override
			public PurchaseBuy loadInBackground() {
				return source.fetch(id);
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<PurchaseBuy> loader, PurchaseBuy purchaseBuy) {
		if (purchaseBuy.isError()) {
			JniLib.nativeFinishPurchaseBuy(purchaseBuy);
		}
	}

	@Override
	public void onLoaderReset(Loader<PurchaseBuy> loader) {
	}
}
