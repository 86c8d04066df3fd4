/*
 * Connects in-app billing through IabHelper to a Unity object, reporting every outcome to its
 * msgReceiver method as a JSON string. The code field names the operation: 1 is setup, 2 purchase,
 * 3 consume and 4 inventory or detail queries. The constructor starts setup asynchronously; on
 * success it consumes owned purchases and forwards MainActivity's activity results to the helper,
 * which purchase flows need to finish. Purchase JSON has its double quotes turned into single
 * quotes so it can sit inside a JSON string, and consume turns them back, so Unity should return
 * desc unchanged.
 */
package com.bellatix.UNORPG;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bellatix.UNORPG.util.IabException;
import com.bellatix.UNORPG.util.IabHelper;
import com.bellatix.UNORPG.util.IabResult;
import com.bellatix.UNORPG.util.Inventory;
import com.bellatix.UNORPG.util.Purchase;
import com.bellatix.UNORPG.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class iabWrapper {
	/**
	 * This is null after a failed setup or dispose, and every public operation then does nothing.
	 */
	private IabHelper mHelper;
	private Activity mActivity;
    private String mEventHandler;
	
	public iabWrapper(String base64EncodePublicKey, String strEventHandler)
	{
    	mEventHandler = strEventHandler;
    	mActivity = UnityPlayer.currentActivity;
    	Log.d(TAG, "Construct IabWarpper....");
    	if(mHelper !=null) dispose();
    	mHelper = new IabHelper(mActivity, base64EncodePublicKey);
    	mHelper.enableDebugLogging(true);
    	Log.d(TAG, "Construct Helperv ....");
    	// The listener runs later, once the billing service connection is made.
    	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    	public void onIabSetupFinished(IabResult result) 
    	{

    		if (!result.isSuccess()) {
    			Log.d(TAG, "Create IabHelper fail");
    			UnityPlayer.UnitySendMessage(mEventHandler, "msgReceiver", "{\"code\":1,\"ret\":false,\"desc\":\""+result.toString() + "\"}");
    			// The helper is released after failure, so later purchase, consume and query calls
    			// become no-ops.
    			dispose();
    			return;
    		}
    		else {
    			// consume all gameItem around
    			consumeAll();
    			UnityPlayer.UnitySendMessage(mEventHandler, "msgReceiver", "{\"code\":1,\"ret\":true,\"desc\":\""+result.toString() + "\"}");
    			// Purchase results arrive through MainActivity's onActivityResult, so this
    			// forwarding, registered only after successful setup, is what lets purchase flows
    			// complete.
    			MainActivity.registerOnActivityResultCBFunc(new MainActivity.cbEvent(){
    				@Override
    				public boolean cbEvent(int requestCode, int resultCode, Intent data)
    				{
    					return mHelper.handleActivityResult(requestCode, resultCode, data);
    				}
    			});
    		}
    	}
    	});
	}
	/**
	 * Calling this again is harmless, because the field is null-checked and then cleared.
	 */
	public void dispose()
	{
		if(mHelper !=null) mHelper.dispose();
		mHelper = null;
	}
	
	// payload control Free func
	public void purchase(String strSKU, String reqCode, String GameItemStr)
	{
		Log.d(TAG, "Start purchase....");
		// A non-numeric reqCode throws NumberFormatException to the caller. The code is later
		// matched by handleActivityResult, and GameItemStr travels as the purchase's developer
		// payload.
		int requestCode = Integer.parseInt(reqCode);
		if(mHelper !=null) mHelper.launchPurchaseFlow(mActivity, strSKU, requestCode,
				mPurchaseFinishedListener, GameItemStr);
	}
	// listener to tell unity result
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
      public void onIabPurchaseFinished(IabResult result, Purchase info)
      {
	if (result.isFailure())
	{
		UnityPlayer.UnitySendMessage(mEventHandler, "msgReceiver", "{\"code\":2,\"ret\":false,\"desc\":\"\",\"sign\":\"\"}");
		return;
	}
	String result_json = "";
	String result_sign = "";
	if(info!=null){
		result_json = info.getOriginalJson();
		// For example {"orderId":"a1"} becomes {'orderId':'a1'}, so it can be embedded without
		// escaping.
		result_json= result_json.replace('"', '\'');
		result_sign = info.getSignature();
	}
	UnityPlayer.UnitySendMessage(mEventHandler, "msgReceiver", "{\"code\":2,\"ret\":true,\"desc\":\""+ result_json+ "\",\"sign\":\""+ result_sign+ "\"}");
      }
    };
	// consume func
	public void consume(String itemType, String jsonPurchaseInfo, String signature)
	{
		// restore the double quotes that were swapped for single quotes
		String transedJson = jsonPurchaseInfo.replace('\'', '"');
		
		if(mHelper !=null){
			Purchase pur = null;
			try{
				// Unparsable purchase JSON makes the constructor throw; the error is swallowed and
				// nothing is reported to Unity.
				pur = new Purchase(itemType, transedJson, signature);
			}catch(Exception e)
			{
				pur = null;
			}
			if(pur!=null){
				final Purchase curPur = pur;
				// The consume is started from the UI thread, and its result reaches
				// mConsumeFinishedListener.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mHelper.consumeAsync(curPur, mConsumeFinishedListener);
			          }
			      });
			}
		}
	}
	public void consumeAll()
	{
		IabHelper mHelper = this.mHelper;
		try {
			if(mHelper !=null){
				// This query runs synchronously inside the setup callback, with details requested,
				// before setup success is reported to Unity.
				Inventory inv = mHelper.queryInventory(true, null);
				List<Purchase> purchaseList = inv.getAllPurchases();
				Log.d(TAG, "Start consume all" + purchaseList.size() + "purchases");
				for(Purchase purchase : purchaseList)
				{
					if(purchase!=null){
						// Each owned purchase is consumed separately, and each one produces its
						// own code 3 message.
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								iabWrapper.this.mHelper.consumeAsync(purchase, mConsumeFinishedListener);
							}
						});
					}
				}
			}
		} catch (IabException e) {
			UnityPlayer.UnitySendMessage(mEventHandler, "msgReceiver", "{\"code\":4,\"ret\":false,\"desc\":\"\",\"sign\":\"\"}");
		}
	}
	// callback to tell unity result
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
			
		if (result.isSuccess()) {
		    Log.d(TAG, "Consumption successful. Provisioning");
		    // On success the purchase's original JSON and signature come back with the same quote
		    // swap used for purchases.
		    UnityPlayer.UnitySendMessage(mEventHandler, "msgReceiver", "{\"code\":3,\"ret\":true,\"desc\":\""+purchase.getOriginalJson().replace('"', '\'') + "\",\"sign\":\""+purchase.getSignature()+"\"}");
		}
		else {
		    UnityPlayer.UnitySendMessage(mEventHandler, "msgReceiver", "{\"code\":3,\"ret\":false,\"desc\":\"\",\"sign\":\"\"}");		
		}
	    }
	};
    // get item detail func
	public void queryItemDetail(String strSKU)
	{
		Log.d(TAG, "Start query Detail..");
		IabHelper mHelper = this.mHelper;
		try {
			if(mHelper !=null){
				// For SKU gold priced $0.99 this produces
				// {"code":4,"ret":false,"desc":{"0":{"SKU":"gold","Price":"$0.99"}},"sign":""},
				// with entries keyed by position.
				String response_Json = "{\"code\":4,\"ret\":false,\"desc\":{";
				// This synchronous query asks for details of only the one SKU given.
				Inventory inv = mHelper.queryInventory(true, java.util.Arrays.asList(strSKU));
				int count = 0;
				List<SkuDetails> detailList = inv.getAllSkuDetails();
				for(SkuDetails detail : detailList)
				{
					response_Json += "\"" + count + "\":{";
					response_Json += "\"SKU\":\""  + detail.getSku() +"\",";					
					response_Json += "\"Price\":\"" + detail.getPrice() +"\"},";
					count++;
				}
				// Each entry ends with a comma, so the last one is cut off; an empty list leaves
				// "{", which closes to desc {}.
				if(detailList.size() != 0)
					response_Json = response_Json.substring(0, response_Json.length()-1);
				response_Json += "},\"sign\":\"\"}";
                UnityPlayer.UnitySendMessage(mEventHandler, "msgReceiver", response_Json);
				
				
			}
		} catch (IabException e) {
			UnityPlayer.UnitySendMessage(mEventHandler, "msgReceiver", "{\"code\":4,\"ret\":false,\"desc\":\"\",\"sign\":\"\"}");
		}
	}
	// callback func to tell detail to unity
	IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			
			Log.d(TAG, "Query Detail call back");
			if (result.isFailure()) {
			    UnityPlayer.UnitySendMessage(mEventHandler, "msgReceiver", "{\"code\":4,\"ret\":false,\"desc\":\"\",\"sign\":\"\"}");
			}
			else {
				String response_Json = "{\"code\":4,\"ret\":false,\"desc\":{";
			    if(inv != null){
			    	int count = 0;
			    	List<SkuDetails> detailList = inv.getAllSkuDetails();
					for(SkuDetails detail : detailList)
					{
						response_Json += "\"" + count + "\":{";
						response_Json += "\"SKU\":\""  + detail.getSku() +"\",";					
						response_Json += "\"Price\":" + detail.getPrice() +"},";
						count++;
					}
					// drop the trailing comma; nothing to drop when no details came back
					if(detailList.size() != 0)
						response_Json = response_Json.substring(0, response_Json.length()-1);
			    }
			    response_Json += "},\"sign\":\"\"}";
             UnityPlayer.UnitySendMessage(mEventHandler, "msgReceiver", response_Json);
			}
		}
	};
	
	static final String TAG = "iabWrapper";
}
