/*
 * Lists the history orders for the current day. Every onResume posts today's date as time_day to
 * getAdapterHistoryOrder.do, so the screen refreshes each time it returns, and the reply replaces
 * the adapter's rows. Tapping a row's button passes that row's JSONObject to
 * CommonUtils.showAlert_OrderItemHistory. onResume and onPause also keep the shared foreground
 * flag and the name of the last running screen.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvelin.adapter.Adapter_AllOrderListHistory;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.common.CommonUtils;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.utils.Utils_Date;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

public class Activity_VerticalOrderListHistory extends BaseActivity {

	
	private ListView listview;
	private Adapter_AllOrderListHistory adapter;
	private JSONArray list;
	private JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));

	
	/*
	 * Activity基本方法区域 - start
	 */
	private final String TAG = "Activity_VerticalOrderListHistory";
	private Activity activity = this;
	/**
	 * The adapter calls this with a row index and the row's object, which is cast here to
	 * JSONObject.
	 */
	private CallBack_ItemButton callBack_itemButton = new CallBack_ItemButton() {
		@Override
		public void onMeClick(final int index, Object obj) {
			JSONObject bean_order = (JSONObject) obj;
			CommonUtils.showAlert_OrderItemHistory(activity, bean_order);
		}
	};;// - end
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE| 
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);//布局延伸到状态栏下
		setContentView(R.layout.activity_vertical_order_list_history);
		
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
		// The adapter starts with the empty array, and initData fills it after onResume.
		adapter = new Adapter_AllOrderListHistory(activity, list,callBack_itemButton);
		listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(adapter);
	}
	
	/*
	 * Activity基本方法区域 - start
	 */
	@Override
	protected void onResume() {
		super.onResume();		
		Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "1");
		Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", TAG);
		// Called in onResume rather than onCreate so that each return to the screen fetches again;
		// the date is recomputed on each call, so the list follows a change of day.
		initData(); // 初始化
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared before the activity leaves the foreground; onResume sets it back to "1".
		Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "0");
	};// - end

	/*
	 * 网络请求区域
	 */
	public void initData() {
		HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/getAdapterHistoryOrder.do", new JSONObject() {
			{
				put("time_day", Utils_Date.getCurrentDate(System.currentTimeMillis()));
			}
		}, new IRequestCallBack() {
			@Override
			public void onSuccess(final String code, final String data) {
				list = JSONArray.parseArray(data);
				// A null or empty response clears the rows already shown.
				if(null==list){
					list = new JSONArray();
				}
				// notifyDataSetChanged is needed after setList so that the ListView redraws with
				// the new rows.
				adapter.setList(list);adapter.notifyDataSetChanged();
			}
			@Override
			public void onFailure(String msg) {
				// An empty failure message is dropped without a toast.
				if (!"".equals(msg)) {
					ToastView.showShort(activity, msg);
				}
			}
		});
	}

}
