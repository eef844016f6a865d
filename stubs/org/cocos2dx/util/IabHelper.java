/*
 * Stand-in for the in-app billing client that talks to the app store; the store and its billing
 * service are not part of this project. The products the store sells come from a JSON catalogue,
 * stubs/store-catalogue.json, or the file that -Dstore.catalogue names. What is owned is kept in
 * the app's preferences, as the store would keep it, and only a purchase result delivered to
 * handleActivityResult adds to it: nothing is owned until then. No signature is verified.
 */
package org.cocos2dx.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	// The store's purchase screen, and the extras of the result that it sends back.
	public static final String ACTION_PURCHASE = "org.cocos2dx.util.PURCHASE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	/**
	 * The key argument is ignored; the real helper keeps it for signature checks.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * Always succeeds at once with no billing service bound; the real helper binds the service
	 * first and can report it unavailable.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("Setup successful.");
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	/**
	 * Reads and calls back on the caller's thread, whereas the real helper queries on a background
	 * thread and posts the callback.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		try {
			for (Map.Entry<String, ?> owned : owned().getAll().entrySet()) {
				JSONObject record = new JSONObject((String) owned.getValue());
				inv.mPurchaseMap.put(owned.getKey(), new Purchase(record.getString("type"),
						record.getString("json"), record.optString("signature", null)));
			}
			if (querySkuDetails) {
				Set<String> skus = new HashSet<String>(inv.mPurchaseMap.keySet());
				if (moreSkus != null) {
					skus.addAll(moreSkus);
				}
				String path = System.getProperty("store.catalogue", "stubs/store-catalogue.json");
				JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
				for (int i = 0; i < catalogue.length(); i++) {
					JSONObject product = catalogue.getJSONObject(i);
					if (skus.contains(product.getString("productId"))) {
						inv.mSkuMap.put(product.getString("productId"), new SkuDetails(product));
					}
				}
			}
		} catch (JSONException | IOException e) {
			result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
		}
		logDebug(result.toString());
		listener.onQueryInventoryFinished(result, inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// There is no setup check here; the real helper throws when setup has not finished.
		if (mPurchaseListener != null) {
			throw new IllegalStateException("Can't start purchase of " + sku + ": another purchase is in progress.");
		}
		mRequestCode = requestCode;
		mPurchasingItemType = itemType;
		mPurchaseListener = listener;
		logDebug("Launching purchase flow for " + sku);
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("ITEM_ID", sku)
				.putExtra("ITEM_TYPE", itemType).putExtra("DEVELOPER_PAYLOAD", extraData), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		String json = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		// A cancel gets response 6 here; the real helper reports its own user-cancelled code.
		if (resultCode != Activity.RESULT_OK || json == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
					"Purchase not completed, result code " + resultCode), null);
			return true;
		}
		try {
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			Purchase purchase = new Purchase(mPurchasingItemType, json, signature);
			JSONObject record = new JSONObject().put("type", mPurchasingItemType).put("json", json)
					.put("signature", signature);
			owned().edit().putString(purchase.getSku(), record.toString()).apply();
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
					"Failed to parse purchase data: " + e), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// Removes by sku on the caller's thread; the real helper consumes by purchase token in the
		// background.
		owned().edit().remove(purchase.getSku()).apply();
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK,
				"Successful consume of sku " + purchase.getSku()));
	}

	private SharedPreferences owned() {
		return mContext.getSharedPreferences("store_stand_in_owned", Context.MODE_PRIVATE);
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(mDebugTag, msg);
		}
	}
}
