package com.meldavex.kid;

import java.util.ArrayList;

/**
 * Looks up the store's details of the given product ids. Run by a loader off the main thread.
 */
interface SkuDetailsQuery {
	ArrayList<PurchaseSkuDetails> query(String[] ids);
}
