package com.meldavex.kid;

import android.content.Context;
import android.content.Loader;

/**
 * Runs the billing check off the main thread and hands its answer to the engine.
 */
class PurchaseCheckLoaderCallbacks extends PurchaseLoaderCallbacks<Boolean> {

	private final PurchaseCheckSource source;

	PurchaseCheckLoaderCallbacks(Context context, PurchaseCheckSource source) {
		super(context);
		this.source = source;
	}

	@Override
	Boolean load() {
		return source.check();
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean supported) {
		JniLib.nativeFinishPurchaseCheck(supported);
	}
}
