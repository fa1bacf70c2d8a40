/*
 * Stand-in for the Google Mobile Ads interstitial: no ad network here. A load succeeds when an ad
 * unit id is set and fails with ERROR_CODE_INVALID_REQUEST when it is empty; showing uses the
 * loaded ad up.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class InterstitialAd {
	private String m_adUnitId;
	private AdListener m_listener;
	private boolean m_bLoaded = false;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		m_adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}

	public void loadAd(AdRequest request) {
		m_bLoaded = !TextUtils.isEmpty(m_adUnitId);
		if (m_listener == null)
			return;
		// Listener runs before loadAd returns, unlike the real asynchronous load.
		if (m_bLoaded)
			m_listener.onAdLoaded();
		else
			m_listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
	}

	public boolean isLoaded() {
		return m_bLoaded;
	}

	public void show() {
		if (m_bLoaded) {
			m_bLoaded = false;
			Log.i("InterstitialAd", "show " + m_adUnitId);
		}
	}
}
