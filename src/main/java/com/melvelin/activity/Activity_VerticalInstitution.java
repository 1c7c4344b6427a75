/*
 * Lists institutions fetched from the server in a ListView. onCreate binds an adapter to an empty
 * array first, then posts an empty JSON body to api/getAdapterInstitution.do under the selected
 * base URL. A successful response is parsed as an array and swapped into the adapter. onResume and
 * onPause keep the shared foreground flag and last-screen name in preferences.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvelin.adapter.Adapter_Institution;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

public class Activity_VerticalInstitution extends BaseActivity {

    private JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    private Activity activity = this;

    private ListView listview;
    private Adapter_Institution adapter;
    private JSONArray list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏状态栏透明化
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        setContentView(R.layout.activity_vertical_institution);

        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Starts empty so the adapter has a non-null list to draw before the request returns.
        list = new JSONArray();
        listview = (ListView) findViewById(R.id.listview);
        adapter = new Adapter_Institution(this, list);
        listview.setAdapter(adapter);

        initData();

    }

    public void initData() {
        // 请求机构列表
        String var_url = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/getAdapterInstitution.do";
        // The request carries no fields; the endpoint alone selects the data.
        JSONObject jsonObjectParam = new JSONObject();

        HttpService.post(var_url, jsonObjectParam, new IRequestCallBack() {
            @Override
            public void onSuccess(String s, String bodyStr) {
                // 解析列表数据
                list = JSONArray.parseArray(bodyStr);
                // A null or empty parse leaves the adapter on its previous list. Only a non-empty
                // array replaces it and triggers a redraw.
                if (list != null && list.size() > 0) {
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(String s) {
                // Failure text is shown only when it is non-empty.
                if (!"".equals(s)) {
                    ToastView.showShort(Activity_VerticalInstitution.this.activity, s);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // 更新应用程序是否显示在前台
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "1");
        // 记录上一次运行的Activity的名称
        Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", "Activity_VerticalInstitution");

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is 1 while this screen is in front and 0 after it pauses.
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "0");
    }

}
