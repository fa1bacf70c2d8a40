/*
 * Bridges Unity script calls to a single interstitial ad. Setup creates the ad object and gives it
 * the unit id, load attaches a result listener and requests an ad, and display shows it only if it
 * has finished loading. Each entry point posts its work to the UI thread through the current Unity
 * activity. Results return as JSON text, via UnitySendMessage to the Unity object "AndroidAd",
 * invoking the method named by the caller's callback string. A null callback suppresses the reply.
 * Setup must run before load, because load uses the shared ad object without checking it.
 */
package hk.com.garbezo.androidad;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidAd {
	/**
	 * Written only by setupInterstitialAd and read by the other entry points; it is null until
	 * setup has run on the UI thread.
	 */
	static InterstitialAd m_interstitial;
	
	/**
	 * Whenever you need to call UI operations, call this method to get to the UI thread.
	 */
	static public Activity getUnityActivity()
	{
		// Each entry point reaches the UI thread through this activity, so a call made when Unity
		// holds no activity cannot run.
		return UnityPlayer.currentActivity;
	}

	/**
	 * setup interstitial ad
	 */
	public static void setupInterstitialAd(final String strAdId,
			final String strCallback) {
		getUnityActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Each setup builds a fresh object, which drops any listener and loaded ad held by
				// the previous one.
				m_interstitial = new InterstitialAd(getUnityActivity());
				// Insert the Ad Unit ID
				m_interstitial.setAdUnitId(strAdId);

				// send back the result to unity
				if (strCallback != null) {
					JSONObject jResult = new JSONObject();
					try {
						jResult.put("is_setup", true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reply is {"is_setup":true}; setup itself has no failure path to report.
					UnityPlayer.UnitySendMessage("AndroidAd", strCallback, jResult.toString());
				}
			}
		});
	}
	
	/**
	 * load interstitial ad
	 */
	public static void loadInterstitialAd(final String strCallback) {
		getUnityActivity().runOnUiThread(new Runnable() {
			public void run() {				
				// Set an AdListener.
				m_interstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						// send back the result to unity
						if (strCallback != null) {
							JSONObject jResult = new JSONObject();
							try {
								jResult.put("is_load", true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							UnityPlayer.UnitySendMessage("AndroidAd", strCallback, jResult.toString());
						}
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						// For example, a no-fill code logs "onAdFailedToLoad (No fill)", while a
						// code outside the four mapped ones logs "onAdFailedToLoad ()".
						String strMsg = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
						Log.e("AdMob Load Failed:", strMsg);
						
                        // send back the result to unity
                        if (strCallback != null) {
                            JSONObject jResult = new JSONObject();
                            try {
                                jResult.put("is_load", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            UnityPlayer.UnitySendMessage("AndroidAd", strCallback, jResult.toString());
                        }
					}
				});

				// Request with default options; no targeting or test devices are set.
				AdRequest adRequest = new AdRequest.Builder().build();

				// Load the interstitial ad.
				m_interstitial.loadAd(adRequest);
			}
		});
	}
	
	/**
	 * show interstitial ad
	 */
	public static void displayInterstitialAd(final String strCallback) {
		getUnityActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Stays false when setup never ran or the ad hasn't loaded, so a show call before
				// loading is a no-op that still replies.
				boolean bShow = false;
				if ((m_interstitial != null) && m_interstitial.isLoaded()) {
					bShow = true;
				}
				if (bShow) {
					m_interstitial.show();
				}
				// send back the result to unity
				if (strCallback != null) {
					JSONObject jResult = new JSONObject();
					try {
						// is_show reflects only the loaded check above, not any later user
						// interaction with the ad.
						jResult.put("is_show", bShow);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					UnityPlayer.UnitySendMessage("AndroidAd", strCallback, jResult.toString());
				}
			}
		});
	}
	
	static String getErrorReason(int errorCode) {
		// Unmapped codes leave the empty string in place.
		String errorReason = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		}
		return errorReason;
	}
}
