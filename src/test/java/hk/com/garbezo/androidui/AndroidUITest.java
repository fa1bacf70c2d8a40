/*
 * Tests AndroidUI's static calls with GIAPActivity running, checking what Robolectric records for
 * dialogs, toasts and started activities. Answers meant for the game are read back as the JSON
 * sent to the AndroidUI object under the method name each call was given. Dialog buttons are
 * pressed through click, which runs the main looper so the answer is sent before it is read.
 */
package hk.com.garbezo.androidui;

import static hk.com.garbezo.UnityMessages.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import hk.com.garbezo.androidgiap.GIAPActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidUITest {
	private GIAPActivity m_activity;

	@Before
	public void launch() {
		// Dialogs, toasts and started activities all need a running activity, so every test
		// launches one first.
		m_activity = Robolectric.buildActivity(GIAPActivity.class).setup().get();
	}

	@Test
	public void deviceInfoNamesApiLevelAndDevice() throws Exception {
		AndroidUI.getDeviceInfo("OnInfo");

		String info = last("AndroidUI.OnInfo").getString("info");
		// Checked with contains, since the info text holds more than these two parts.
		assertTrue(info, info.contains("OS API Level: " + Build.VERSION.SDK_INT));
		assertTrue(info, info.contains("Device: " + Build.DEVICE));
	}

	@Test
	public void openUriStartsViewActivity() {
		AndroidUI.openURI("https://example.com/help");

		// The VIEW intent is recorded as started from this activity.
		Intent intent = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.com/help"), intent.getData());
	}

	@Test
	public void progressDialogShowsThenDismisses() {
		AndroidUI.showProgressDialog("Loading", "Please wait");
		Dialog first = ShadowDialog.getLatestDialog();
		AndroidUI.showProgressDialog("Loading", "Please wait");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The title shadow returns a CharSequence, so it is turned into a String to compare.
		assertEquals("Loading", shadowOf((AlertDialog) dialog).getTitle().toString());
		assertTrue(dialog.isShowing());

		// shown twice: one dismiss leaves nothing showing
		AndroidUI.dismissProgressDialog();
		assertFalse(first.isShowing());
		assertFalse(dialog.isShowing());
		// nothing shows now: dismissing again does nothing
		AndroidUI.dismissProgressDialog();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void toastShowsTextAndDuration() {
		AndroidUI.showToast("Saved", Toast.LENGTH_LONG);

		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void alertDialogWithButtonsSendsWhichAndNoInput() throws Exception {
		AndroidUI.showAlertDialog("Quit", "Leave the game?", "No", "Yes", "OnQuit");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

		JSONObject result = last("AndroidUI.OnQuit");
		assertEquals(DialogInterface.BUTTON_NEGATIVE, result.getInt("which"));
		// With no input type given, the answer carries no "input" key at all.
		assertFalse(result.has("input"));
	}

	@Test
	public void alertDialogWithInputSendsTypedText() throws Exception {
		AndroidUI.showAlertDialog("Name", "Your name?", "Cancel", "OK", InputType.TYPE_CLASS_TEXT, "OnName");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Player1");
		click(dialog, DialogInterface.BUTTON_POSITIVE);

		JSONObject result = last("AndroidUI.OnName");
		assertEquals(DialogInterface.BUTTON_POSITIVE, result.getInt("which"));
		assertEquals("Player1", result.getString("input"));
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Runs the runnable the click posted, so the game's message is logged before last() reads
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
