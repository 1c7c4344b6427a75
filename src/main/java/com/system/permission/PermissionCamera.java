/*
 * Checks for and requests the CAMERA permission. isPermissionOpen logs each check result and
 * returns true only if it is granted. openPermissionSetting prompts with request code 10006.
 */
package com.system.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.melvelin.utils.MyLogger;

public class PermissionCamera {
    private static final String TAG = "PermissionCamera";

    /**
     * 判断是否开启了权限
     *
     * @param context 上下文
     * @return boolean true 开启 false 未开启
     */
    public static boolean isPermissionOpen(Context context) {

        String[] permission = new String[]{android.Manifest.permission.CAMERA};

        // isPermission becomes true if the check does not return PERMISSION_GRANTED (0). The
        // logged value is therefore 0 when granted and -1 when denied.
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
        String[] permission = new String[]{android.Manifest.permission.CAMERA};
        // Below API 23 nothing is requested, because Activity.requestPermissions is unavailable
        // there.
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permission, 10006);
        }

    }

}
