/*
 * Checks for and requests the READ_EXTERNAL_STORAGE permission. isPermissionOpen logs the check
 * result and returns true only if the permission is granted. openPermissionSetting prompts with
 * request code 10007 on API 23 and above.
 */
package com.system.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.melvelin.utils.MyLogger;

public class PermissionStorage {
    private static final String TAG = "PermissionCamera";

    /**
     * 判断是否开启了权限
     *
     * @param context 上下文
     * @return boolean true 开启 false 未开启
     */
    public static boolean isPermissionOpen(Context context) {

        String[] permission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

        // The flag turns true when the check does not return PERMISSION_GRANTED. The method
        // returns its inverse, so a denial gives false.
        boolean isPermission = false;
        for (int i = 0, length = permission.length; i < length; i++) {
            int checkSelfPermission = ActivityCompat.checkSelfPermission(context, permission[i]);
            MyLogger.log("权限权限权限权限 checkSelfPermission:" + checkSelfPermission);
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                isPermission = true;
            }

        }
        return !isPermission;
    }

    /**
     * 打开权限设置
     *
     * @param activity 发起此操作的界面
     */
    public static void openPermissionSetting(Activity activity) {
        String[] permission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        // Below API 23 the call is skipped and nothing is shown, because
        // Activity.requestPermissions is unavailable there.
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permission, 10007);
        }

    }

}
