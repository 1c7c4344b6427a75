/*
 * Base activity that keeps the screen on and offers two dialogs to subclasses. The first is a
 * non-cancelable waiting dialog, of which at most one is held at a time. The second is a
 * notification dialog that is suppressed for six hours after one was shown and then closed. The
 * throttle timestamp is kept in shared preferences, so it survives restarts.
 */
package com.melvelin.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.melvelin.callcar.R;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.CustomDialog;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    /**
     * Held so the anonymous click listener and the dialog builder below can refer to the activity.
     */
    private Activity activity = this;
    /**
     * The waiting dialog currently on screen, or null when none is showing.
     */
    private CustomDialog mDialogWaiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置屏幕常亮
    }

    /**
     * 隐藏 菊花
     */
    public void hideWaitingDialog() {
        // Clearing the field after dismissing makes repeated calls harmless.
        if (mDialogWaiting != null) {
            mDialogWaiting.dismiss();
            mDialogWaiting = null;
        }
    }

    /**
     * 显示 菊花
     */
    public Dialog showWaitingDialog(String msg) {
        // Any earlier waiting dialog is closed first, so its reference is not overwritten while it
        // is still showing.
        hideWaitingDialog();
        View view = View.inflate(this, R.layout.dialog_waiting, null);
        // A null or empty message leaves the layout's own tip text in place.
        if (!TextUtils.isEmpty(msg)) {
            TextView tvTip = view.findViewById(R.id.tvTip);
            tvTip.setText(msg);
        }
        mDialogWaiting = new CustomDialog(this, view, R.style.MyDialog);
        mDialogWaiting.show();
        // Back presses and outside taps do not close it; only hideWaitingDialog does.
        mDialogWaiting.setCancelable(false);

        return mDialogWaiting;
    }

    public void showDialogNotification(final String content) {
        // The stored value is seconds since the epoch, kept as a string; the default "0" lets the
        // first call through.
        final long lastShowTime = Long.parseLong(Utils_SharedPreferences.getPreferences().getString(ZConfigFiled_SP.SP_time_show_notification, "0"));
        final long timeNow = System.currentTimeMillis() / 1000;
        // 60 * 60 * 2 * 3 = 21600 seconds, which is six hours; if the saved time is 20000 seconds
        // ago, the method returns here without showing anything.
        if (timeNow - lastShowTime < (60 * 60 * 2) * 3) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.view_prompt_notification, null);
        TextView tv_content = layout.findViewById(R.id.tv_content);
        tv_content.setText(content);
        builder.setView(layout);
        // The dialog can only be closed with the close button.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        AppCompatButton bt_close = layout.findViewById(R.id.bt_close);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Saves the time captured when the dialog was shown, not when it was closed; if it
                // is never closed, nothing is saved and later calls show it again.
                Utils_SharedPreferences.putItem(activity, ZConfigFiled_SP.SP_time_show_notification, String.valueOf(timeNow));
            }
        });
        dialog.show();
    }
}
