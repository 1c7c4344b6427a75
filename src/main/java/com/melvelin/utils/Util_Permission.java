/*
 * Reports whether the notification, floating-window, phone-call and location permissions are all
 * granted for an Activity. It checks them in that order and returns false at the first one that is
 * off, so later checks are skipped.
 */
package com.melvelin.utils;

import android.app.Activity;

import com.system.permission.PermissionCallphone;
import com.system.permission.PermissionFloatWindow;
import com.system.permission.PermissionLocation;
import com.system.permission.PermissionNotification;

public class Util_Permission {

    /**
     * 是否打开了四个必要的权限
     * @param mContext 用于检查权限的 Activity
     * @return 四个权限都已打开时返回 true
     */
    public static boolean checkAllPermission(Activity mContext) {

        //1.通知权限是否被打开
        boolean notification_permission = PermissionNotification.isPermissionOpen(mContext);
        if (!notification_permission) {
            return false;
        }


        //2.浮动权限是否被打开
        boolean float_permission = PermissionFloatWindow.isPermissionOpen(mContext);
        if (!float_permission) {
            return false;
        }


        //3.电话权限是否被打开
        boolean call_permission = PermissionCallphone.isPermissionOpen(mContext);
        if (!call_permission) {
            return false;
        }


        //4.定位权限是否被打开
        boolean location_permission = PermissionLocation.isPermissionOpen(mContext);
        if (!location_permission) {
            return false;
        }

        // Reached only when all four checks have passed.
        return true;
    }
}
