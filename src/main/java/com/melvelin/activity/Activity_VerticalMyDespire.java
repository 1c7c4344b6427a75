/*
 * Shows the signed-in user's records fetched from the server in a list, and opens a detail screen
 * when the adapter reports action 1 on a row. onCreate attaches an adapter to an empty JSONArray
 * and then calls initData. initData posts to the stored base URL. On success the parsed array
 * replaces the adapter's list; on failure the list is cleared. onResume and onPause write
 * running-state flags to shared preferences.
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

public class Activity_VerticalMyDespire extends BaseActivity {
    private static final String tag = "Activity_VerticalMyDespire";
    private JSONObject beanUser;

    private ListView listView;
    private JSONArray despireList;
    private Adapter_DespireList adapter;

    private Activity activity;
    public Activity_VerticalMyDespire() {
        beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user",""));

        // The anonymous listeners and callbacks below use this reference as their Context.
        activity =this;
    }


    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(View.inflate(activity, R.layout.activity_vertical_despire_my, null));

        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView =  findViewById(R.id.listview);
        // The adapter starts with an empty array, so the list renders before the request returns;
        // initData later swaps in a new array through setList.
        despireList = new JSONArray();
        adapter = new Adapter_DespireList(Activity_VerticalMyDespire.this,despireList,callBackItemButton);
        listView.setAdapter(adapter);

        initData();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // While this screen is in front, the running flag is "1" and this tag is recorded as the
        // last activity; onPause resets only the running flag.
        Utils_SharedPreferences.putItem(activity,"SP_is_running_app","1");
        Utils_SharedPreferences.putItem(activity,"SP_last_running_activity",tag);

    }
    @Override
    protected void onPause() {
        super.onPause();
        Utils_SharedPreferences.putItem(activity,"SP_is_running_app","0");

    }

    public void initData(){
        // The request body is an empty JSON object.
        JSONObject json = new JSONObject();

        // The endpoint path is appended to the stored base as is, so a base ending in "/" gives
        // ".../api/getAdapterMyDespire.do".
        String urlPath = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url","");
        HttpService.post(urlPath + "api/getAdapterMyDespire.do",json,new IRequestCallBack() {
            @Override
            public void onSuccess(String json, String data) {
                // The second callback argument holds the payload, parsed as a JSON array that
                // replaces both the field and the adapter's list.
                despireList = JSONArray.parseArray(data);
                adapter.setList(despireList);
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onFailure(String msg) {
                if(!"".equals(msg)){
                    ToastView.showShort(activity,msg);
                }
                // Failure swaps in a fresh empty array, so rows from an earlier load disappear.
                despireList = new JSONArray();
                adapter.setList(despireList);
                adapter.notifyDataSetChanged();
            }
        });

    }



    /**
     * The adapter calls this for row actions. The data is cast to JSONObject, and only actionId 1
     * does anything.
     */
    private CallBack_ItemButton callBackItemButton = new CallBack_ItemButton() {
        @Override
        public void onMeClick(int actionId, Object data) {
            JSONObject dataJson = (JSONObject) data;
            if(actionId==1){

                Intent i = new Intent(Activity_VerticalMyDespire.this,Activity_VerticalDespireDetail.class);
                // getLongValue yields 0 when "id" is missing, so the detail screen then receives
                // 0.
                i.putExtra("despire_id",dataJson.getLongValue("id"));
                startActivity(i);
            }
        }
    };

}
