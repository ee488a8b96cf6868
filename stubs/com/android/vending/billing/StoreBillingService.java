// Stand-in for the store's in-app billing service: an in-memory catalogue and owned-purchase list,
// both empty until a test or a run adds to them (nothing is owned unless completePurchase is called).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StoreBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final KeyPair keyPair;
	private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> payloads = new HashMap<String, String>();
	// Owned purchases in purchase order: each entry is {productId, data JSON, signature, token}.
	private final ArrayList<String[]> owned = new ArrayList<String[]>();

	public StoreBillingService(Context context) {
		this.context = context;
		try {
			// Each instance signs with its own new key, whereas the Play Store signs purchases
			// with the app's key pair, so a check against the app's public key fails here.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keyPair = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A null title leaves the key out, which makes a malformed entry. */
	public synchronized void addProduct(String productId, String title, String price, String currencyCode, long priceAmountMicros) {
		try {
			JSONObject o = new JSONObject();
			o.put("productId", productId);
			o.put("type", "inapp");
			o.put("title", title);
			o.put("price", price);
			o.put("price_currency_code", currencyCode);
			o.put("price_amount_micros", String.valueOf(priceAmountMicros));
			o.put("description", "");
			products.put(productId, o);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The person pays in the purchase flow: records the purchase and returns the flow's result Intent. */
	public synchronized Intent completePurchase(String productId) {
		String token = UUID.randomUUID().toString();
		String payload = payloads.remove(productId);
		String data;
		String signature;
		try {
			JSONObject o = new JSONObject();
			o.put("orderId", "order." + UUID.randomUUID().toString());
			o.put("packageName", context.getPackageName());
			o.put("productId", productId);
			o.put("purchaseTime", System.currentTimeMillis());
			o.put("purchaseState", 0);
			o.put("developerPayload", payload == null ? "" : payload);
			o.put("purchaseToken", token);
			data = o.toString();
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(keyPair.getPrivate());
			signer.update(data.getBytes("UTF-8"));
			signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		owned.add(new String[] {productId, data, signature, token});
		Intent result = new Intent();
		result.putExtra("RESPONSE_CODE", 0);
		result.putExtra("INAPP_PURCHASE_DATA", data);
		result.putExtra("INAPP_DATA_SIGNATURE", signature);
		return result;
	}

	@Override
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		// A type of subs gives 3 here, though the Play service supports subscriptions.
		return (apiVersion >= 3 && "inapp".equals(type)) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle result = new Bundle();
		ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (ids == null) {
			result.putInt("RESPONSE_CODE", 5);
			return result;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String id : ids) {
			JSONObject o = products.get(id);
			if (o != null) {
				details.add(o.toString());
			}
		}
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		if (!products.containsKey(sku)) {
			result.putInt("RESPONSE_CODE", 4);
			return result;
		}
		for (String[] p : owned) {
			if (p[0].equals(sku)) {
				result.putInt("RESPONSE_CODE", 7);
				return result;
			}
		}
		payloads.put(sku, developerPayload);
		Intent intent = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		result.putInt("RESPONSE_CODE", 0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// All owned purchases come back in one page whatever the type or continuation token,
		// whereas the Play service lists only items of the requested type.
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] p : owned) {
			items.add(p[0]);
			data.add(p[1]);
			signatures.add(p[2]);
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		result.putString("INAPP_CONTINUATION_TOKEN", null);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (int i = 0; i < owned.size(); ++i) {
			if (owned.get(i)[3].equals(purchaseToken)) {
				owned.remove(i);
				return 0;
			}
		}
		return 8;
	}
}
