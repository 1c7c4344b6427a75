/*
 * Fetches voice records from the server and shows them in a ListView through Adapter_TalkIE. The
 * item button callback receives a row's JSON record and plays its "voicefile", built from the
 * configured voice URL prefix, through one MediaPlayer at a time. Each new play, a completion, an
 * error and onDestroy all release that player and clear the field. onResume and onPause write the
 * shared running flag and screen name.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.melvelin.adapter.Adapter_TalkIE;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

/**
 * 我听过我说
 */
public class Activity_VerticalTalkIE extends BaseActivity {

    private ListView listview;
    private JSONArray list;
    private Adapter_TalkIE adapter;

    /**
     * Parsed once from the stored "SP_user" JSON; initData reads its "token_jwt" and "id".
     */
    private JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    private final Activity activity = this;
    /**
     * At most one player exists; it is replaced on each play and nulled on completion, error or
     * destroy.
     */
    private MediaPlayer mPlayerVoiceHistory;
    private final String TAG = "Activity_VerticalTalkIE";
    /**
     * Read at construction; file names are appended directly, so the prefix must end with any
     * separator it needs.
     */
    private String APK_CONF_VOICE_URL = Utils_SharedPreferences.getPreferences().getString("APK_CONF_VOICE_URL", "");

    private CallBack_ItemButton callBackItemButton = new CallBack_ItemButton() {
        /**
         * 按钮监听事件
         */
        @Override
        public void onMeClick(final int i, final Object object) {
            // The adapter passes the row's record as the object; its "voicefile" names the audio.
            JSONObject beanTalkIE = (JSONObject) object;
            // 播放语音
            voice_play_history(beanTalkIE.getString("voicefile"));

            // This toast appears right after playback is requested, before asynchronous
            // preparation finishes.
            Toast.makeText(activity, "播放录音", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * 创建页面
     *
     * @param savedInstanceState 参数
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 设置全屏 */
        final int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(flag);
        setContentView(R.layout.activity_vertical_talkie);

        /* 返回事件监听 */
        this.findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                activity.finish();
            }
        });

        this.listview = this.findViewById(R.id.listview);
        this.list = new JSONArray();
        // The adapter starts with an empty array and is given the parsed list only after a
        // non-empty response.
        this.adapter = new Adapter_TalkIE(this.activity, this.list, this.callBackItemButton);
        this.listview.setAdapter(this.adapter);

        // The request is sent as soon as the views are bound.
        initData();
    }

    /**
     * 页面更新
     */
    @Override
    protected void onResume() {
        super.onResume();
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "1");
        Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", "Activity_VerticalTalkIE");
    }

    /**
     * 页面暂停
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "0");
    }

    /**
     * 页面销毁
     */
    @Override
    protected void onDestroy() {
        // Releases the player before super.onDestroy so no playback outlives the page.
        if (mPlayerVoiceHistory != null) {
            mPlayerVoiceHistory.reset();
            mPlayerVoiceHistory.release();
            mPlayerVoiceHistory = null;
        }
        super.onDestroy();
    }

    /**
     * 加载列表，初始化数据
     */
    protected void initData() {
        // 参数设置
        RequestParams params = new RequestParams();
        // Builds the token plus a JSON "data" string of user id and Unix seconds, e.g.
        // 1700000000123 ms becomes 1700000000.
        params.addBodyParameter("token_jwt", beanUser.getString("token_jwt"));
        params.addBodyParameter("data", new JSONObject() {
            {
                put("user_id", beanUser.getString("id"));
                put("timestamp", System.currentTimeMillis() / 1000);
            }
        }.toJSONString());

        // Posts an empty JSON body to the chosen base URL plus the list path.
        HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/getAdapterTalkIe.do",
                new JSONObject(),
                new IRequestCallBack() {
                    @Override
                    public void onSuccess(final String message, final String data) {
                        // 数据加载成功
                        list = JSONArray.parseArray(data);
                        // Only a non-empty result reaches the adapter; a null or empty parse
                        // leaves the rows already shown.
                        if (list != null && list.size() > 0) {
                            adapter.setList(list);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(final String message) {
                        // 加载失败
                        if (!"".equals(message)) {
                            // 显示弹出信息
                            ToastView.showShort(activity, message);
                        }
                    }
                });

    }

    /*
     * 播放历史记录语音文件
     */
    protected void voice_play_history(final String file) {
        try {
            // Releasing any earlier player means a new tap stops the clip that is playing.
            if (mPlayerVoiceHistory != null) {
                mPlayerVoiceHistory.reset();
                mPlayerVoiceHistory.release();
                mPlayerVoiceHistory = null;
            }

            mPlayerVoiceHistory = new MediaPlayer();
            mPlayerVoiceHistory.setDataSource(APK_CONF_VOICE_URL + file);
            mPlayerVoiceHistory.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    // Playback starts only once asynchronous preparation completes.
                    mPlayerVoiceHistory.start();
                }
            });

            mPlayerVoiceHistory.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    // Frees the player when the clip ends, so the next play starts from a null
                    // field.
                    if (mPlayerVoiceHistory != null) {
                        mPlayerVoiceHistory.reset();
                        mPlayerVoiceHistory.release();
                        mPlayerVoiceHistory = null;
                    }
                }
            });

            // Returns at once; the prepared listener above starts the audio.
            mPlayerVoiceHistory.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // If setup throws, for example from setDataSource, the partly built player is released
            // and the field cleared.
            if (mPlayerVoiceHistory != null) {
                mPlayerVoiceHistory.reset();
                mPlayerVoiceHistory.release();
                mPlayerVoiceHistory = null;
            }
        }
    }
}
