package com.meldavex.kid;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

/**
 * The shape that the purchase operations share: the loader runs load() off the main thread once,
 * null being a result too, and again only when its content changed; onLoadFinished hands it to the engine.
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
			private boolean delivered = false;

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
				delivered = true;
				super.deliverResult(data);
			}

			@Override
			protected void onReset() {
				super.onReset();
				onStopLoading();
				delivered = false;
			}

			@Override
			protected void onStartLoading() {
				if (takeContentChanged() || !delivered) {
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
