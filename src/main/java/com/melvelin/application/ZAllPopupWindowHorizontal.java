/*
 * Fills and shows a reusable PopupWindow pinned to the right edge of the screen, holding the
 * user's WeChat QR code and a contact phone number. The window spans the full screen height and
 * 1/2.5 of its width. It does not take focus, and it closes on an outside touch or a tap on its
 * content. The QR image URL is built from the stored base URL and the user_wechat_qrcode field of
 * the stored SP_user JSON.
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
import com.melvelin.callcar.R;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.utils.Utils_Window;

import java.util.HashMap;

public class ZAllPopupWindowHorizontal {

	public static void initPopupWindowWechat(final Activity activity, final PopupWindow popupWindow, View parentView) {
		// Closes a window left showing from an earlier call, since the same PopupWindow is
		// reconfigured below.
		if (null != popupWindow && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		final HashMap<String, Integer> map = Utils_Window.getScreenWidthHeight(activity);
		View contentView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_activity_home_wechat_h, null);
		// 设置SelectPicPopupWindow的View
		popupWindow.setContentView(contentView);
		// 设置SelectPicPopupWindow弹出窗体的高和宽
		popupWindow.setHeight(map.get("height"));
		// Width is the screen width divided by 2.5 and truncated, e.g. 1920 gives 768.
		popupWindow.setWidth((int) (map.get("width") / 2.5));
		// 设置SelectPicPopupWindow弹出窗体不获取焦点，点击外部可关闭
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		// 设置SelectPicPopupWindow弹出窗体的背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		LinearLayout ll_conent = (LinearLayout) popupWindow.getContentView().findViewById(R.id.ll_conent);
		ll_conent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
			}
		});
		AppCompatImageView ivWechat = (AppCompatImageView) popupWindow.getContentView().findViewById(R.id.iv_wechat);
		final ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions option = new DisplayImageOptions.Builder()

				//设置图片在下载期间显示的图片 (加载时图标)
				.showImageOnLoading(R.drawable.zz_winchat_nanpi)

				//设置图片Uri为空或是错误的时候显示的图片
				.showImageForEmptyUri(R.drawable.zz_winchat_nanpi)

				//设置图片加载/解码过程中错误时候显示的图片
				.showImageOnFail(R.drawable.zz_winchat_nanpi)

				//设置下载的图片是否缓存在内存中
				.cacheInMemory(true) // default false

				//设置下载的图片是否缓存在SD卡中
				.cacheOnDisk(false)

				.build();
		// Both ImageLoader caches are cleared before loading, so the QR code is fetched again on
		// each call; this also empties the caches for every other image.
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
		JSONObject jsonObject = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
		String url = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + jsonObject.getString("user_wechat_qrcode"); //二维码

		MyLogger.log("user_wechat_qrcode:" + url);

		imageLoader.displayImage(url, ivWechat, option);

		TextView tvTelphone = (TextView) popupWindow.getContentView().findViewById(R.id.tv_telphone); //电话
		tvTelphone.setText(Utils_SharedPreferences.getPreferences().getString("APK_CONF_CALL_TEL", "0317-5550100"));
		// x is the screen width minus the window width, so the window's right edge meets the
		// screen's, e.g. 1920 - 768 = 1152, with y at the top.
		popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, map.get("width") - popupWindow.getWidth(), 0);
	}

}
