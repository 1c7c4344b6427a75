/*
 * Checks for and requests the INTERNET and CALL_PHONE runtime permissions. isPermissionOpen
 * reports true only when both are granted. openPermissionSetting asks the activity to show the
 * system prompt with request code 10002.
 */
package com.system.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionCallphone {
    /**
     * 判断是否开启了权限
     *
     * @param context 上下文
     * @return boolean true 开启 false 未开启
     */
    public static boolean isPermissionOpen(Context context) {
        // Below API 23 this reports granted, since permissions there are granted at
        // install time.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        String[] permission;
        // Both branches build the same two-permission list, so the result is the same on either
        // side of Android Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permission = new String[]{Manifest.permission.INTERNET, Manifest.permission.CALL_PHONE};
        } else {
            permission = new String[]{Manifest.permission.INTERNET, Manifest.permission.CALL_PHONE};
        }
        // isPermission becomes true once any permission in the list is denied. The method then
        // returns its negation.
        boolean isPermission = false;
        for (int i = 0, length = permission.length; i < length; i++) {
            if (ActivityCompat.checkSelfPermission(context, permission[i]) != PackageManager.PERMISSION_GRANTED) {
                isPermission = true;
            }
        }
        if (!isPermission) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 打开权限设置
     *
     * @param activity 发起此操作的界面
     */
    public static void openPermissionSetting(Activity activity) {
        String[] permission;
        // Activity.requestPermissions exists only from API 23, so older devices return without
        // prompting.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permission = new String[]{Manifest.permission.INTERNET, Manifest.permission.CALL_PHONE};
        } else {
            permission = new String[]{Manifest.permission.INTERNET, Manifest.permission.CALL_PHONE};
        }
        // The user's answer arrives in that activity's onRequestPermissionsResult with code 10002.
        activity.requestPermissions(permission, 10002);
    }

}
