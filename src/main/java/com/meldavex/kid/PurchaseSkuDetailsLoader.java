/*
 * Loads purchase SKU details off the main thread through Android's AsyncTaskLoader by asking a
 * SkuDetailsQuery for the given SKU ids. It caches the delivered list and reloads when started
 * with no cached list or with a pending content change. Stopping cancels an in-flight load, and
 * reset also clears the cache.
 */
package com.meldavex.kid;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.meldavex.jet.LogWrap;

import java.util.ArrayList;

class PurchaseSkuDetailsLoader extends AsyncTaskLoader {

	private SkuDetailsQuery skuSource = null;
	private String[] skuIds = null;

	private ArrayList<PurchaseSkuDetails> skuDetails = null;

	public PurchaseSkuDetailsLoader(Context context,SkuDetailsQuery source,String[] skuIds){
		super(context);
		this.skuSource = source;
		this.skuIds = skuIds;
		this.skuDetails = null;
	}

	public ArrayList<PurchaseSkuDetails> loadSkuDetails(){
		LogWrap.debug("KID","[PurchaseSkuDetailsLoaderWorker] loadInBackground");
		if( skuSource != null ){
			return skuSource.query(skuIds);
		}
		// Without a source an empty list is returned instead of null, so once delivered it counts
		// as cached and the next start does not reload.
		return new ArrayList<PurchaseSkuDetails>();
	}

	public void deliverSkuDetails(ArrayList<PurchaseSkuDetails> skuDetails){
		LogWrap.debug("KID","[PurchaseSkuDetailsLoaderWorker] deliverResult");
		// Once the loader is reset, late results are dropped without being cached or passed on.
		if (isReset()) {
			return;
		}

		this.skuDetails = skuDetails;

		super.deliverResult(skuDetails);
	}

	@Override
	public void deliverResult(Object data) {
		// The cast holds because loadInBackground returns only loadSkuDetails' list.
		deliverSkuDetails((ArrayList<PurchaseSkuDetails>)data);
	}

	@Override
	public Object loadInBackground() {
		return loadSkuDetails();
	}

	@Override
	protected void onReset() {
		LogWrap.debug("KID","[PurchaseSkuDetailsLoaderWorker] onReset");
		super.onReset();

		onStopLoading();

		// Clearing the cache makes the next onStartLoading force a fresh load.
		skuDetails = null;
	}

	@Override
	protected void onStartLoading() {
		LogWrap.debug("KID","[PurchaseSkuDetailsLoaderWorker] onStartLoading");
		if( takeContentChanged() || skuDetails == null ){
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		LogWrap.debug("KID","[PurchaseSkuDetailsLoaderWorker] onStopLoading");
		super.onStopLoading();

		cancelLoad();
	}

}
