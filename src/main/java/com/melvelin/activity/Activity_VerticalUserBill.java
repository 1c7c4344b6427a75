/*
 * Shows the logged-in driver's bill list. The user record saved in shared preferences is parsed
 * when the activity is constructed, and onCreate builds the list on an empty adapter. initData
 * then posts to the bill endpoint and swaps the parsed array into that adapter. Tapping a row
 * whose order_id is not -1 opens a one-item dialog that launches the order detail screen with the
 * row's JSON and the stored location. onResume and onPause record in shared preferences whether
 * the app is running and which activity was last shown.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.melvelin.adapter.Adapter_AllUserBill;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

/**
 * 代驾司机端-代驾订单账单列表
 * 
 */
public class Activity_VerticalUserBill extends BaseActivity {

	private static final String TAG = "Activity_VerticalUserBill";
	private Activity activity;
	private ListView listview;
	private Adapter_AllUserBill adapter;
	private JSONArray list;
	/**
	 * User record parsed from the SP_user preference in the constructor, before onCreate runs;
	 * initData reads its token_jwt and id.
	 */
	private JSONObject beanUser;

	public Activity_VerticalUserBill(){
		activity=this;
		beanUser=JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
		Window window = getWindow();
		View decorView = window.getDecorView();
	// These flags let the layout extend behind the status bar while keeping system insets stable.
	int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
	decorView.setSystemUiVisibility(option);
	setContentView(R.layout.activity_vertical_userbill);

		findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		listview=(ListView) findViewById(R.id.listview);
		// The adapter starts on an empty array so the ListView is valid before the request
		// returns; initData later replaces the array.
		list=new JSONArray();
		adapter=new Adapter_AllUserBill(activity,list,callBackItemButton);
		listview.setAdapter(adapter);

		initData();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Set to "1" here and to "0" in onPause, so the flag follows whether this screen is in the
		// foreground.
		Utils_SharedPreferences.putItem(activity,"SP_is_running_app","1");
		Utils_SharedPreferences.putItem(activity,"SP_last_running_activity","Activity_VerticalUserBill");

	}
	@Override
	protected void onPause() {
		super.onPause();
		Utils_SharedPreferences.putItem(activity,"SP_is_running_app","0");
}
	//依据数据更新界面视图
	protected void initData() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("token_jwt",beanUser.getString("token_jwt"));
		params.addBodyParameter("data", new JSONObject(){{
			put("user_id",beanUser.getString("id"));//司机id
			// The timestamp is in whole seconds, e.g. 1700000000123 ms / 1000 gives 1700000000.
			put("timestamp",System.currentTimeMillis()/1000);
		}}.toJSONString());

		// The URL is the base stored under SP_choose_base_url with api/getAdapterUserBill.do
		// appended; with no stored base it is just the relative path.
		HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url","")+"api/getAdapterUserBill.do",new JSONObject(),new IRequestCallBack() {
			@Override
			public void onSuccess(String RecyclerName, String result) {
				list=JSONArray.parseArray(result);
				// Only a non-empty array reaches the adapter; a null or empty result leaves the
				// rows already shown.
				if(list!=null&&list.size()>0){
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onFailure(String cause) {
				// An empty cause string shows no toast.
				if(!"".equals(cause)){
					ToastView.showShort(activity, cause);
				}
			}
		});
	}
	private CallBack_ItemButton callBackItemButton=new CallBack_ItemButton() {
		@Override
		public void onMeClick(int position, Object object) {
			final JSONObject item=(JSONObject) object;
			//item:包含字段：order_id、
			if(item.getLongValue("order_id")!=-1l){
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("");
				builder.setIcon(R.drawable.ic_launcher);
				builder.setItems(new String[] { "点此查看接单详情" }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent=new Intent(activity, Activity_VerticalOrderDetail.class);
						intent.putExtra("PUSH_TITLE_CURRENT_SECKILL",item.toJSONString());
						intent.putExtra("order_id",item.getLongValue("order_id"));
						// Coordinates are stored as strings; a missing one defaults to "0" and is
						// passed as 0.0.
						intent.putExtra("who_user_latitude",Double.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_user_latitude","0")));
						intent.putExtra("who_user_longitude",Double.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_user_longitude","0")));
						activity.startActivity(intent);
					}});
				builder.setIcon(R.drawable.ic_launcher);
				builder.create().show();
			}
		}
	};
}
