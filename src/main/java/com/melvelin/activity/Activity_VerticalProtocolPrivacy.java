/*
 * Full-screen page that shows the activity_vertical_protocol_privacy_app layout with a back
 * control that finishes it; onResume stores running flag "1" and this screen's name in shared
 * preferences, and onPause resets the flag to "0".
 */
package com.melvelin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.melvelin.callcar.R;
import com.melvelin.utils.Utils_SharedPreferences;

public class Activity_VerticalProtocolPrivacy extends AppCompatActivity {

    /**
     * Outer-instance reference used by the anonymous click listener and the preference writes.
     */
    private Activity activity = this;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /* 设置全屏 */
        final int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Lets the content draw under the status bar.
        this.getWindow().getDecorView().setSystemUiVisibility(flag);
        setContentView(R.layout.activity_vertical_protocol_privacy_app);

        this.findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                activity.finish();
            }
        });
    }

    /**
     * 页面更新
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The name written here identifies this page as the last one running.
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "1");
        Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", "Activity_VerticalProtocolPrivacy");
    }

    /**
     * 页面暂停
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "0");
    }
}
