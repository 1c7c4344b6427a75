/*
 * Shows the distance records of one order. onCreate parses the order passed in the "jsonOrder"
 * intent extra and titles the screen from its serial number and licence field. It then posts the
 * order id once to getOrderDistance.do, and the reply array replaces the adapter's rows. onResume
 * and onPause keep shared-preference flags recording whether the app is in the foreground and
 * which screen ran last.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvelin.adapter.Adapter_AllOrderDistance;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

public class Activity_VerticalOrderDistance extends BaseActivity {

	
	private ListView listview;
	private Adapter_AllOrderDistance adapter;
	private JSONArray list;
	private JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
	private JSONObject jsonOrder;
	private TextView tv_title;

	
	
	/*
	 * Activity基本方法区域 - start
	 */
	private final String TAG = "Activity_VerticalOrderDistance";
	/**
	 * Lets the anonymous listeners and callbacks below pass the activity as a Context without
	 * writing a qualified this.
	 */
	private Activity activity = this;
	/**
	 * Handed to the adapter, which calls onMeClick with a row index and that row's object; the
	 * cast assumes a JSONObject.
	 */
	private CallBack_ItemButton callBack_itemButton = new CallBack_ItemButton() {
		@Override
		public void onMeClick(final int index, Object obj) {
			JSONObject bean_order = (JSONObject) obj;
			
			
		}
	};;// - end
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE| 
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);//布局延伸到状态栏下
		setContentView(R.layout.activity_vertical_order_distance);
		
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
		adapter = new Adapter_AllOrderDistance(activity, list,callBack_itemButton);
		listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(adapter);
		
		tv_title = (TextView) findViewById(R.id.tv_title);
		jsonOrder = JSONObject.parseObject(getIntent().getStringExtra("jsonOrder"));
		// For example, serialnumber 1024 gives a title of "No:1024（", then the licence field, then
		// a full-width closing bracket.
		tv_title.setText("No:"+jsonOrder.getString("serialnumber")+"（"+jsonOrder.getString("user_carlicense")+"）");
		
		
		// 初始化
		initData(jsonOrder.getLongValue("id"));
		
	}
	
	/*
	 * Activity基本方法区域 - start
	 */
	@Override
	protected void onResume() {
		super.onResume();		
		// Set to "1" while this screen is in the foreground; onPause puts "0" back.
		Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "1");
		Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", TAG);
	};

	@Override
	protected void onPause() {
		super.onPause();
		Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "0");
	};// - end

	/*
	 * 网络请求区域
	 */
	public void initData(final long order_id) {
		// The base URL comes from preferences and defaults to "", which leaves only the relative
		// path. The double-brace JSONObject puts order_id in its instance initializer.
		HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/getOrderDistance.do", new JSONObject() {
			{
				put("order_id", order_id);
			}
		}, new IRequestCallBack() {
			@Override
			public void onSuccess(final String code, final String data) {
				list = JSONArray.parseArray(data);
				// The list is fetched only once, from onCreate, so a null or empty reply keeps the
				// initial empty rows on screen, even though the field takes the parsed value.
				if(null!=list&&list.size()>0){
					adapter.setList(list);adapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onFailure(String msg) {
				// An empty message shows no toast.
				if (!"".equals(msg)) {
					ToastView.showShort(activity, msg);
				}
			}
		});
	}

}
