/*
 * Robolectric tests that drive the plug-in the way the game would: alarms through AlarmReceiver's
 * statics, pushes through the stubbed registrar and intent service, and billing through iabWrapper
 * against a PlayStore installed as the bound service. The test reads what the game receives back
 * from the log that the UnityPlayer stub writes under tag "Unity", so assertions compare exact
 * message strings in order. Each test starts from a freshly built MainActivity, and idle flushes
 * work posted to the main looper.
 */
package com.bellatix.UNORPG;

import static com.android.vending.billing.IInAppBillingService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.util.Base64;

import com.android.vending.billing.PlayStore;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.security.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	/**
	 * The exact message expected when a buy ends without a purchase.
	 */
	static final String NOT_BOUGHT = "{\"code\":2,\"ret\":false,\"desc\":\"\",\"sign\":\"\"}";
	MainActivity act;
	ShadowAlarmManager alarms;

	@Before
	public void launch() {
		// setup() runs onCreate, so MainActivity's statics are set before any plug-in call.
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		alarms = shadowOf(act.getSystemService(AlarmManager.class));
	}

	static void idle() {
		// Runs tasks posted to the main looper, such as the registrar stub's delayed registration.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What reached the game object "game" through method, in order. */
	static List<String> sent(String method) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.startsWith("game." + method + ": ")) messages.add(item.msg.substring(method.length() + 7));
		return messages;
	}

	List<Notification> notifications() {
		return shadowOf(act.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	@Test
	public void alarmIsScheduledReplacedAndPostsANotificationThatOpensTheGame() {
		long now = System.currentTimeMillis();
		AlarmReceiver.startAlarm("n1", "t1", "l1", 3600);
		// The second start replaces the first, so exactly one alarm remains, due in 60 s.
		AlarmReceiver.startAlarm("name", "title", "label", 60);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The expected trigger is now plus 60 000 ms, with 2 s of slack for the time between
		// reading now and the call.
		assertEquals(now + 60000, alarm.getTriggerAtMs(), 2000);
		alarms.fireAlarm(alarm);
		idle();
		Notification note = notifications().get(0);
		// Title and label become the notification's title and text, and name becomes its ticker.
		assertEquals("title label name", note.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
				+ note.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + note.tickerText);
		assertEquals(R.drawable.app_icon, note.getSmallIcon().getResId());
		assertEquals(MainActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void cancelAlarmLeavesNoAlarm() {
		AlarmReceiver.startAlarm("name", "title", "label", 10);
		AlarmReceiver.CancelAlarm();
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void setGCMSendsEmptyIdFirstAndTheRegisteredIdLater() {
		// No id is stored yet, so the first call sends an empty id. Idling then runs the stub's
		// posted registration, so the second call sends the stored id.
		AlarmReceiver.setGCM("game");
		idle();
		AlarmReceiver.setGCM("game");
		String id = GCMRegistrar.getRegistrationId(act);
		assertFalse(id.isEmpty());
		assertEquals(Arrays.asList("", id), sent("GetGCMID"));
	}

	@Test
	public void pushPostsANotificationOnlyWhileGCMflagIsOn() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "t");
		AlarmReceiver.setGCMflag(true);
		// The same push is sent with the flag on and then off; exactly one notification shows that
		// the second push was dropped.
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		AlarmReceiver.setGCMflag(false);
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		assertEquals(1, notifications().size());
	}

	/** Makes store the device's billing service. */
	static void install(PlayStore store) {
		// Binding the Play Store's billing intent now connects to store, whose local interface
		// IabHelper takes.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "PlayStore"), store);
	}

	static iabWrapper setUpBilling(PlayStore store, String key) {
		// With null nothing is installed, the bind fails, and setup reports failure.
		if (store != null) install(store);
		// Constructing the wrapper starts billing setup, and idle then delivers the connection.
		iabWrapper wrapper = new iabWrapper(key, "game");
		idle();
		return wrapper;
	}

	@Test
	public void setupNeedsAStoreAndTheUnpaidStoreGivesDetailsButNoPurchase() throws Exception {
		iabWrapper noStore = setUpBilling(null, "");
		noStore.purchase("gem", "1", "");
		noStore.queryItemDetail("gem");
		iabWrapper unpaid = setUpBilling(new PlayStore(Collections.singletonMap("gem", "$0.99")), "");
		unpaid.queryItemDetail("gem");
		unpaid.purchase("gem", "1001", "payload");
		// noStore's purchase and detail query send nothing: the four messages are noStore's failed
		// setup, unpaid's setup, the details and the cancelled buy.
		List<String> messages = sent("msgReceiver");
		assertTrue(messages.get(0).startsWith("{\"code\":1,\"ret\":false"));
		assertTrue(messages.get(1).startsWith("{\"code\":1,\"ret\":true"));
		// desc holds an object keyed by index, and "0" is the first SKU's details.
		JSONObject detail = new JSONObject(messages.get(2)).getJSONObject("desc").getJSONObject("0");
		assertEquals("gem $0.99", detail.getString("SKU") + " " + detail.getString("Price"));
		assertEquals(NOT_BOUGHT, messages.get(3));
		assertEquals(4, messages.size());
	}

	@Test
	public void paidPurchasesAreVerifiedReportedAndConsumed() throws Exception {
		// A fresh key pair signs the purchase JSON. Its public half, Base64 encoded, becomes the
		// key the helper verifies with.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		String json = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}";
		signer.update(json.getBytes());
		String sign = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		// a store that sells, for the tests alone: it owns the signed purchase and consumes its token
		iabWrapper wrapper = setUpBilling(new PlayStore(new HashMap<String, String>()) {
			{
				// The signed purchase is owned from the start, so the expected list opens with a
				// code 3 message for it, ahead of the setup message dropped at index 1.
				owned.add(json);
				signatures.add(sign);
			}

			public Bundle getBuyIntent(String sku, String developerPayload) {
				Bundle bundle = response(OK);
				// Answering OK with a real PendingIntent lets the flow launch, and the shadow
				// activity records its request code.
				bundle.putParcelable(BUY_INTENT, PendingIntent.getActivity(act, 0, new Intent(), 0));
				return bundle;
			}

			public int consumePurchase(String purchaseToken) {
				// Only t1, the signed purchase's token, is consumed; any other token gets
				// ITEM_NOT_OWNED.
				return purchaseToken.equals("t1") ? OK : ITEM_NOT_OWNED;
			}
		}, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		wrapper.purchase("gem", "1001", "payload");
		assertEquals(1001, shadowOf(act).getLastIntentSenderRequest().requestCode);
		// Plays the store's screen returning the signed purchase through the activity's
		// onActivityResult.
		act.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra(PURCHASE_DATA, json).putExtra(SIGNATURE, sign));
		// consume takes the JSON with single quotes, the form in which the game receives it in
		// desc.
		wrapper.consume("inapp", json.replace('"', '\''), sign);
		wrapper.purchase("gem", "1002", "payload");
		// The token is changed to t2 but the old signature is kept, so verify fails and the game
		// gets NOT_BOUGHT.
		act.onActivityResult(1002, Activity.RESULT_OK, new Intent().putExtra(PURCHASE_DATA, json.replace("t1", "t2")).putExtra(SIGNATURE, sign));
		String bought = "\"ret\":true,\"desc\":\"" + json.replace('"', '\'') + "\",\"sign\":\"" + sign + "\"}";
		List<String> messages = sent("msgReceiver");
		messages.remove(1); // setup
		assertEquals(Arrays.asList("{\"code\":3," + bought, "{\"code\":2," + bought, "{\"code\":3," + bought, NOT_BOUGHT), messages);
	}
}
