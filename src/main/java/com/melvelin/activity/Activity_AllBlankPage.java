/*
 * Shows a blank full-screen layout that can appear over the lock screen and wake the display, and
 * closes itself when a broadcast with action RECEIVER_VOICE_COUNT_END or
 * PUSH_TITLE_CURRENT_SECKILL arrives. onResume sets a running flag in shared preferences and
 * registers the receiver through initComponents, and onPause clears the flag and unregisters it,
 * so those broadcasts are heard only while the screen is in front. The receiver callback does not
 * finish the activity itself but sends a message to a handler, which then finishes it.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.melvelin.callcar.R;
import com.melvelin.receiver.CallBackReceiverXMPP;
import com.melvelin.receiver.ReceiverXMPP;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Utils_SharedPreferences;

public class Activity_AllBlankPage extends Activity {

	private final String TAG = "Activity_AllBlankPage";

	private Activity_AllBlankPage activity = this;
	private ReceiverXMPP receiverXMPP;
	
	/**
	 * Any message finishes the activity, whatever its what value; the receiver callback only ever
	 * sends 1.
	 */
	private Handler handler  = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
				activity.finish();
		}
	};

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Activity_AllBlankPage.this.setContentView(R.layout.activity_allblankpage);
		
		
		MyLogger.log(TAG, "onCreate");

		// These flags let the window show over the lock screen, dismiss a keyguard that has no
		// security, turn the screen on, and keep it on while visible.
		Activity_AllBlankPage.this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	}


	@Override
	public void onResume() {
		MyLogger.log(TAG,"onResume");
		super.onResume();
		// The flag is "1" while resumed and goes back to "0" in onPause, and
		// SP_last_running_activity records this screen as the last one in front.
		Utils_SharedPreferences.putItem(activity, "SP_is_running_alarm", "1");
		Utils_SharedPreferences.putItem(activity,
				"SP_last_running_activity", "Activity_AllBlankPage");
		initComponents();
	}

	@Override
	public void onPause() {
		MyLogger.log(TAG,"onPause");
		super.onPause();
		Utils_SharedPreferences.putItem(activity, "SP_is_running_alarm", "0");
		// Setting the field to null after unregistering stops onDestroy and initComponents from
		// unregistering it again, which would throw IllegalArgumentException.
		if (receiverXMPP != null) {
			activity.unregisterReceiver(receiverXMPP);
			receiverXMPP = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MyLogger.log(TAG,"onNewIntent Activity_Alarm");
	}

	@Override
	protected void onDestroy() {
		MyLogger.log(TAG,"onDestroy");
		super.onDestroy();
		if (receiverXMPP != null)
			activity.unregisterReceiver(receiverXMPP);
	}

	protected void initComponents() {
		// Any receiver left from an earlier resume is dropped before a new one is made, so at most
		// one is registered at a time.
		if (receiverXMPP != null) {
			activity.unregisterReceiver(receiverXMPP);
			receiverXMPP = null;
		}
		receiverXMPP = new ReceiverXMPP(new CallBackReceiverXMPP() {
			@Override
			public void onSuccess(Intent intent) {
				String action = intent.getAction();
				if ("RECEIVER_VOICE_COUNT_END".equals(action)) {
					handler.sendEmptyMessage(1);
				}
				if ("PUSH_TITLE_CURRENT_SECKILL".equals(action)) {
					handler.sendEmptyMessage(1);
				}
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("RECEIVER_VOICE_COUNT_END");
		filter.addAction("PUSH_TITLE_CURRENT_SECKILL");
		// Below API 33 (TIRAMISU), senders must also hold the package name plus
		// .DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION. From 33 on, no permission is passed and the
		// RECEIVER_NOT_EXPORTED flag alone keeps other apps' broadcasts out.
		activity.registerReceiver(receiverXMPP, filter, android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU ? activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION" : null, null, android.content.Context.RECEIVER_NOT_EXPORTED);
	}
}
