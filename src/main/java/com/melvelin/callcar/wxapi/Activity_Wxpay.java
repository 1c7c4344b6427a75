/*
 * Starts a WeChat Pay payment. onCreate reads url and user_id from the launching intent and posts
 * user_id to that url; a successful JSON response is then copied into a PayReq and sent to WeChat.
 * The activity shows no result itself and finishes once the request is sent or the fetch fails.
 */
package com.melvelin.callcar.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.melvelin.callcar.wxpay.R;
import com.melvelin.callcar.wxpay.http.HttpService;
import com.melvelin.callcar.wxpay.http.IRequestCallBack;
import com.melvelin.utils.MyLogger;

/**
 * 微信支付.
 */
public class Activity_Wxpay extends AppCompatActivity {
	private final static String TAG = "Activity_Wxpay";
	private Activity activity = Activity_Wxpay.this;

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		setContentView(R.layout.activity_wxpay);

		// registerApp must run before startPayAction calls sendReq with this api.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");

		String url = getIntent().getStringExtra("url");
		String user_id = getIntent().getStringExtra("user_id");
		getOrderPay(url, user_id);
	}

	/**
	 * 得到微信的数据.
	 */
	public void getOrderPay(String url, String user_id) {
		RequestParams map = new RequestParams();
		map.addBodyParameter("user_id", user_id);
		// Only success leads to a pay request. On failure the user is told, this activity
		// closes and nothing is sent.
		HttpService.post_pure(url, map, new IRequestCallBack() {

			@Override
			public void onSuccess(final String agreement_url, final String response) {
				// The response is parsed as a single JSON object and logged before its fields are
				// used.
				JSONObject jsonObject = JSONObject.parseObject(response.toString());
				MyLogger.log(TAG, "jsonObject:" + jsonObject.toJSONString());
				startPayAction(jsonObject);
			}

			@Override
			public void onFailure(String response) {
				MyLogger.log(TAG, "getOrderPay failed:" + response);
				Toast.makeText(activity, "支付请求失败", Toast.LENGTH_SHORT).show();
				activity.finish();
			}
		});
	}

	/**
	 * Server keys map one to one onto PayReq fields and pass through unchanged, since sign is
	 * checked against these exact values. An absent key gives null.
	 */
	public void startPayAction(JSONObject jsonObject) {
		PayReq req = new PayReq();
		req.appId = jsonObject.getString("appid");
		req.partnerId = jsonObject.getString("partnerid");
		req.prepayId = jsonObject.getString("prepayid");
		req.packageValue = jsonObject.getString("package");
		req.nonceStr = jsonObject.getString("noncestr");
		req.timeStamp = jsonObject.getString("timestamp");
		req.sign = jsonObject.getString("sign");
		api.sendReq(req);

		// The payment outcome comes back through WXPayEntryActivity in this package, not here.
		activity.finish();
	}
}
