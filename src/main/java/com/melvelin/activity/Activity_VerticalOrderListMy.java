/*
 * Shows the current user's orders, plus a link to the bill screen when the WXPAY_IS_OPEN
 * preference is "1". Each onResume posts an empty JSON body to getAdapterMyOrder.do, so the list
 * refreshes whenever the screen returns, and a non-null reply replaces the adapter's rows. Tapping
 * a row's button opens CommonUtils.showAlert_OrderItemMy for that row's JSONObject. onResume and
 * onPause keep the shared foreground flag and the name of the last running screen.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvelin.adapter.Adapter_AllOrderListMy;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.common.CommonUtils;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

public class Activity_VerticalOrderListMy extends BaseActivity {

	
	private ListView listview;
	private Adapter_AllOrderListMy adapter;
	private JSONArray list;
	private JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
	private TextView tv_wxpay_bill;
	private String WXPAY_IS_OPEN = Utils_SharedPreferences.getPreferences().getString("WXPAY_IS_OPEN", "0");

	
	/*
	 * Activity基本方法区域 - start
	 */
	private final String TAG = "Activity_VerticalOrderListHistory";
	private Activity activity = this;
	/**
	 * The adapter calls this with the row index and its object; the cast assumes the adapter hands
	 * over JSONObject rows.
	 */
	private CallBack_ItemButton callBack_itemButton = new CallBack_ItemButton() {
		@Override
		public void onMeClick(final int index, Object obj) {
			JSONObject bean_order = (JSONObject) obj;
			CommonUtils.showAlert_OrderItemMy(activity, bean_order);
		}
	};;// - end
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE| 
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);//布局延伸到状态栏下
		setContentView(R.layout.activity_vertical_order_list_my);
		
		findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		/**********************************************************************
		 * Activity初始化
		 **********************************************************************/
		list = new JSONArray();
		adapter = new Adapter_AllOrderListMy(activity, list,callBack_itemButton);
		listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(adapter);
		
		// The flag is read only once here, so a later change to the preference takes effect only
		// when the activity is created again.
		tv_wxpay_bill = (TextView) findViewById(R.id.tv_wxpay_content5);  
		String wxpay_is_open_bill = Utils_SharedPreferences.getPreferences().getString("WXPAY_IS_OPEN", "0");
		// The stored string goes through Integer.parseInt: "1" shows the link, while "0" (the
		// default) or any other number hides it; a non-numeric value would throw
		// NumberFormatException.
		if(Integer.parseInt(wxpay_is_open_bill)==1){
			tv_wxpay_bill.setVisibility(View.VISIBLE);
			tv_wxpay_bill.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the bill screen on top of this one; this activity is not finished, so
					// going back returns here and onResume reloads the list.
					activity.startActivity(new Intent(activity, Activity_VerticalUserBill.class));
					
				}
			});
		}else{
			tv_wxpay_bill.setVisibility(View.GONE);
		}
	}
	
	/*
	 * Activity基本方法区域 - start
	 */
	@Override
	protected void onResume() {
		super.onResume();		
		Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "1");
		// Records the literal name "Activity_VerticalOrderListMy" as the last running screen.
		Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", "Activity_VerticalOrderListMy");
		initData(); // 初始化
	};

	@Override
	protected void onPause() {
		super.onPause();
		Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "0");
	};// - end

	/*
	 * 网络请求区域
	 */
	public void initData() {
		// With no stored base URL, the default "" leaves only the relative path, and the request
		// body is an empty JSONObject.
		HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/getAdapterMyOrder.do", new JSONObject(), new IRequestCallBack() {
			@Override
			public void onSuccess(final String code, final String data) {
				list = JSONArray.parseArray(data);
				// A null response keeps the rows already shown.
				if(null!=list){
					adapter.setList(list);adapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onFailure(String msg) {
				// An empty failure message shows no toast.
				if (!"".equals(msg)) {
					ToastView.showShort(activity, msg);
				}
			}
		});
	}

}
