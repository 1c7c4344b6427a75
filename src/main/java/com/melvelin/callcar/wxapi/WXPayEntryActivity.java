/*
 * Shows the result of a WeChat Pay request. handleIntent reads the intent WeChat launched this
 * activity with, or a later one passed to onNewIntent, and calls back onResp. onResp turns the
 * error code into a message text and posts it to handler, which writes it into tv_result on the
 * main thread.
 */
package com.melvelin.callcar.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.melvelin.callcar.wxpay.R;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

	private Activity activity = WXPayEntryActivity.this;

	private IWXAPI api;
	private TextView tv_result;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < 21) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置窗口无标题
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 借助FLAG_FULLSCREEN实现全屏效果
		}
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		setContentView(R.layout.wx_payentry);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// Any onResp call here only posts to handler, so setText runs on a later turn of the
		// message loop, after tv_result below is assigned.
		api.handleIntent(getIntent(), this);

		tv_result = (TextView) findViewById(R.id.tv_result);

		findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent keeps getIntent in step with the newest intent, and handleIntent dispatches a
		// result delivered to an instance that already exists.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Toast.makeText(this, "openid = " + req.openId, Toast.LENGTH_SHORT).show();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			tv_result.setText((String) msg.obj);
		}
	};

	@Override
	public void onResp(BaseResp resp) {
		Message message = Message.obtain();
		// Only errCode 0, -1 and -2 get a text. Any other code leaves obj null, and TextView shows
		// null as empty text.
		if (resp.errCode == 0) {
			message.obj = "支付成功，请重启应用";
		}

		if (resp.errCode == -1) {
			message.obj = "支付失败，请联系工程师 李明 13000000000（示例单位）";
		}

		if (resp.errCode == -2) {
			message.obj = "取消交易，如果您有什么优化意见或对系统不满意对地方请联系工程师 李明 13000000000（示例单位）";
		}

		handler.sendMessage(message);
	}
}
