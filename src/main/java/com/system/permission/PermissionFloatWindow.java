package com.system.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.melvelin.utils.MyLogger;

public class PermissionFloatWindow {
    private static final String TAG = "PermissionFloatWindow";

    /**
     * 判断是否开启了权限
     *
     * @param context 上下文
     * @return boolean true 开启 false 未开启
     */
    public static boolean isPermissionOpen(Context context) {
        // Below API 23 the overlay permission is granted at install time.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        boolean canDraw = Settings.canDrawOverlays(context);
        MyLogger.log(TAG, "canDrawOverlays:" + canDraw);
        return canDraw;
    }

    /**
     * 打开权限设置
     *
     * @param activity 发起此操作的界面
     */
    public static void openPermissionSetting(Activity activity) {
        // Below API 23 there is no overlay settings page and nothing happens.
        if (Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            // The result is not awaited; the calling screen re-checks in onResume.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(intent);
        }
    }

}
