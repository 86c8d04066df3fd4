/*
 * Wraps the Play Store billing service. startSetup binds to the service and reports whether
 * billing is supported. After that, launchPurchaseFlow, queryInventory and consumeAsync call the
 * service directly, so they depend on setup having connected. A purchase flow records its request
 * code and listener, and handleActivityResult later closes the flow from the activity's result.
 * Every purchase JSON, whether just bought or already owned, passes verify against the RSA public
 * key before it becomes a Purchase. dispose unbinds the service.
 */
package com.bellatix.UNORPG.util;

import static com.android.vending.billing.IInAppBillingService.*;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/** In-app billing over the Play Store's service; a purchase whose signature doesn't verify is not bought. */
public class IabHelper {
	static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * The negative codes come from this helper rather than the store; setup uses 3 when no service
	 * binds or connects.
	 */
	static final int BILLING_UNAVAILABLE = 3, LAUNCH_FAILED = -1001, BAD_RESPONSE = -1002, NOT_BOUGHT = -1003;

	final Context mContext;
	/**
	 * A Base64 X.509 public key, which verify decodes again on every call.
	 */
	final String mSignatureBase64;
	boolean mDebugLog;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * These two fields are set only when the store accepts a launch. A later launch overwrites
	 * both, so only the latest flow is matched.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				// queryLocalInterface gives null for a binder from another process, so mService
				// stays null and setup reports BILLING_UNAVAILABLE. Only a local binder, such as
				// the test store, gets used.
				mService = service == null ? null : (IInAppBillingService) service.queryLocalInterface(DESCRIPTOR);
				// The store's answer becomes the setup result the listener sees, with 0 meaning
				// success.
				int response = mService == null ? BILLING_UNAVAILABLE : mService.isBillingSupported();
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}

			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, launchPurchaseFlow's call fails on the null service and
				// reports LAUNCH_FAILED.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When bindService returns false nothing will connect, so the listener is told at once.
		// Otherwise the listener hears from onServiceConnected later.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "No billing service"));
	}

	public void dispose() {
		// The guard lets dispose run before setup or more than once.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// A null service or a missing bundle throws here and ends in the catch as
			// LAUNCH_FAILED.
			Bundle buy = mService.getBuyIntent(sku, extraData);
			int response = buy.getInt(RESPONSE_CODE);
			// A refusal, for example 1 (USER_CANCELED) from the default test store, reaches the
			// listener with that code and no purchase, and no flow is recorded.
			if (response != OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Buy " + sku + " refused"), null);
				return;
			}
			// The flow is recorded only after the store accepts, so results of refused launches
			// are ignored by handleActivityResult.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			PendingIntent buyIntent = buy.getParcelable(BUY_INTENT);
			// The store's screen returns its result to the activity's onActivityResult under
			// requestCode.
			act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(LAUNCH_FAILED, "Buy " + sku + " failed"), null);
		}
	}

	/** Ends the purchase flow that requestCode launched; false for any other request. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// With no pending flow or a different code, the result is left to the caller; for example,
		// MainActivity then passes it to its base class.
		if (mPurchaseListener == null || requestCode != mRequestCode) return false;
		Purchase purchase = null;
		try {
			// Null data throws here, and the catch treats it as nothing bought.
			String json = data.getStringExtra(PURCHASE_DATA), signature = data.getStringExtra(SIGNATURE);
			// A purchase needs both RESULT_OK and a valid signature; cancelled or altered data
			// ends as NOT_BOUGHT.
			if (resultCode == Activity.RESULT_OK && verify(json, signature))
				purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
		} catch (Exception e) {
			// no purchase in the data
		}
		mPurchaseListener.onIabPurchaseFinished(new IabResult(purchase != null ? OK : NOT_BOUGHT, "Purchase"), purchase);
		// Returns true even when nothing was bought, because the result belonged to this flow.
		return true;
	}

	/** The owned purchases that verify and, with querySkuDetails, their SKUs' and moreSkus' details. */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inv = new Inventory();
		try {
			// check throws an IabException carrying the store's code when the answer is not OK.
			Bundle owned = check(mService.getPurchases());
			ArrayList<String> jsons = owned.getStringArrayList(PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(SIGNATURE_LIST);
			ArrayList<String> skus = new ArrayList<String>();
			for (int i = 0; i < jsons.size(); i++) {
				// Signatures pair with purchase JSONs by index. One that fails verification is
				// skipped rather than failing the whole query.
				if (!verify(jsons.get(i), signatures.get(i))) continue;
				Purchase purchase = new Purchase(ITEM_TYPE_INAPP, jsons.get(i), signatures.get(i));
				inv.mPurchases.add(purchase);
				// The SKUs of owned purchases also go into the details query.
				skus.add(purchase.getSku());
			}
			if (!querySkuDetails) return inv;
			// moreSkus is appended to the owned SKUs; duplicates are passed on as they are.
			if (moreSkus != null) skus.addAll(moreSkus);
			for (String json : check(mService.getSkuDetails(skus)).getStringArrayList(DETAILS_LIST))
				inv.mSkuDetails.add(new SkuDetails(json));
			return inv;
		} catch (JSONException e) {
			throw new IabException(new IabResult(BAD_RESPONSE, e.toString()));
		}
	}

	static Bundle check(Bundle response) throws IabException {
		int code = response.getInt(RESPONSE_CODE);
		if (code != OK) throw new IabException(new IabResult(code, "Inventory query failed"));
		return response;
	}

	/** Reports to the listener on the calling thread. */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// The store's code goes to the listener unchanged; for example, the default test store
		// always answers 8 (ITEM_NOT_OWNED).
		int response = mService.consumePurchase(purchase.getToken());
		listener.onConsumeFinished(purchase, new IabResult(response, "Consume " + purchase.getSku()));
	}

	/**
	 * Builds the RSA key from mSignatureBase64, then checks the Base64 signature over the JSON's
	 * UTF-8 bytes with SHA1withRSA. Any exception, such as a malformed key or signature or a null
	 * JSON, gives false.
	 */
	boolean verify(String json, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(json.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			if (mDebugLog) Log.d("IabHelper", "Purchase not verified: " + e);
			return false;
		}
	}

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }

	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
}
