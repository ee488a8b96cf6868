package com.meldavex.kid;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

/**
 * Consumes the purchase with the given token off the main thread and tells the engine.
 */
class PurchaseConsumeLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {

	private final Context context;
	private final PurchaseConsumer source;
	private final String token;

	PurchaseConsumeLoaderCallbacks(Context context, PurchaseConsumer source, String token) {
		this.context = context;
		this.source = source;
		this.token = token;
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		return new PurchaseTaskLoader<Boolean>(context) {
			@Override
			public Boolean loadInBackground() {
				return source.consume(token);
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean consumed) {
		JniLib.nativeFinishPurchaseConsume(consumed);
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
	}
}
