/*
 * Collects feedback text and checks its length before acknowledging it. onCreate sets a
 * full-screen layout with the keyboard hidden at start, makes the back area finish the screen, and
 * makes the submit area run the checks. onResume records this screen as the last one run.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.utils.Utils_SharedPreferences;

/**
 * 描述：意见反馈
 **/
public class Activity_VerticalFeedbak extends BaseActivity {

    private static final String tag = "Activity_VerticalDespireDetail";

    private JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    private Activity activity = this;

    private FrameLayout ll_submit;
    private EditText et_feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏状态栏透明化
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // 默认隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_vertical_feedbak);

        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        ll_submit = (FrameLayout) findViewById(R.id.ll_submit);

        et_feedback = (EditText) findViewById(R.id.et_feedback);

        ll_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 获取当前用户反馈数据
                String content = et_feedback.getText().toString();
                // An empty box gets its own prompt before the length check runs.
                if("".equals(content)){
                    Toast.makeText(activity, "请输入反馈内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Length counts Java chars: 9 characters is rejected, 10 and 500 pass, and 501 is
                // rejected.
                if(content.length() < 10 || content.length() > 500){
                    Toast.makeText(activity, "反馈内容字数在10至500之间 请您修改", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reached only when the length is between 10 and 500 inclusive; the entered text
                // stays in the box.
                Toast.makeText(activity, "您的反馈意见我们已经收到，感谢您，祝您生活愉快！", Toast.LENGTH_SHORT).show();

            }
        });

    }

    @Override
    protected void onResume() {
        // Stores the literal class name as the last running screen, not the tag field.
        super.onResume();
        // 记录上一次运行的Activity的名称
        Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", "Activity_VerticalFeedbak");
    }

}
