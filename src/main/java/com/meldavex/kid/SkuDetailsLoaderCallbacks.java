/*
 * Gives the loader manager a PurchaseSkuDetailsLoader over the held ids, then turns its finished
 * list into an array for the engine.
 */
package com.meldavex.kid;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Looks up the store's details of the given ids through PurchaseSkuDetailsLoader and hands the
 * list to the engine.
 */
class SkuDetailsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Object> {

	private final Context context;
	private final SkuDetailsQuery source;
	private final String[] ids;

	SkuDetailsLoaderCallbacks(Context context, SkuDetailsQuery source, String[] ids) {
		this.context = context;
		this.source = source;
		this.ids = ids;
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		// Each call builds a new loader over the same ids array; the loader id and args are not
		// used.
		return new PurchaseSkuDetailsLoader(context, source, ids);
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		// The result is typed Object and is cast unchecked; toArray with an empty array allocates
		// one of the list's size.
		ArrayList<PurchaseSkuDetails> skuDetails = (ArrayList<PurchaseSkuDetails>) data;
		JniLib.nativeFinishPurchaseSkuDetails(skuDetails.toArray(new PurchaseSkuDetails[0]));
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}
}
