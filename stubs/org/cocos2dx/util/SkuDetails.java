/*
 * Stand-in for the in-app billing client's product details: one product of the store's catalogue
 * (see IabHelper), with the store's field names.
 */
package org.cocos2dx.util;

import org.json.JSONObject;

public class SkuDetails {
	private final JSONObject mProduct;

	SkuDetails(JSONObject product) {
		mProduct = product;
	}

	public String getSku() {
		return mProduct.optString("productId");
	}

	public String getType() {
		return mProduct.optString("type");
	}

	public String getPrice() {
		return mProduct.optString("price");
	}

	public Long getPriceMicro() {
		return mProduct.optLong("price_amount_micros");
	}

	public String getPriceCurrencyCode() {
		return mProduct.optString("price_currency_code");
	}

	public String getTitle() {
		return mProduct.optString("title");
	}

	public String getDescription() {
		return mProduct.optString("description");
	}
}
