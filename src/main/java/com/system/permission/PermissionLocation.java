/*
 * Checks for and requests location permissions, with a permission set that depends on the API
 * level. Fine and coarse location are always included, and on API 29 only, background location is
 * added. isPermissionOpen returns true only when every permission in the chosen set is granted.
 * openPermissionSetting prompts with request code 10001, and on API 30 and above it also opens the
 * app's system details page.
 */
package com.system.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.melvelin.utils.MyLogger;

public class PermissionLocation {
    /**
     * 判断是否开启了权限
     *
     * @param context 上下文
     * @return boolean true 开启 false 未开启
     */
    public static boolean isPermissionOpen(Context context) {

        // This default covers API levels below 23 and any level the checks below do not replace.
        String[] permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28) {
            permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        // Only on API 29 does background location count, so there a missing background grant makes
        // the method return false.
        if (Build.VERSION.SDK_INT == 29) {
            permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        }
        // From API 30 the background permission is left out of the check again.
        if (Build.VERSION.SDK_INT >= 30) {
            permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        }

        boolean isPermission = false;
        // Each permission is checked and logged. A single denial makes the result false.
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
        String[] permission;
        // Each API range matches one of the blocks below, so exactly one request is made on API 23
        // and above, and none below that.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28) {
            permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            activity.requestPermissions(permission, 10001);
        }
        if (Build.VERSION.SDK_INT == 29) {
            permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            activity.requestPermissions(permission, 10001);
        }
        // On API 30 and above the runtime prompt is issued and then the details screen is started
        // straight away. The user may therefore see the settings page instead of, or on top of,
        // the prompt.
        if (Build.VERSION.SDK_INT >= 30) {
            permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            activity.requestPermissions(permission, 10001);
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // A "package:" URI pointing at this app makes the settings screen open on this app's
            // own details page.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            // These flags start settings in its own task, keep it out of the back stack, and keep
            // it out of the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(intent);
        }

    }

}
