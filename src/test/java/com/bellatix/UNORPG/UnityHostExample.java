/*
 * A runnable walk-through rather than a check, with no assertions. It builds the activity and
 * installs a store that sells one SKU. It then calls alarms, GCM and billing in the order a game
 * would. It prints the remaining alarm count and the notifications. With the log streamed to
 * standard output, it also shows every message the game would receive.
 */
package com.bellatix.UNORPG;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;

import com.android.vending.billing.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.Collections;

/** The start: the device's part, then the plug-in called as the game calls it; the log shows what the game gets. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() {
		Activity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		PluginTest.install(new PlayStore(Collections.singletonMap("gold_100", "$0.99")));
		ShadowAlarmManager alarms = shadowOf(act.getSystemService(AlarmManager.class));
		ShadowLog.stream = System.out;

		AlarmReceiver.startAlarm("chest", "Daily chest", "Your chest is ready", 3600);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		PluginTest.idle();
		AlarmReceiver.startAlarm("energy", "Energy full", "Come back", 600);
		// Cancelling right after starting should leave 0 alarms, and that count is printed.
		AlarmReceiver.CancelAlarm();
		System.out.println("alarms left after CancelAlarm: " + alarms.getScheduledAlarms().size());

		AlarmReceiver.setGCM("GameManager");
		PluginTest.idle();
		// After idling, the second call sends the registered id instead of an empty one.
		AlarmReceiver.setGCM("GameManager");
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Boss event").putExtra("label", "The dragon woke");
		// The same push goes through with the flag on and then off, so one notification is
		// expected in the printout.
		for (boolean on : new boolean[] {true, false}) {
			AlarmReceiver.setGCMflag(on);
			Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		}
		for (Notification note : shadowOf(act.getSystemService(NotificationManager.class)).getAllNotifications())
			System.out.println("notification: " + note.extras.get(Notification.EXTRA_TITLE) + ", " + note.extras.get(Notification.EXTRA_TEXT));

		iabWrapper shop = new iabWrapper("the game's base64 public key", "Shop");
		PluginTest.idle();
		shop.queryItemDetail("gold_100");
		shop.purchase("gold_100", "1001", "chest");
		shop.consume("inapp", "not a purchase", "");
		shop.dispose();
	}
}
