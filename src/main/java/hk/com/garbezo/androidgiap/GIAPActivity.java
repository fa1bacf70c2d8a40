package hk.com.garbezo.androidgiap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.google.analytics.tracking.android.EasyTracker;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity activity that bridges Google Play billing to the "AndroidGIAP" game object, sending every
 * result back as a JSON string.
 */
public class GIAPActivity extends UnityPlayerNativeActivity {
    // request code
	private static final int REQUEST_CODE_GP=10001;
	
	// sku
	private static JSONArray m_arrSku = null;
	
	// GIAP object
    private String m_base64EncodedPublicKey = null;
	private IabHelper m_gIapHelper = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
    	// destroy IabHelper
        if (m_gIapHelper != null) {
            m_gIapHelper.dispose();
            m_gIapHelper = null;
        }
 
        super.onDestroy();
	}
	
	/**
	 * Whenever you need to call UI operations, call this method to get to the UI thread.
	 */
	static public Activity getUnityActivity()
	{
		return UnityPlayer.currentActivity;
	}
	
	//=========================================================================
	// GIAP
	//=========================================================================
	/**
	 * Listener that's called when we finish querying the items and subscriptions we own
	 */
	IabHelper.QueryInventoryFinishedListener m_gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// m_gIapHelper is null once the activity is destroyed, so a late result is reported as
			// a failed setup.
			if (m_gIapHelper == null || !result.isSuccess()) {
				// send back the result to unity
				UnityPlayer.UnitySendMessage("AndroidGIAP", "OnSetupCallback", "{\"is_setup\":false}");
				return;
			}
			
			JSONArray jArrPurchase = new JSONArray();
			
			// m_arrSku stays null if the SKU string did not parse, and then this line throws.
			int skuLen = m_arrSku.length();
			// Only SKUs listed at setup are checked; any other owned items are left out of the
			// report.
			for (int i = 0; i < skuLen; i++) {
				String strSkuId = m_arrSku.optString(i);
				// get sku item's detail
				if (inventory.hasPurchase(strSkuId) == true) {
					Purchase purchase = inventory.getPurchase(strSkuId);
					if (purchase != null) {
						try {
							JSONObject jPurchase = new JSONObject();
							jPurchase.put("item_type", purchase.getItemType());
							jPurchase.put("signature", purchase.getSignature());
							jPurchase.put("signed_data", purchase.getOriginalJson());
			        		jArrPurchase.put(jPurchase);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			// send back the result to unity
			JSONObject jResult = new JSONObject();
			try {
				jResult.put("is_setup", true);
				// The purchase array may be empty, while is_setup is still true.
				jResult.put("purchase", jArrPurchase);	// owned sku items' info
			} catch (JSONException e) {
				e.printStackTrace();
			}
			UnityPlayer.UnitySendMessage("AndroidGIAP", "OnSetupCallback", jResult.toString());
		}
	};

	/**
	 * setup GIAP
	 */
	public void startSetup(final String strBase64Key, final String strSku, final boolean bDebug) {
		// Every billing step runs on the UI thread, so it follows the activity's own thread.
		getUnityActivity().runOnUiThread(new Runnable() {
			public void run() {
				// start GIAP
		        m_base64EncodedPublicKey = strBase64Key;
		        
		        // init sku item
				try {
					// On a parse error the previous SKU list is kept, or null on a first call.
					m_arrSku = new JSONArray(strSku);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
		        // Create the helper, passing it our context and the public key to verify signatures with
		        m_gIapHelper = new IabHelper(getUnityActivity(), m_base64EncodedPublicKey);

		        // enable debug logging (for a production application, you should set this to false).
		        m_gIapHelper.enableDebugLogging(bDebug);
		        
		        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
		        m_gIapHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		            public void onIabSetupFinished(IabResult result) {
		                if (m_gIapHelper == null || !result.isSuccess()) {
			                // send back the result to unity
							UnityPlayer.UnitySendMessage("AndroidGIAP", "OnSetupCallback", "{\"is_setup\":false}");
		                    return;
		                }

		                // IAB is fully set up. Now, let's get an inventory of stuff we own.
		                m_gIapHelper.queryInventoryAsync(m_gotInventoryListener);
		            }
		        });
			}
		});
	}
	
	/**
	 * start purchase
	 */
	public void startPurchase(final String strSku) {
		// Requires startSetup to have created the helper, otherwise this throws.
		getUnityActivity().runOnUiThread(new Runnable() {
			public void run() {
        		// start purchase
		        m_gIapHelper.launchPurchaseFlow(getUnityActivity(), strSku, REQUEST_CODE_GP, new IabHelper.OnIabPurchaseFinishedListener() {
		            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		                if (m_gIapHelper == null || !result.isSuccess() || purchase == null) {
			                // send back the result to unity
							UnityPlayer.UnitySendMessage("AndroidGIAP", "OnPurchaseCallback", "{\"is_purchase\":false}");
		                    return;
		                }

		                // send back the result to unity
		                JSONObject jResult = new JSONObject();
		                try {
							jResult.put("is_purchase", true);
							jResult.put("item_type", purchase.getItemType());
							jResult.put("signature", purchase.getSignature());
							jResult.put("signed_data", purchase.getOriginalJson());
		                } catch (JSONException e) {
							e.printStackTrace();
						}
						UnityPlayer.UnitySendMessage("AndroidGIAP", "OnPurchaseCallback", jResult.toString());
		            }
		        }, "");
			}
		});
	}

	/**
	 * startConsume
	 */
	public void startConsume(final String strItemType, final String strSignedData, final String strSignature) {
		getUnityActivity().runOnUiThread(new Runnable() {
			public void run() {
				// rebuild the purchase to consume
				Purchase purchase = null;
				try {
					// If the signed data is not valid JSON, purchase stays null and is still
					// passed to consumeAsync.
					purchase = new Purchase(strItemType, strSignedData, strSignature);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				m_gIapHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						if (m_gIapHelper == null || !result.isSuccess()) {
			                // send back the result to unity
							UnityPlayer.UnitySendMessage("AndroidGIAP", "OnConsumeCallback", "{\"is_consume\":false}");
		                    return;
		                }
					
						//send back the result to unity
			            JSONObject jResult = new JSONObject();
			            try {
							jResult.put("is_consume", true);
							// These fields come from the purchase passed to this callback, not the
							// one built above.
							jResult.put("item_type", purchase.getItemType());
							jResult.put("signature", purchase.getSignature());
							jResult.put("signed_data", purchase.getOriginalJson());
			            } catch (JSONException e) {
							e.printStackTrace();
						}
						UnityPlayer.UnitySendMessage("AndroidGIAP", "OnConsumeCallback", jResult.toString());
					}
				});	
			}
		});
	}
	
    @Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {

        boolean is_handle = false;
        // Pass on the activity result to the helper for handling
        if (requestCode == REQUEST_CODE_GP && m_gIapHelper != null) {
        	m_gIapHelper.handleActivityResult(requestCode, resultCode, data);
            is_handle = true;
        }
        if (!is_handle) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}	
}
