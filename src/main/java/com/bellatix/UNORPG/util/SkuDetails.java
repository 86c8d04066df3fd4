/*
 * Parses productId and price from one details JSON. If either is missing the constructor throws
 * JSONException, which queryInventory reports as BAD_RESPONSE.
 */
package com.bellatix.UNORPG.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An item's details from the store's JSON. */
public class SkuDetails {
	final String mSku, mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.getString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
