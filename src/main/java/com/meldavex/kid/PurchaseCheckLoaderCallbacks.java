package com.meldavex.kid;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

/**
 * Runs the billing check off the main thread and hands its answer to the engine.
 */
class PurchaseCheckLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {

	private final Context context;
	private final PurchaseCheckSource source;

	PurchaseCheckLoaderCallbacks(Context context, PurchaseCheckSource source) {
		this.context = context;
		this.source = source;
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		return new PurchaseTaskLoader<Boolean>(context) {
			@Override
			public Boolean loadInBackground() {
				return source.check();
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean supported) {
		JniLib.nativeFinishPurchaseCheck(supported);
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
	}
}
