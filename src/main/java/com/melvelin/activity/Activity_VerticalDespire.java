/*
 * Loads a list from the server's despire endpoint and shows it. An item button with index 1 opens
 * the detail screen for that row. onCreate binds the adapter to an empty array and loads once,
 * sending an empty JSON body. A successful response replaces the adapter's list, and a failure
 * replaces it with an empty one. onResume and onPause record in shared preferences whether this
 * screen is in the foreground.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvelin.adapter.Adapter_DespireList;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

public class Activity_VerticalDespire extends BaseActivity {
    private static final String TAG = "Activity_VerticalDespire";
    private JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));

    /**
     * Kept so the anonymous listeners and callbacks can refer to the activity as a context and
     * call finish.
     */
    private Activity activity = this;

    private ListView listView;
    private Adapter_DespireList adapter;
    private JSONArray despireList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_vertical_despire_list);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        listView = (ListView) findViewById(R.id.listview);
        despireList = new JSONArray();
        adapter = new Adapter_DespireList(this, despireList, callBackItemButton);
        listView.setAdapter(adapter);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The running flag is set to "1" on resume and back to "0" in onPause, and the last
        // running activity is recorded as this class.
        Utils_SharedPreferences.putItem(this.activity, "SP_is_running_app", "1");
        Utils_SharedPreferences.putItem(this.activity, "SP_last_running_activity", "Activity_VerticalDespire");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils_SharedPreferences.putItem(this.activity, "SP_is_running_app", "0");
    }

    /**
     * ItemButton的回调函数
     */
    private CallBack_ItemButton callBackItemButton = new CallBack_ItemButton() {
        @Override
        public void onMeClick(int index, Object object) {
            // The cast runs for every index, before the index is checked.
            JSONObject bean = (JSONObject) object;
            if (index == 1) {
                Intent actity_detail = new Intent(activity, Activity_VerticalDespireDetail.class);
                // The id is passed as a long under despire_id, so the detail screen must read it
                // with a long getter.
                actity_detail.putExtra("despire_id", bean.getLongValue("id"));
                startActivity(actity_detail);
            }
        }
    };

    public void initData() {
        String url = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "")
                + "api/getAdapterDespire.do";
        HttpService.post(url, new JSONObject(), new IRequestCallBack() {
            @Override
            public void onSuccess(final String code, final String data) {
                // Unlike a failure, a successful response's code is not checked; the data string
                // is parsed directly as the list.
                despireList = JSONArray.parseArray(data);
                adapter.setList(despireList);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(final String data) {
                if (!"".equals(data)) {
                    ToastView.showShort(activity, data);
                }
                // A failure clears the list, so rows from an earlier load are not left on screen.
                despireList = new JSONArray();
                adapter.setList(despireList);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
