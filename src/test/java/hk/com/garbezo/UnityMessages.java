package hk.com.garbezo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/**
 * Reads back what the plug-in sent to the game: the Unity stand-in logs each UnitySendMessage as
 * "gameObject.method message" under the tag "Unity".
 */
public final class UnityMessages {
	/** The JSON payload of the last message to gameObject.method, or null when none was sent. */
	public static JSONObject last(String target) throws JSONException {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		// Searches from the newest line back, so a repeated target gives its latest payload.
		for (int i = logs.size() - 1; i >= 0; i--) {
			String msg = logs.get(i).msg;
			// The space keeps "X.On" from matching "X.OnLoad".
			if (msg.startsWith(target + " "))
				return new JSONObject(msg.substring(target.length() + 1));
		}
		return null;
	}
}
