/*
 * Stand-in for the Play billing helper: no store or billing service runs here, and it answers
 * unpaid. Setup succeeds and nothing is owned at first. The buy screen is started for a result;
 * only a result of RESULT_OK whose purchase data verifies (SHA1withRSA) against the public key
 * given to the helper becomes a purchase, owned (kept in this app's preferences) until consumed.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
	public static final String ITEM_TYPE_INAPP = "inapp";
	// the buy screen's action and the extras of its result
	public static final String ACTION_BUY = "com.android.vending.billing.BUY";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context m_context;
	private final String m_base64PublicKey;
	private boolean m_bDebug = false;
	private int m_requestCode;
	private OnIabPurchaseFinishedListener m_purchaseListener = null;

	public IabHelper(Context context, String base64PublicKey) {
		m_context = context;
		m_base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean bEnable) {
		m_bDebug = bEnable;
	}

	/**
	 * In this stub setup calls the listener at once with success; the Play helper first binds the
	 * billing service and reports later, with a failure when billing is unavailable.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		listener.onIabSetupFinished(new IabResult(true));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		for (Map.Entry<String, ?> entry : getOwned().getAll().entrySet()) {
			try {
				JSONObject jOwned = new JSONObject((String) entry.getValue());
				inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, jOwned.getString("signed_data"), jOwned.getString("signature")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		logDebug("Inventory refresh successful.");
		listener.onQueryInventoryFinished(new IabResult(true), inventory);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Launching buy screen for " + sku);
		m_requestCode = requestCode;
		m_purchaseListener = listener;
		// Starts a plain BUY intent for a result; the Play helper gets a buy intent from the
		// billing service and starts its IntentSender instead.
		act.startActivityForResult(new Intent(ACTION_BUY).putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != m_requestCode || m_purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = m_purchaseListener;
		m_purchaseListener = null;

		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && data != null) {
			String strData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String strSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			try {
				if (verify(strData, strSignature))
					purchase = new Purchase(ITEM_TYPE_INAPP, strData, strSignature);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (purchase == null) {
			logDebug("Purchase failed: result " + resultCode);
			listener.onIabPurchaseFinished(new IabResult(false), null);
			return true;
		}

		try {
			JSONObject jOwned = new JSONObject();
			jOwned.put("signed_data", purchase.getOriginalJson());
			jOwned.put("signature", purchase.getSignature());
			getOwned().edit().putString(purchase.getSku(), jOwned.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		logDebug("Purchase successful: " + purchase.getSku());
		listener.onIabPurchaseFinished(new IabResult(true), purchase);
		return true;
	}

	/**
	 * Checks only this app's preferences and answers synchronously, unlike the Play helper, which
	 * asks the billing service on a background thread.
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean bOwned = false;
		if (purchase != null) {
			try {
				String strOwned = getOwned().getString(purchase.getSku(), null);
				bOwned = strOwned != null && new JSONObject(strOwned).getString("signed_data").equals(purchase.getOriginalJson());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (bOwned)
			getOwned().edit().remove(purchase.getSku()).commit();
		logDebug("Consume " + (bOwned ? "successful." : "failed: item not owned."));
		listener.onConsumeFinished(purchase, new IabResult(bOwned));
	}

	public void dispose() {
		logDebug("Disposing.");
		m_purchaseListener = null;
	}

	private boolean verify(String strData, String strSignature) {
		if (m_base64PublicKey == null || strData == null || strSignature == null)
			return false;
		try {
			byte[] key = Base64.decode(m_base64PublicKey, Base64.DEFAULT);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			sig.update(strData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(strSignature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}

	private SharedPreferences getOwned() {
		return m_context.getSharedPreferences("IabHelper", 0);
	}

	private void logDebug(String msg) {
		if (m_bDebug)
			Log.d("IabHelper", msg);
	}
}
