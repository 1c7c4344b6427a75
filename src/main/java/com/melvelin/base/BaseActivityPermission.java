/*
 * Base activity whose only setup is a window flag that keeps the display from turning off while a
 * subclass is visible; nothing else is configured.
 */
package com.melvelin.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 保持屏幕常亮 公共配置
 */
public class BaseActivityPermission extends AppCompatActivity {
    private static final String TAG = "BaseActivityPermission";
    private Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
