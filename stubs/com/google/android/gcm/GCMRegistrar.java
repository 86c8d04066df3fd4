// Stand-in for the GCM client library and its server: the registration id is kept in the app's
// preferences, and register() issues one later on the main looper, as the server would.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class GCMRegistrar {
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("GCM needs API level 8");
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static void register(Context context, String... senderIds) {
		// The library asks the GCM service, whose reply arrives through the intent service; this
		// stub writes the id itself.
		new Handler(Looper.getMainLooper()).post(() ->
				prefs(context).edit().putString("regId", senderIds[0] + ":" + UUID.randomUUID()).commit());
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
