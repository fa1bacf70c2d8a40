/*
 * Tests GIAPActivity's billing calls against the billing helper with an RSA key pair made for each
 * test. setup() hands the activity the Base64 X.509 public key, so only data signed by sign() with
 * the matching private key verifies. buy() runs setup, startPurchase, the buy screen started for a
 * result and receiveResult in that order, then reads the purchase answer. Owned purchases persist
 * between setup calls within a test, so a later setup shows what an earlier buy or consume did.
 * Each test starts with nothing owned.
 */
package hk.com.garbezo.androidgiap;

import static hk.com.garbezo.UnityMessages.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** GIAPActivity as the main activity, and its billing calls, with a key pair of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class GIAPActivityTest {
	private static final String SKU_LIST = "[\"coins_100\"]";
	/**
	 * Its productId matches the SKU bought, so the owned entry and a later consume both refer to
	 * "coins_100".
	 */
	private static final String PURCHASE_DATA = "{\"productId\":\"coins_100\",\"purchaseToken\":\"token-1\"}";

	private ActivityController<GIAPActivity> m_controller;
	private GIAPActivity m_activity;
	private KeyPair m_keys;

	@Before
	public void launch() throws Exception {
		m_controller = Robolectric.buildActivity(GIAPActivity.class).setup();
		m_activity = m_controller.get();
		m_keys = newKeyPair();
	}

	@Test
	public void analyticsFollowsActivityStartAndStop() {
		// setup() already logged the start hit, so stopping adds the second one.
		m_controller.pause().stop();

		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("EasyTracker");
		assertEquals("activityStart " + GIAPActivity.class.getName(), hits.get(0).msg);
		assertEquals("activityStop " + GIAPActivity.class.getName(), hits.get(1).msg);
	}

	@Test
	public void setupReportsNoPurchasesAtFirst() throws Exception {
		JSONObject setup = setup();

		assertTrue(setup.getBoolean("is_setup"));
		assertEquals(0, setup.getJSONArray("purchase").length());
	}

	@Test
	public void signedPurchaseIsReportedAndOwned() throws Exception {
		JSONObject purchase = buy(m_keys.getPrivate(), Activity.RESULT_OK);

		assertTrue(purchase.getBoolean("is_purchase"));
		assertEquals(IabHelper.ITEM_TYPE_INAPP, purchase.getString("item_type"));
		assertEquals(PURCHASE_DATA, purchase.getString("signed_data"));
		// The signature comes back unchanged, Base64 as the test made it.
		assertEquals(sign(m_keys.getPrivate(), PURCHASE_DATA), purchase.getString("signature"));
		// A fresh setup re-queries the inventory, which now holds the bought item.
		JSONArray owned = setup().getJSONArray("purchase");
		assertEquals(1, owned.length());
		assertEquals(PURCHASE_DATA, owned.getJSONObject(0).getString("signed_data"));
	}

	@Test
	public void consumedPurchaseIsNoLongerOwned() throws Exception {
		JSONObject purchase = buy(m_keys.getPrivate(), Activity.RESULT_OK);
		m_activity.startConsume(purchase.getString("item_type"), purchase.getString("signed_data"), purchase.getString("signature"));

		JSONObject consume = last("AndroidGIAP.OnConsumeCallback");
		assertTrue(consume.getBoolean("is_consume"));
		assertEquals(PURCHASE_DATA, consume.getString("signed_data"));
		// The consume removed the owned entry, so the next setup finds none.
		assertEquals(0, setup().getJSONArray("purchase").length());
	}

	@Test
	public void purchaseFailsWhenCancelledOrSignedByAnotherKey() throws Exception {
		// A cancelled result fails even with correctly signed data.
		assertFalse(buy(m_keys.getPrivate(), Activity.RESULT_CANCELED).getBoolean("is_purchase"));
		// Data signed by a different key fails verification against the public key given at setup.
		assertFalse(buy(newKeyPair().getPrivate(), Activity.RESULT_OK).getBoolean("is_purchase"));
		assertEquals(0, setup().getJSONArray("purchase").length());
	}

	@Test
	public void consumeFailsWhenNotOwnedOrDataIsNotJson() throws Exception {
		setup();
		m_activity.startConsume(IabHelper.ITEM_TYPE_INAPP, PURCHASE_DATA, sign(m_keys.getPrivate(), PURCHASE_DATA));
		// Nothing has been bought yet, so this consume reports is_consume false.
		assertFalse(last("AndroidGIAP.OnConsumeCallback").getBoolean("is_consume"));

		buy(m_keys.getPrivate(), Activity.RESULT_OK);
		// The item is owned now, but "coins_100" is not a JSON object, so the consume still fails.
		m_activity.startConsume(IabHelper.ITEM_TYPE_INAPP, "coins_100", sign(m_keys.getPrivate(), "coins_100"));
		assertFalse(last("AndroidGIAP.OnConsumeCallback").getBoolean("is_consume"));
	}

	private JSONObject setup() throws Exception {
		// getEncoded gives the X.509 form the helper's verification expects.
		m_activity.startSetup(Base64.getEncoder().encodeToString(m_keys.getPublic().getEncoded()), SKU_LIST, false);
		return last("AndroidGIAP.OnSetupCallback");
	}

	/** Starts a purchase and returns from the buy screen with the result and data signed by signer. */
	private JSONObject buy(PrivateKey signer, int resultCode) throws Exception {
		setup();
		m_activity.startPurchase("coins_100");
		Intent buyScreen = shadowOf(m_activity).getNextStartedActivityForResult().intent;
		Intent data = new Intent()
				.putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, PURCHASE_DATA)
				.putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, sign(signer, PURCHASE_DATA));
		// receiveResult delivers the result to the activity under the request code of the started
		// buy screen.
		shadowOf(m_activity).receiveResult(buyScreen, resultCode, data);
		return last("AndroidGIAP.OnPurchaseCallback");
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key keeps key generation quick in each test.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private static String sign(PrivateKey key, String data) throws Exception {
		// SHA1withRSA over UTF-8 bytes, the same algorithm and encoding the helper uses to verify.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signature.sign());
	}
}
