package com.meldavex.kid;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

/**
 * The shape that the purchase operations share: the loader runs load() off the main thread and
 * caches its result like PurchaseSkuDetailsLoader does; onLoadFinished hands it to the engine.
 */
abstract class PurchaseLoaderCallbacks<T> implements LoaderManager.LoaderCallbacks<T> {

	private final Context context;

	PurchaseLoaderCallbacks(Context context) {
		this.context = context;
	}

	abstract T load();

	@Override
	public Loader<T> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<T>(context) {
			private T result = null;

			@Override
			public T loadInBackground() {
				return load();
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
		};
	}

	@Override
	public void onLoaderReset(Loader<T> loader) {
	}
}
