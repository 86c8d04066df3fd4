/*
 * Schedules local notifications and hands the game a GCM registration ID. startAlarm sets a
 * wake-up alarm whose broadcast comes back to this receiver carrying name, title and label extras.
 * onReceive then turns those extras into a notification that opens MainActivity. Alarms are
 * matched by component and request code 0, and AlarmManager replaces an alarm whose intent
 * matches, so only one alarm is pending at a time; CancelAlarm clears it.
 */
package com.bellatix.UNORPG;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	
	/**
	 * The delay is added to the current time in seconds, so timeSec 3600 fires one hour from now;
	 * it needs UnityPlayer.currentActivity to be set.
	 */
	public static void startAlarm(String name, String title, String label, int timeSec){
		Activity act = UnityPlayer.currentActivity;
		Log.i("Unity", "startAlarm");
		Calendar calendar = Calendar.getInstance();
	    calendar.add(Calendar.SECOND, timeSec);
	    long alarmTime = calendar.getTimeInMillis(); 
	    AlarmManager am =(AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(act, AlarmReceiver.class);
        intent.putExtra("name", name);
        intent.putExtra("title", title);
        intent.putExtra("label", label);
        Bundle bundle=intent.getExtras();
        
        Log.i("Unity", (String)bundle.get("name") + bundle.get("title") + ", " + bundle.get("label"));

	    // FLAG_UPDATE_CURRENT puts the newest extras on the shared pending intent, and RTC_WAKEUP
	    // fires even while the device sleeps.
	    am.set(AlarmManager.RTC_WAKEUP, alarmTime, PendingIntent.getBroadcast(act, 0, intent, 
	    		PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
    	Log.d("Unity",  "Alarm Recieved!");
    	NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	Bundle data = intent.getExtras();
    	Class<?> activityClass = null;
        try {
              // If MainActivity cannot be loaded there is nothing for the notification to open, so
              // no notification is shown.
              activityClass = context.getClassLoader().loadClass("com.bellatix.UNORPG.MainActivity");
        } catch (ClassNotFoundException e1) {
              e1.printStackTrace();
              return;
        }
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        int iconId = 0;
        try {
               ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
               // The notification reuses the application's own icon; if the package lookup fails,
               // nothing is shown.
               iconId = ai.icon;
        } catch (PackageManager.NameNotFoundException e) {
              e.printStackTrace();
              return;
        }

    	
		// The result is 1 to 10000, since Math.random() is below 1. It serves as both the
		// notification ID and the request code, so separate alarms usually get their own
		// notification and tap intent.
		int notificationId = (int)( Math.random() * 10000 + 1);
        Intent popup = new Intent(context, activityClass);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, popup , 0);
        Notification.Builder nb = new Notification.Builder(context);
        nb.setContentTitle((String)data.get("title"));
        nb.setContentText((String)data.get("label"));
        nb.setSmallIcon(iconId);
        nb.setAutoCancel(true);
        nb.setContentIntent(contentIntent);
        nb.setWhen(System.currentTimeMillis());
        nb.setTicker((String)data.get("name"));
        
        Notification note = nb.build();
        Log.i("Unity", "notify("+notificationId+") with " + data.get("title") + ", " + data.get("label"));
        mNM.notify(notificationId, note);
	}
	
	/**
	 * Extras are ignored when pending intents are matched, so this bare intent matches the one
	 * startAlarm scheduled.
	 */
	public static void CancelAlarm(){
		Activity act = UnityPlayer.currentActivity;
		AlarmManager am =(AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(act, AlarmReceiver.class);
        try {
        	am.cancel(PendingIntent.getBroadcast(act, 0, intent, 0));
        } catch (Exception e) { 
            Log.i("Unity", "cancel wrong");
        }		
	}
	
	/**
	 * An empty registration ID means the device is not registered yet, so registration is
	 * requested and the ID is read again. Whatever value results, possibly still empty, goes to
	 * the GetGCMID method of the named Unity object.
	 */
	public static void setGCM(String strEventHandler){
		GCMRegistrar.checkDevice(MainActivity.inst);
		if(GCMRegistrar.isRegistered(MainActivity.inst)){
			Log.d("Unity", GCMRegistrar.getRegistrationId(MainActivity.inst));
		}
		String deviceId = GCMRegistrar.getRegistrationId(MainActivity.inst);
		Log.d("Unity", deviceId);
		if (deviceId.equals("")){
			GCMRegistrar.register(MainActivity.inst, MainActivity.projectid);
			try {
				deviceId = GCMRegistrar.getRegistrationId(MainActivity.inst);
			}catch (Exception e) {  
				Log.d("Unity", e.toString());
			}
		}
        UnityPlayer.UnitySendMessage(strEventHandler, "GetGCMID", deviceId);
	}
	public static void setGCMflag(boolean input){
		// This only sets the static field on GCMIntentService; its effect lies in that class.
		GCMIntentService.GCMflag = input;
	}
}
