/*
 * Tests the scheduled message path: AndroidUI.setNotMsg saves the JSON list and hands it to
 * AndroidService, whose looper checks post the messages that are due. Each test pins the local
 * time near noon, launches GIAPActivity and registers the service's binder for bindService. Time
 * moves only when a test runs the main looper, so runLoop decides which checks happen. Results are
 * read from posted notifications, the saved preferences, the service's due-time map read by
 * reflection and its "msgSize=" log.
 */
package hk.com.garbezo.androidui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import hk.com.garbezo.androidgiap.GIAPActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** AndroidUI.setNotMsg handing the list to AndroidService, and the service's loop posting it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidServiceTest {
	private Application m_app;
	private AndroidService m_service;
	private TimeZone m_timeZone;

	@Before
	public void launch() {
		// keeps the local time near noon: a message due in a few seconds must not fall on the next day
		m_timeZone = TimeZone.getDefault();
		// Offset = noon minus the UTC time of day, so local time is noon whatever the real time
		// is. For example, at 18:30 UTC, 43,200,000 − 66,600,000 = −23,400,000 ms (−6.5 h), and
		// local time is 12:00.
		TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L - System.currentTimeMillis() % 86400000L), "Noon"));
		m_app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(GIAPActivity.class).setup();
		// Android's part: the service exists and its binder answers bindService
		m_service = Robolectric.buildService(AndroidService.class).create().get();
		// Without this registration, setNotMsg's bindService would not connect to this service
		// instance.
		shadowOf(m_app).setComponentNameAndServiceForBindService(new ComponentName(m_app, AndroidService.class), m_service.onBind(null));
	}

	@After
	public void restoreTimeZone() {
		// Restores the default zone, which is global to the JVM and would otherwise leak into
		// later tests.
		TimeZone.setDefault(m_timeZone);
	}

	@Test
	public void setNotMsgSavesListAndPostsDueMessage() throws Exception {
		String json = msgDueIn(3, 1);
		AndroidUI.setNotMsg(json);
		// Runs the posted hand-off so the list is saved before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The list is saved as it reserializes, so the comparison reserializes the input too
		// rather than matching the raw string.
		assertEquals(new JSONArray(json).toString(), m_app.getSharedPreferences("AndroidService", Context.MODE_PRIVATE).getString("not_msg", null));

		// The first check, one second after creation, posts the message due in three seconds.
		runLoop(1);
		List<Notification> notifications = notifications();
		assertEquals(1, notifications.size());
		assertEquals("Feeding time", shadowOf(notifications.get(0)).getContentTitle().toString());
		assertEquals("Your pet is hungry", shadowOf(notifications.get(0)).getContentText().toString());
	}

	@Test
	public void messageRepeatedOnceIsGoneAfterShowing() throws Exception {
		AndroidUI.setNotMsg(msgDueIn(3, 1));
		runLoop(1);
		assertEquals(1, notifications().size());

		// The next check, five seconds later, finds the repeat-1 message gone.
		runLoop(5);
		assertEquals("0", lastMsgSize());
	}

	@Test
	public void messageRepeatedForeverStaysDueNextDay() throws Exception {
		AndroidUI.setNotMsg(msgDueIn(3, -1));
		shadowOf(Looper.getMainLooper()).idle();
		// Captures the single due time before any check runs.
		long dueTime = dueTimes().iterator().next();
		runLoop(1);
		assertEquals(1, notifications().size());

		runLoop(5);
		assertEquals("1", lastMsgSize());
		// A message that repeats forever is rescheduled exactly one day later: 24 × 3600 × 1000 =
		// 86,400,000 ms.
		assertEquals(Collections.singleton(dueTime + 24 * 3600 * 1000L), dueTimes());
	}

	@Test
	public void messagePastTodayIsDueNextDay() throws Exception {
		// A time one hour before now has passed today, so it falls due tomorrow, about 23 h ahead;
		// the bounds allow for the clock moving while the test runs.
		AndroidUI.setNotMsg(msgDueIn(-3600, 1));
		shadowOf(Looper.getMainLooper()).idle();

		long dueIn = dueTimes().iterator().next() - System.currentTimeMillis();
		assertTrue(String.valueOf(dueIn), dueIn > 22 * 3600 * 1000L && dueIn < 24 * 3600 * 1000L);
	}

	@Test
	public void messageDueWithNoUnityActivityOpensLaunchActivity() throws Exception {
		AndroidUI.setNotMsg(msgDueIn(3, 1));
		shadowOf(Looper.getMainLooper()).idle();
		// the game has gone, and the service runs on
		UnityPlayer.currentActivity = null;
		runLoop(1);

		List<Notification> notifications = notifications();
		assertEquals(1, notifications.size());
		// The intent saved in the notification's PendingIntent names the activity it opens.
		Intent intent = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
		assertEquals(GIAPActivity.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void messageNotDueWithinTenSecondsDoesNotShow() throws Exception {
		AndroidUI.setNotMsg(msgDueIn(60, 1));
		// The first check runs at one second, still well before the message is due 60 seconds out.
		runLoop(1);

		assertEquals(0, notifications().size());
		// One message is still waiting after that check.
		assertEquals("1", lastMsgSize());
	}

	@Test
	public void malformedJsonKeepsPreviousList() throws Exception {
		String json = msgDueIn(60, 1);
		AndroidUI.setNotMsg(json);
		shadowOf(Looper.getMainLooper()).idle();
		// Clears the starts so far, so the next assertion sees only the start made by the
		// malformed call.
		shadowOf(m_app).clearStartedServices();

		AndroidUI.setNotMsg("[{\"hour\":");
		shadowOf(Looper.getMainLooper()).idle();

		// The service is still started, even though the list failed to parse.
		assertNotNull(shadowOf(m_app).getNextStartedService());
		// The saved list is the earlier valid one.
		assertEquals(new JSONArray(json).toString(), m_app.getSharedPreferences("AndroidService", Context.MODE_PRIVATE).getString("not_msg", null));
	}

	/**
	 * Builds a one-message list due the given seconds from now in local time. Near noon, the
	 * offsets used here stay on the same day.
	 */
	private static String msgDueIn(int seconds, int repeat) {
		Calendar due = Calendar.getInstance();
		due.add(Calendar.SECOND, seconds);
		return "[{\"hour\":" + due.get(Calendar.HOUR_OF_DAY) + ",\"min\":" + due.get(Calendar.MINUTE) + ",\"sec\":" + due.get(Calendar.SECOND)
				+ ",\"title\":\"Feeding time\",\"msg\":\"Your pet is hungry\",\"repeat\":" + repeat + "}]";
	}

	/** Runs the main looper, where the service checks its messages 1 second after it is created and every 5 seconds after. */
	private static void runLoop(int seconds) {
		// idleFor advances the looper's clock and runs every task that falls due on the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The times at which the service holds its messages due. */
	@SuppressWarnings("unchecked")
	private Set<Long> dueTimes() throws Exception {
		// Reads the private field by name, so renaming it in AndroidService breaks this helper.
		Field mapMsg = AndroidService.class.getDeclaredField("m_mapMsg");
		mapMsg.setAccessible(true);
		return ((Map<Long, ?>) mapMsg.get(m_service)).keySet();
	}

	/** The number of messages that the service's last check found waiting, which it logs. */
	private static String lastMsgSize() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("msgSize=");
		// The log body is the count as text, so tests compare strings such as "0".
		return logs.get(logs.size() - 1).msg;
	}
}
