// Stand-in for the Play Store's billing service, answering unpaid: the catalog's SKUs have details,
// a buy is cancelled, nothing is owned (the owned lists stay empty) or consumed.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class PlayStore extends Binder implements IInAppBillingService {
	private final Map<String, String> catalog; // SKU to price
	protected final ArrayList<String> owned = new ArrayList<String>(), signatures = new ArrayList<String>();

	public PlayStore(Map<String, String> catalog) {
		this.catalog = catalog;
		attachInterface(this, DESCRIPTOR);
	}

	public IBinder asBinder() {
		return this;
	}

	public int isBillingSupported() {
		return OK;
	}

	public Bundle getSkuDetails(ArrayList<String> skus) {
		ArrayList<String> details = new ArrayList<String>();
		// Each detail here holds only productId and price, unlike the Play Store's, which also
		// carries fields such as type, title, description and the price in micros.
		for (String sku : skus)
			if (catalog.containsKey(sku))
				details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"price\":" + JSONObject.quote(catalog.get(sku)) + "}");
		Bundle bundle = response(OK);
		bundle.putStringArrayList(DETAILS_LIST, details);
		return bundle;
	}

	public Bundle getBuyIntent(String sku, String developerPayload) {
		return response(USER_CANCELED);
	}

	public Bundle getPurchases() {
		Bundle bundle = response(OK);
		bundle.putStringArrayList(PURCHASE_DATA_LIST, owned);
		bundle.putStringArrayList(SIGNATURE_LIST, signatures);
		return bundle;
	}

	public int consumePurchase(String purchaseToken) {
		return ITEM_NOT_OWNED;
	}

	protected static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt(RESPONSE_CODE, code);
		return bundle;
	}
}
