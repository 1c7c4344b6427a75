/*
 * Starts a WeChat login. onCreate registers with the WeChat SDK, sends a SendAuth request with
 * scope snsapi_userinfo and the caller's user_id as its state, then finishes straight away.
 */
package com.melvelin.callcar.wxapi;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.melvelin.callcar.wxpay.R;

/**
 * 微信登录.
 */
public class Activity_Wxlogin extends AppCompatActivity {

	private Activity activity = Activity_Wxlogin.this;
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Below API 21 the title bar is removed and fullscreen is set by window flags; the
		// decor-view flags below apply on every version.
		if (Build.VERSION.SDK_INT < 21) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置窗口无标题
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 借助FLAG_FULLSCREEN实现全屏效果
		}
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		setContentView(R.layout.activity_wxlogin);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");

		String user_id = getIntent().getStringExtra("user_id");
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// WeChat returns state unchanged with the login result, so the user_id travels with it; a
		// missing extra leaves it null.
		req.state = user_id;
		api.sendReq(req);

		activity.finish();
	}
}
