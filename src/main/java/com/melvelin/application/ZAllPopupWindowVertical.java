/*
 * Builds and shows a full-width popup with a QR code image and a contact phone number, sized from
 * the screen dimensions. initPopupWindowWechat reuses the PopupWindow the caller passes in. It
 * closes the popup if it is open and swaps in a freshly inflated layout. It then loads the image
 * from a URL built from two stored preferences, fills in the phone text, and shows the popup below
 * a 44-pixel top offset. Tapping the content area closes it.
 */
package com.melvelin.application;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvelin.base.ZConfigFiled_SP;
import com.melvelin.base.ZConfigFiled_SYS;
import com.melvelin.callcar.R;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.utils.Utils_Window;

import java.util.HashMap;

public class ZAllPopupWindowVertical {

    public static void initPopupWindowWechat(final Activity activity, final PopupWindow popupWindowRight, View view) {
        if (null != popupWindowRight && popupWindowRight.isShowing()) {
            popupWindowRight.dismiss();
        }
        HashMap<String, Integer> map = Utils_Window.getScreenWidthHeight(activity);
        View headView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_activity_home_wechat_v, null);
        popupWindowRight.setContentView(headView);
        // Height leaves out the 44 pixels used as the top offset at display time, then takes 1/2.5
        // of the rest; on a 1944-pixel screen, (1944 - 44) / 2.5 = 760.
        popupWindowRight.setHeight((int) ((map.get("height") - 44) / 2.5));
        popupWindowRight.setWidth(map.get("width"));
        popupWindowRight.setFocusable(false);
        popupWindowRight.setOutsideTouchable(true);
        popupWindowRight.update();
        // A background drawable is set so that touches outside the popup can dismiss it; older
        // platform versions ignore outside touches without one.
        popupWindowRight.setBackgroundDrawable(new BitmapDrawable());
        LinearLayout llConent = popupWindowRight.getContentView().findViewById(R.id.ll_conent);
        llConent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowRight.dismiss();
            }
        });
        AppCompatImageView ivWechat = popupWindowRight.getContentView().findViewById(R.id.iv_wechat);
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(null).showImageForEmptyUri(null)
                .showImageOnFail(null).cacheInMemory(true).cacheOnDisk(false).build();
        // Both caches are cleared before loading, so the image is fetched from the network again;
        // this also empties every other image cached by the shared loader.
        imageLoader.clearDiskCache();
        imageLoader.clearMemoryCache();
        JSONObject jUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString(ZConfigFiled_SP.SP_user, ""));
        // The image URL is the stored base URL followed by the user record's user_wechat_qrcode
        // field.
        String urlWechatQrCode = Utils_SharedPreferences.getPreferences().getString(ZConfigFiled_SP.SP_choose_base_url, "") + jUser.getString("user_wechat_qrcode");
        MyLogger.log("user_wechat_qrcode:"+urlWechatQrCode);
        imageLoader.displayImage(urlWechatQrCode, ivWechat, options);
        TextView tvTelphone = popupWindowRight.getContentView().findViewById(R.id.tv_telphone);
        // When no number is stored, the fixed default string is shown instead.
        tvTelphone.setText(Utils_SharedPreferences.getPreferences().getString(ZConfigFiled_SYS.APK_CONF_CALL_TEL, "12345678901"));
        // The width equals the screen width, so the x offset is width - width = 0; y is 44, the
        // same amount left out of the height.
        popupWindowRight.showAtLocation(view, Gravity.NO_GRAVITY, map.get("width") - popupWindowRight.getWidth(), 44);
    }
}
