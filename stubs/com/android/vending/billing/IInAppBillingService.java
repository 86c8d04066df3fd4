// Stand-in for the Play Store's billing binder interface (local binders), with IabHelper's calls. Each
// answers a response code (0: OK), alone or as RESPONSE_CODE in a Bundle beside the data it names.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IInterface;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
	int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;
	String RESPONSE_CODE = "RESPONSE_CODE", DETAILS_LIST = "DETAILS_LIST", BUY_INTENT = "BUY_INTENT",
			PURCHASE_DATA = "INAPP_PURCHASE_DATA", SIGNATURE = "INAPP_DATA_SIGNATURE",
			PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST", SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	/**
	 * The billing service's real methods also take the API version, package name and item type;
	 * these take none.
	 */
	int isBillingSupported();

	Bundle getSkuDetails(ArrayList<String> skus);

	Bundle getBuyIntent(String sku, String developerPayload);

	Bundle getPurchases();

	int consumePurchase(String purchaseToken);
}
