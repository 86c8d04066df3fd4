/*
 * Keeps a purchase's JSON and signature exactly as given and parses the SKU and token out of the
 * JSON. If productId or purchaseToken is missing, the constructor throws JSONException, and
 * queryInventory turns that into BAD_RESPONSE.
 */
package com.bellatix.UNORPG.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase: the store's JSON, its signature and the fields read from it. */
public class Purchase {
	final String mOriginalJson, mSignature, mSku, mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
