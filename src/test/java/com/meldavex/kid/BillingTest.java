/*
 * Drives MainActivity's purchase calls against the in-memory StoreBillingService that KidTestBase
 * binds, then reads the lines the engine logged. Each test launches the activity, makes a cpp
 * purchase call and idles the main looper so the posted work runs. A purchase flow is finished by
 * hand: store.completePurchase records the purchase and returns the result Intent, and the test
 * passes that Intent to onActivityResult with request code 1003. The store's catalogue and owned
 * list persist through a test, so the order of the steps decides each outcome.
 */
package com.meldavex.kid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.StoreBillingService;
import com.growthpush.GrowthPush;

import org.json.JSONObject;
import org.junit.Test;

public class BillingTest extends KidTestBase {
	/**
	 * Prefix used both to build expected lines and to count how many buy results reached the
	 * engine.
	 */
	private static final String BUY = "nativeFinishPurchaseBuy";

	/** The engine's line for a PurchaseBuy; paid is the purchase flow's result, or null. */
	private static String line(String f, int result, boolean error, String id, Intent paid) throws Exception {
		// With no result Intent, data, token and signature all print as null, so line(BUY, 2,
		// false, null, null) ends "purchaseToken=null, purchaseData=null, signature=null)".
		String data = paid == null ? null : paid.getStringExtra("INAPP_PURCHASE_DATA");
		return f + "(result=" + result + ", error=" + error + ", productId=" + id + ", purchaseToken="
			+ (data == null ? null : new JSONObject(data).getString("purchaseToken")) + ", purchaseData=" + data
			+ ", signature=" + (paid == null ? null : paid.getStringExtra("INAPP_DATA_SIGNATURE")) + ")";
	}

	/**
	 * Counts every buy result, so a test can prove that a purchase is reported exactly once.
	 */
	private static long buys() {
		return engine().stream().filter(l -> l.startsWith(BUY)).count();
	}

	@Test
	public void purchaseCheckTellsEngineBillingIsSupported() {
		MainActivity activity = launch();
		activity.cppPurchaseCheck();
		idle();
		assertEngineReceived("nativeFinishPurchaseCheck(true)");
	}

	@Test
	public void skuDetailsGiveKnownProductsOnly() {
		store.addProduct("gem", "Gems", "$4.99", "USD", 4990000L);
		store.addProduct("gold", "Gold", "$0.99", "USD", 990000L);
		MainActivity activity = launch();
		// The store skips the unknown "nope", so the expected answer holds gem and gold in request
		// order.
		activity.cppPurchaseSkuDetails(new String[] {"gem", "nope", "gold"});
		idle();
		assertEngineReceived("nativeFinishPurchaseSkuDetails("
			+ "[productId=gem, title=Gems, price=$4.99, price_currency_code=USD, price_amount_micros=4990000], "
			+ "[productId=gold, title=Gold, price=$0.99, price_currency_code=USD, price_amount_micros=990000])");
	}

	@Test
	public void paidPurchaseReachesEngineOnceWithRevenue() throws Exception {
		// Event ids that the Adjust queue and GrowthPush assertions below look for.
		System.setProperty("kid.adjustPurchaseEventId", "abc123");
		System.setProperty("kid.growthPushPurchaseEventId", "gpBuy");
		// 480000000 micros is 480 yen.
		store.addProduct("gem", "Gems", "JPY 480", "JPY", 480000000L);
		MainActivity activity = launch();
		activity.cppPurchaseBuy("gem");
		idle();
		// Starting the flow sends no result to the engine until onActivityResult arrives.
		assertEquals(1003, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertEquals(0, buys());
		Intent paid = store.completePurchase("gem");
		activity.onActivityResult(1003, Activity.RESULT_OK, paid);
		idle();
		assertEngineReceived(line(BUY, 1, false, "gem", paid));
		assertEquals(1, buys());
		assertAdjustQueued("abc123");
		assertTrue(GrowthPush.getInstance().events.contains("gpBuy"));
		// After the purchase, the currency code sent to the engine is that of the bought product,
		// JPY.
		assertEngineReceived("nativeSetLocaleCodes(US, JPY)");
	}

	@Test
	public void consumeRemovesOwnedPurchase() throws Exception {
		// The purchase is owned before launch, and its token is read from the purchase data JSON.
		Intent paid = store.completePurchase("gem");
		MainActivity activity = launch();
		activity.cppPurchaseConsume(new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken"));
		idle();
		assertEngineReceived("nativeFinishPurchaseConsume(true)");
		// Consuming the only purchase leaves the store's owned list empty.
		assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}

	@Test
	public void checkTransactionGivesFirstOwnedOrNull() throws Exception {
		MainActivity activity = launch();
		activity.cppPurchaseCheckTransaction();
		idle();
		// Nothing is owned yet, so the engine gets null.
		assertEngineReceived("nativeFinishPurchaseCheckTransaction(null)");
		Intent paid = store.completePurchase("gem");
		store.completePurchase("gold");
		// A lifecycle round trip must not send another transaction check: the count stays at one.
		controller.pause().stop().start().resume();
		idle();
		assertEquals(1, engine().stream().filter(l -> l.startsWith("nativeFinishPurchaseCheckTransaction")).count());
		activity.cppPurchaseCheckTransaction();
		idle();
		// Two purchases are owned, and gem is expected because it was bought first.
		assertEngineReceived(line("nativeFinishPurchaseCheckTransaction", 3, false, "gem", paid));
	}

	@Test
	public void purchaseCancelledOwnedOrRefused() throws Exception {
		store.addProduct("gem", "Gems", "$4.99", "USD", 4990000L);
		MainActivity activity = launch();
		activity.cppPurchaseBuy("gem");
		idle();
		// A cancel with no Intent reports result 2 with no data.
		activity.onActivityResult(1003, Activity.RESULT_CANCELED, null);
		activity.cppPurchaseBuy("gem");
		idle();
		// No idle follows, so this second result-2 line must be sent from onActivityResult itself.
		// An OK result carrying response code 1 counts as a cancel.
		activity.onActivityResult(1003, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals(2, engine().stream().filter(line(BUY, 2, false, null, null)::equals).count());
		Intent paid = store.completePurchase("gem");
		activity.cppPurchaseBuy("gem");
		idle();
		// Buying what is already owned gets response 7 from the store, and the engine gets result
		// 3, error true, with the owned purchase's data.
		assertEngineReceived(line(BUY, 3, true, "gem", paid));
		activity.cppPurchaseBuy("nope");
		idle();
		// An unknown product gets response 4, and the engine gets result 4 with no data.
		assertEngineReceived(line(BUY, 4, true, null, null));
		// Four calls give exactly four buy lines, with none doubled.
		assertEquals(4, buys());
	}

	@Test
	public void refusedOrMalformedAnswersGiveFalseOrEmptyList() {
		// An array so the anonymous service can read a code that is changed after it is built.
		final int[] code = {0};
		StoreBillingService refusing = new StoreBillingService(app) {
			@Override
			public int isBillingSupported(int v, String p, String t) {
				return 3;
			}

			@Override
			public Bundle getSkuDetails(int v, String p, String t, Bundle skus) {
				Bundle b = super.getSkuDetails(v, p, t, skus);
				b.putInt("RESPONSE_CODE", code[0]);
				return b;
			}
		};
		// Rebinding the Play billing component replaces the store set up in KidTestBase.
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), refusing);
		refusing.addProduct("gem", "Gems", "$4.99", "USD", 4990000L);
		// Null title leaves the key out of the JSON, making this entry malformed.
		refusing.addProduct("bad", null, "$1", "USD", 1000000L);
		MainActivity activity = launch();
		activity.cppPurchaseCheck();
		activity.cppPurchaseSkuDetails(new String[] {"gem", "bad"});
		idle();
		code[0] = 6;
		activity.cppPurchaseSkuDetails(new String[] {"gem"});
		idle();
		assertEngineReceived("nativeFinishPurchaseCheck(false)");
		// Both answers give an empty list: the first because one entry is malformed, though the
		// response code is 0, and the second because of response code 6.
		assertEquals(2, engine().stream().filter("nativeFinishPurchaseSkuDetails()"::equals).count());
	}
}
