/*
 * Stand-in for the Play billing helper's purchase: the signed purchase data (JSON with
 * "productId") and its signature.
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String m_itemType;
	private final String m_originalJson;
	private final String m_signature;
	private final String m_sku;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		m_itemType = itemType;
		m_originalJson = jsonPurchaseInfo;
		m_signature = signature;
		// Only productId is parsed, not the order, time or token.
		m_sku = new JSONObject(jsonPurchaseInfo).optString("productId");
	}

	public String getItemType() {
		return m_itemType;
	}

	public String getOriginalJson() {
		return m_originalJson;
	}

	public String getSignature() {
		return m_signature;
	}

	public String getSku() {
		return m_sku;
	}
}
