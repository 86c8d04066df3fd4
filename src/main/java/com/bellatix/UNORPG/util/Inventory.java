/*
 * queryInventory fills these lists in place. The getters return the same list objects, so a
 * caller's changes show up in the inventory.
 */
package com.bellatix.UNORPG.util;

import java.util.ArrayList;
import java.util.List;

/** What an inventory query found: the owned purchases and the SKU details. */
public class Inventory {
	final List<Purchase> mPurchases = new ArrayList<Purchase>();
	final List<SkuDetails> mSkuDetails = new ArrayList<SkuDetails>();

	public List<Purchase> getAllPurchases() {
		return mPurchases;
	}

	public List<SkuDetails> getAllSkuDetails() {
		return mSkuDetails;
	}
}
