package com.meldavex.kid;

import android.content.Context;
import android.content.Loader;

/**
 * Starts the purchase of one product off the main thread. When the purchase flow was started
 * (error cleared), onActivityResult reports the outcome; otherwise the engine is told here.
 */
class PurchaseBuyLoaderCallbacks extends PurchaseLoaderCallbacks<PurchaseBuy> {

	private final PurchaseBuyFetcher source;
	private final String id;

	PurchaseBuyLoaderCallbacks(Context context, PurchaseBuyFetcher source, String id) {
		super(context);
		this.source = source;
		this.id = id;
	}

	@Override
	PurchaseBuy load() {
		return source.fetch(id);
	}

	@Override
	public void onLoadFinished(Loader<PurchaseBuy> loader, PurchaseBuy purchaseBuy) {
		if (purchaseBuy.isError()) {
			JniLib.nativeFinishPurchaseBuy(purchaseBuy);
		}
	}
}
