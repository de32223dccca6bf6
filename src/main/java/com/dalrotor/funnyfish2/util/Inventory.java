/*
 * Keeps the purchases that verified, one per sku, for lookups after an inventory query.
 */
package com.dalrotor.funnyfish2.util;

import java.util.HashMap;
import java.util.Map;

/** The verified purchases that the user owns, by sku. */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	/**
	 * A second purchase with the same sku replaces the first.
	 */
	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
