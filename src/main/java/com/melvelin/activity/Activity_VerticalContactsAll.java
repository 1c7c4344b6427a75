/*
 * Shows a list of other users fetched from the server, filtered by taxi licence and car plate, and
 * lets the user call a listed driver. onCreate binds the adapter to an empty array and loads the
 * unfiltered list by calling initData with two empty strings. The search dialog's confirm button
 * calls initData again with the typed values. Each successful response replaces the adapter's
 * list. An item button with index 3 opens a dialog that places a phone call. onResume and onPause
 * record in shared preferences whether this screen is in the foreground.
 */
package com.melvelin.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvelin.adapter.Adapter_ContactsAll;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

/**
 * 其他用户的列表
 */
public class Activity_VerticalContactsAll extends BaseActivity {
    private Activity activity = this;

    private ListView listview;
    private Adapter_ContactsAll adapter;

    private JSONArray list;//适配器数据
    /**
     * Parsed once, when the activity object is constructed, from the user JSON stored under
     * SP_user; later changes to that preference are not seen by this instance.
     */
    private JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_vertical_contacts_all);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        findViewById(R.id.ll_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });
        listview = (ListView) findViewById(R.id.listview);
        list = new JSONArray();
        // The adapter starts with this empty array, but onSuccess assigns a new array to list, so
        // the adapter only sees the new rows through setList.
        adapter = new Adapter_ContactsAll(this, list, callBackItemButton);
        listview.setAdapter(adapter);
        initData("", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The running flag is set to "1" on resume and back to "0" in onPause, and the last
        // running activity is recorded as this class.
        Utils_SharedPreferences.putItem(this.activity, "SP_is_running_app", "1");
        Utils_SharedPreferences.putItem(this.activity, "SP_last_running_activity", "Activity_VerticalContactsAll");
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
        public void onMeClick(int index, Object o) {
            // Only index 3 is handled; clicks with any other index are ignored and their object is
            // never cast.
            if (index == 3) {
                JSONObject bean = (JSONObject) o;
                showTelphoneDialog(bean);
            }
        }
    };

    // 弹出对话框：点此联系 用户名 手机号
    public void showTelphoneDialog(final JSONObject beanUser) {
        MyLogger.log("beanUser:" + beanUser.toJSONString());
        // The parameter shadows the field of the same name, so here beanUser is the tapped row,
        // not the logged-in user; the dialog has a single entry with the name and car phone.
        final String[] items = {"点此联系 " + beanUser.getString("user_realname") + " " + beanUser.getString("user_tel_car")};
        AlertDialog.Builder listDialog = new AlertDialog.Builder(activity);
        listDialog.setTitle(beanUser.getString("user_carlicense"));
        listDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: //直接
                        // The number must be exactly 11 characters, so a 10-character value like
                        // "1380013800" shows a toast and no call is made.
                        if (beanUser.getString("user_tel_car").length() != 11) {
                            Toast.makeText(activity, "手机号", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + beanUser.getString("user_tel_car")));
                        int checkPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
                        // Without the CALL_PHONE permission the method returns silently and the
                        // call intent built above is never started.
                        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        startActivity(intent);
                        break;
                    case 1:
                        Intent actity_detail = new Intent(activity, Activity_HorizontalTrip.class);
                        actity_detail.putExtra("user_id", beanUser.getString("id"));
                        actity_detail.putExtra("user_carlicense", beanUser.getString("user_carlicense"));
                        startActivity(actity_detail);
                        break;
                }
            }
        });
        // The dialog title is the row's car plate.
        listDialog.create().show();
    }

    /**
     * 查询其他人员的信息弹框
     */
    private void showSearchDialog() {
        //dialog参数设置
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);  //先得到构造器
        View dialog_view = View.inflate(activity, R.layout.dialog_search_user, null);
        builder.setView(dialog_view);
        final EditText et_user_taxilicense = (EditText) dialog_view.findViewById(R.id.et_user_taxilicense);
        final EditText et_user_carlicense = (EditText) dialog_view.findViewById(R.id.et_user_carlicense);
        //按钮
        TextView bt_confirm = (TextView) dialog_view.findViewById(R.id.bt_confirm);

        // The dialog is shown before the animation is attached, so the animation plays on the view
        // as it first appears.
        AlertDialog dialog = builder.create();
        dialog.show();

        //动画组
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
        alphaAnimation.setDuration(300);
        AnimationSet animations = new AnimationSet(true);
        animations.addAnimation(scaleAnimation);
        animations.addAnimation(alphaAnimation);
        dialog_view.setAnimation(animations);
        //监听
        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取编辑框的值
                String user_taxilicense = et_user_taxilicense.getText().toString().trim();
                String user_carlicense = et_user_carlicense.getText().toString().trim();
                //如果为空则提示
                if ("".equals(user_taxilicense) && "".equals(user_carlicense)) {
                    Toast.makeText(activity, "请输入营运号或车牌号", Toast.LENGTH_SHORT).show();
                } else {
                    initData(user_taxilicense, user_carlicense);
                }
            }
        });
    }


    /**
     * 刷新数据
     * 查询参数 user_taxilicense      营运号
     * 查询参数 user_carlicense    车牌号
     */
    protected void initData(String user_taxilicense, String user_carlicense) {
        // The endpoint is the base URL saved under SP_choose_base_url with the contacts path
        // appended.
        String url = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "")
                + "api/getAdapterContactsAll.do";
        // Built as an anonymous JSONObject subclass whose initializer block reads the two
        // parameters; empty strings here request the unfiltered list.
        JSONObject reqData = new JSONObject() {
            {
                put("user_taxilicense", user_taxilicense);
                put("user_carlicense", user_carlicense);
            }
        };
        HttpService.post(url, reqData, new IRequestCallBack() {
            @Override
            public void onSuccess(final String code, final String data) {
                // The response code is ignored; the data string alone is parsed as the array of
                // rows.
                list = JSONArray.parseArray(data);
                // A null result is treated as an empty list, so a search with no matches clears
                // the old rows.
                if (list == null) {
                    list = new JSONArray();
                }
                adapter.setList(list);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(final String data) {
                // On failure the current rows stay on screen, and a toast appears only when the
                // error text is non-empty.
                if (!"".equals(data)) {
                    ToastView.showShort(activity, data);
                }
            }
        });
    }

}
