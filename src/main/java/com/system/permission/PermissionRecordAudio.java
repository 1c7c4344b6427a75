/*
 * Checks for and requests the RECORD_AUDIO permission. isPermissionOpen reports true below API 23
 * or when the permission is granted. openPermissionSetting prompts with request code 10005 on API
 * 23 and above.
 */
package com.system.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionRecordAudio {
    /**
     * 判断是否开启了权限
     *
     * @param context 上下文
     * @return boolean true 开启 false 未开启
     */
    public static boolean isPermissionOpen(Context context) {
        // Below API 23 the permission is granted at install time.
        if(Build.VERSION.SDK_INT < 23) {
            return true;
        }
        String[] permission;
        // Both branches build the same single-permission list, so the Android Q split has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            permission = new String[]{Manifest.permission.RECORD_AUDIO};
        }else{
            permission = new String[]{Manifest.permission.RECORD_AUDIO};
        }
        // This is set to true if the check for RECORD_AUDIO does not return PERMISSION_GRANTED.
        // The returned value is its negation.
        boolean isPermission = false;
        for(int i=0,length=permission.length;i<length;i++) {
            if (ActivityCompat.checkSelfPermission(context, permission[i]) != PackageManager.PERMISSION_GRANTED) {
                isPermission = true;
            }
        }
        if(!isPermission) {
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
        // This guard is needed because Activity.requestPermissions is only available from API 23.
        if(Build.VERSION.SDK_INT < 23) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            permission = new String[]{Manifest.permission.RECORD_AUDIO};
        }else{
            permission = new String[]{Manifest.permission.RECORD_AUDIO};
        }
        // The result is delivered to the activity's onRequestPermissionsResult with code 10005.
        activity.requestPermissions(permission,10005);
    }

}
