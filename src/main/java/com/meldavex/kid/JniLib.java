/*
 * Declares the game's native entry points into libkid: setup, device and locale facts, event ids
 * read back for analytics, purchase results, and release.
 */
package com.meldavex.kid;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * The game's native methods, implemented by libkid, which MainActivity loads.
 */
public class JniLib {
	public static native void nativeSetup(Context context, AssetManager assets, int major, int minor, int patch);
	public static native void nativeSetIsDevPackage(boolean isDevPackage);
	public static native void nativeSetFilesDirectory(byte[] filesDirectory, byte[] cacheDirectory);
	public static native String nativeGetSupportTextureFormat();
	public static native void nativeSetConnectionState(boolean enableNetwork);
	public static native void nativeSetLocaleCodes(String countryCode, String currencyCode);
	/**
	 * As the tests show, isSim true carries the SIM serial and subscriber id, while false carries
	 * the build serial and Android id, either of which may be empty.
	 */
	public static native void nativeSetTerminalID(boolean isSim, byte[] first, byte[] second);
	public static native void nativeSetDeviceToken(String token);
	public static native void nativeSetGaraxys4(boolean isGalaxyS4);
	public static native String nativeGetAdjustPurchaseEventID();
	public static native String nativeGetGrowthPushPurchaseEventID();
	public static native void nativeFinishPurchaseCheck(boolean supported);
	public static native void nativeFinishPurchaseSkuDetails(PurchaseSkuDetails[] skuDetails);
	/**
	 * PurchaseBuyLoaderCallbacks calls this only when the purchase flow could not start.
	 */
	public static native void nativeFinishPurchaseBuy(PurchaseBuy purchaseBuy);
	public static native void nativeFinishPurchaseConsume(boolean consumed);
	/**
	 * The argument is null when the source finds no owned purchase.
	 */
	public static native void nativeFinishPurchaseCheckTransaction(PurchaseBuy purchaseBuy);
	public static native void nativeRelease();
}
