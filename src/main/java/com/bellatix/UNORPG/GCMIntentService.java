/*
 * Hands each GCM push to a new AlarmReceiver's onReceive, so a push and an alarm share one
 * notification path, but only while the static GCMflag is true.
 */
package com.bellatix.UNORPG;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives GCM pushes. While GCMflag is on, each push (extras name, title, label) is shown as an
 * alarm's notification is.
 */
public class GCMIntentService extends GCMBaseIntentService {
	public static boolean GCMflag = true;

	@Override
	protected void onMessage(Context context, Intent intent) {
		// When the flag is off, the push is dropped and nothing reports it.
		if (GCMflag) new AlarmReceiver().onReceive(context, intent);
	}
}
