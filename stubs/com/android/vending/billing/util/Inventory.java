/*
 * Stand-in for the Play billing helper's inventory: the purchases owned, by SKU.
 */
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> m_mapPurchase = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		m_mapPurchase.put(purchase.getSku(), purchase);
	}

	public boolean hasPurchase(String sku) {
		return m_mapPurchase.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return m_mapPurchase.get(sku);
	}
}
