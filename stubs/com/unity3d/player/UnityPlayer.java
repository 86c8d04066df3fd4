// Stand-in for Unity's player, the engine that loads this plug-in: not rebuilt. It keeps the
// current activity and logs, under tag "Unity", each message sent to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Unity calls the named object's method; this stub only logs.
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
