/*
 * The Unity host activity: onCreate publishes the instance and the sender id read from resources
 * as statics, so both stay null until the activity has been created. onActivityResult offers each
 * result first to the single registered callback. A true return claims the result; false, or no
 * callback at all, passes it to the base activity.
 */
package com.bellatix.UNORPG;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/** The game's activity: keeps the GCM sender id and hands activity results to the plug-in's callback. */
public class MainActivity extends UnityPlayerActivity {
	public static MainActivity inst;
	public static String projectid;
	/**
	 * Only one callback is held, so registering again replaces the earlier one.
	 */
	private static cbEvent mOnActivityResult;

	public interface cbEvent {
		boolean cbEvent(int requestCode, int resultCode, Intent data);
	}

	public static void registerOnActivityResultCBFunc(cbEvent callback) {
		mOnActivityResult = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inst = this;
		projectid = getString(R.string.projectid);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mOnActivityResult == null || !mOnActivityResult.cbEvent(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
}
