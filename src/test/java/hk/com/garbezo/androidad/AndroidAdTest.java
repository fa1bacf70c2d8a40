/*
 * Checks AndroidAd's interstitial calls with GIAPActivity running. Each call answers the game
 * object AndroidAd under the method name it was given, and each test reads that answer back
 * through UnityMessages.last.
 */
package hk.com.garbezo.androidad;

import static hk.com.garbezo.UnityMessages.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.AdRequest;

import hk.com.garbezo.androidgiap.GIAPActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidAdTest {
	@Before
	public void launch() {
		// Every test needs the activity launched first, as the game runs inside it.
		Robolectric.buildActivity(GIAPActivity.class).setup();
	}

	@Test
	public void setupLoadAndDisplayShowTheAd() throws Exception {
		AndroidAd.setupInterstitialAd("ca-app-pub-sample/interstitial", "OnSetup");
		AndroidAd.loadInterstitialAd("OnLoad");
		AndroidAd.displayInterstitialAd("OnShow");

		assertTrue(last("AndroidAd.OnSetup").getBoolean("is_setup"));
		assertTrue(last("AndroidAd.OnLoad").getBoolean("is_load"));
		assertTrue(last("AndroidAd.OnShow").getBoolean("is_show"));
	}

	@Test
	public void displayBeforeLoadShowsNothing() throws Exception {
		AndroidAd.setupInterstitialAd("ca-app-pub-sample/interstitial", "OnSetup");
		AndroidAd.displayInterstitialAd("OnShow");

		// With no load before it, display reports is_show false.
		assertFalse(last("AndroidAd.OnShow").getBoolean("is_show"));
	}

	@Test
	public void loadWithoutAdUnitIdFailsAsInvalidRequest() throws Exception {
		AndroidAd.setupInterstitialAd("", "OnSetup");
		AndroidAd.loadInterstitialAd("OnLoad");

		assertFalse(last("AndroidAd.OnLoad").getBoolean("is_load"));
		// An empty ad unit ID fails the load, and the reason is logged under the tag "AdMob Load
		// Failed:".
		assertEquals("onAdFailedToLoad (Invalid request)", ShadowLog.getLogsForTag("AdMob Load Failed:").get(0).msg);
		// A code one past ERROR_CODE_NO_FILL has no reason text, so getErrorReason gives an empty
		// string.
		assertEquals("", AndroidAd.getErrorReason(AdRequest.ERROR_CODE_NO_FILL + 1));
	}
}
