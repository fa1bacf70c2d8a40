/*
 * Drives one GIAPActivity through a fixed script of plug-in calls: device info, a URI, the
 * progress dialog, a toast, two alert dialogs, the message service, the interstitial ad, a
 * cancelled purchase and a consume, then the activity's shutdown. After each step, show prints the
 * log lines written since its last call and then the step's own "shows:" line. Lines a step logs
 * without a show of its own come out at the next call. Dialog answers go through click, which runs
 * the main looper before the script goes on.
 */
package hk.com.garbezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import hk.com.garbezo.androidad.AndroidAd;
import hk.com.garbezo.androidgiap.GIAPActivity;
import hk.com.garbezo.androidui.AndroidService;
import hk.com.garbezo.androidui.AndroidUI;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the Unity host's part. It launches GIAPActivity as Android launches the main
 * activity, makes the game's calls for every job with sample values, and prints each
 * UnitySendMessage line (tag "Unity") with what shows on screen. Run it with
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * Compared by exact tag, so a log line prints only when its tag equals one of these;
	 * "msgSize=" is the whole tag under which the service logs its waiting count.
	 */
	private static final List<String> TAGS = Arrays.asList("Unity", "EasyTracker", "InterstitialAd", "IabHelper", "msgSize=");
	/**
	 * Index into ShadowLog's list, kept across show calls so no line prints twice.
	 */
	private int m_printed = 0;

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		// A MAIN/LAUNCHER intent aimed at GIAPActivity, so the activity receives what Android
		// gives the main activity at launch.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, GIAPActivity.class);
		// setup() takes the activity through create, start and resume before any plug-in call is
		// made.
		ActivityController<GIAPActivity> controller = Robolectric.buildActivity(GIAPActivity.class, launch).setup();
		GIAPActivity activity = controller.get();

		AndroidUI.getDeviceInfo("OnDeviceInfo");
		// Nothing shows on screen here; only the reply's log line is printed.
		show(null);

		AndroidUI.openURI("https://example.com/");
		show("opened " + shadowOf(activity).getNextStartedActivity());

		AndroidUI.showProgressDialog("Loading", "Please wait");
		// The cast assumes the dialog shown last is the progress dialog just opened.
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
		show("progress dialog '" + shadowOf(progress).getTitle() + "' showing: " + progress.isShowing());
		AndroidUI.dismissProgressDialog();
		show("progress dialog showing: " + progress.isShowing());

		AndroidUI.showToast("Saved", Toast.LENGTH_SHORT);
		show("toast '" + ShadowToast.getTextOfLatestToast() + "' duration " + ShadowToast.getLatestToast().getDuration());

		AndroidUI.showAlertDialog("Quit", "Leave the game?", "No", "Yes", "OnAlert");
		show("alert '" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + "', pressing No");
		// The Unity line for the pressed button prints with the next show call.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

		AndroidUI.showAlertDialog("Name", "Your name?", "Cancel", "OK", InputType.TYPE_CLASS_TEXT, "OnAlertInput");
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText("Player1");
		show("alert '" + shadowOf(input).getTitle() + "', typing Player1 and pressing OK");
		click(input, DialogInterface.BUTTON_POSITIVE);

		// Android's part: the service exists and its binder answers bindService
		AndroidService service = Robolectric.buildService(AndroidService.class).create().get();
		// Without this registration, the bindService call made by setNotMsg would not reach this
		// service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidService.class), service.onBind(null));
		// The message is set three seconds ahead in local hour, minute and second, with repeat 1.
		Calendar due = Calendar.getInstance();
		due.add(Calendar.SECOND, 3);
		AndroidUI.setNotMsg("[{\"hour\":" + due.get(Calendar.HOUR_OF_DAY) + ",\"min\":" + due.get(Calendar.MINUTE) + ",\"sec\":" + due.get(Calendar.SECOND)
				+ ",\"title\":\"Feeding time\",\"msg\":\"Your pet is hungry\",\"repeat\":1}]");
		// Advances the main looper's clock by one second, which runs the service's first check;
		// AndroidServiceTest expects a message three seconds away to be posted then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		NotificationManager notMgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notMgr).getAllNotifications())
			show("notification '" + shadowOf(notification).getContentTitle() + "': " + shadowOf(notification).getContentText());

		AndroidAd.setupInterstitialAd("ca-app-pub-sample/interstitial", "OnAdSetup");
		AndroidAd.loadInterstitialAd("OnAdLoad");
		AndroidAd.displayInterstitialAd("OnAdShow");
		show(null);

		// no paid purchase here: the player backs out of the buy screen
		activity.startSetup("<base64 public key from the Play console>", "[\"coins_100\"]", true);
		activity.startPurchase("coins_100");
		// The buy screen the billing helper started for a result.
		Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
		show("buy screen " + buy + ", backing out");
		// RESULT_CANCELED with no data: the helper reports a failed purchase.
		shadowOf(activity).receiveResult(buy, android.app.Activity.RESULT_CANCELED, null);
		// Nothing was bought, so, as in GIAPActivityTest, consuming an item not owned reports
		// is_consume false.
		activity.startConsume("inapp", "{\"productId\":\"coins_100\"}", "");

		// Stopping the activity logs the EasyTracker stop hit, which the final show prints with
		// any lines left.
		controller.pause().stop().destroy();
		show(null);
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Lets the runnable that the click posted run, so its Unity message is logged before the
		// caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Prints the new log lines of the game's, the stand-ins' and the service's tags, then what shows. */
	private void show(String what) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		// Starts at m_printed, so only lines logged since the previous call are visited; the
		// counter moves past skipped tags too.
		for (; m_printed < logs.size(); m_printed++) {
			ShadowLog.LogItem item = logs.get(m_printed);
			if (TAGS.contains(item.tag))
				System.out.println(item.tag + ": " + item.msg);
		}
		if (what != null)
			System.out.println("shows: " + what);
	}
}
