/*
 * Stand-in for the Unity engine's UnityPlayer: no engine runs here. A message to the game is
 * written to the log under the tag "Unity" as "gameObject.method message".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + " " + message);
	}
}
