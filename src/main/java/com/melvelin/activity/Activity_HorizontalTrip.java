/*
 * Shows a full-screen trip screen whose back control finishes the activity. While it is in the
 * foreground it keeps shared-preference flags up to date: onResume sets SP_is_running_trip and
 * SP_is_running_app to "1" and records this screen as the last running one. onPause sets both
 * flags back to "0", so other code reading them sees whether this screen is active.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.utils.Utils_SharedPreferences;

public class Activity_HorizontalTrip extends BaseActivity{
	private static final String tag = "Activity_HorizontalTrip";
	private LinearLayout ll_back,ll_search;
	private FloatingActionButton bt_control;
    private TextView tv_accuracy,tv_speed,tv_time;
	private Activity activity=Activity_HorizontalTrip.this;
	/**
	 * The map center coordinates are read once, when the activity object is constructed, and
	 * default to "" if never stored.
	 */
	private String MAP_CENTER_LATITUDE=Utils_SharedPreferences.getPreferences().getString("MAP_CENTER_LATITUDE","");
	private String MAP_CENTER_LONGITUDE=Utils_SharedPreferences.getPreferences().getString("MAP_CENTER_LONGITUDE","");
    private boolean is_playing=false;
    private int play_index=0;
	private String target_user_id="";
	private String target_user_carlicense="";

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
        // Hides the status bar and lets the layout draw behind the system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		setContentView(View.inflate(activity, R.layout.activity_horizontal_trip, null));
		ll_back=(LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils_SharedPreferences.putItem(activity,"SP_is_running_trip","1");
		Utils_SharedPreferences.putItem(activity,"SP_is_running_app","1");
		Utils_SharedPreferences.putItem(activity,"SP_last_running_activity","Activity_HorizontalTrip");
	}

	@Override
	protected void onPause() {
		super.onPause();
        Utils_SharedPreferences.putItem(activity,"SP_is_running_trip","0");
        Utils_SharedPreferences.putItem(activity,"SP_is_running_app","0");
	}
}
