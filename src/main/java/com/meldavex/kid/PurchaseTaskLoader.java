package com.meldavex.kid;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * The loader shape that the purchase operations share: loadInBackground runs one source off the
 * main thread, and its result is cached like PurchaseSkuDetailsLoader caches its list.
 */
abstract class PurchaseTaskLoader<T> extends AsyncTaskLoader<T> {

	private T result = null;

	PurchaseTaskLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(T data) {
		// A result arriving after reset is dropped and not cached.
		if (isReset()) {
			return;
		}
		result = data;
		super.deliverResult(data);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		result = null;
	}

	@Override
	protected void onStartLoading() {
		if (takeContentChanged() || result == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		cancelLoad();
	}
}
