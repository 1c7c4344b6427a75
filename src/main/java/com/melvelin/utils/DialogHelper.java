/*
 * Builds and shows a MaterialDialog confirm prompt from plain strings or string resource ids. The
 * resource overload resolves every id and delegates to the string overload, which adds each
 * optional part only when it is given.
 */
package com.melvelin.utils;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * A confirm dialog with a title, a message, a positive button and an optional negative button.
 * A null callback only closes the dialog.
 */
public class DialogHelper {

    public static void Confirm(Activity activity, String title, String content, String positiveText,
                               MaterialDialog.SingleButtonCallback onPositive,
                               String negativeText, MaterialDialog.SingleButtonCallback onNegative) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .positiveText(positiveText);
        // With a null negativeText the dialog has only the positive button.
        if (negativeText != null) {
            builder.negativeText(negativeText);
        }
        // A button without a callback still closes the dialog, because the library's default
        // behaviour is left in place.
        if (onPositive != null) {
            builder.onPositive(onPositive);
        }
        if (onNegative != null) {
            builder.onNegative(onNegative);
        }
        builder.show();
    }

    /**
     * Every id, including negativeText, is passed to getString, so dialogs built through this
     * overload always have two buttons.
     */
    public static void Confirm(Activity activity, int title, int content, int positiveText,
                               MaterialDialog.SingleButtonCallback onPositive,
                               int negativeText, MaterialDialog.SingleButtonCallback onNegative) {
        Confirm(activity, activity.getString(title), activity.getString(content), activity.getString(positiveText),
                onPositive, activity.getString(negativeText), onNegative);
    }
}
