package com.meldavex.kid;

import android.content.Context;
import android.content.Loader;

/**
 * Consumes the purchase with the given token off the main thread and tells the engine.
 */
class PurchaseConsumeLoaderCallbacks extends PurchaseLoaderCallbacks<Boolean> {

	private final PurchaseConsumer source;
	private final String token;

	PurchaseConsumeLoaderCallbacks(Context context, PurchaseConsumer source, String token) {
		super(context);
		this.source = source;
		this.token = token;
	}

	@Override
	Boolean load() {
		return source.consume(token);
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean consumed) {
		JniLib.nativeFinishPurchaseConsume(consumed);
	}
}
