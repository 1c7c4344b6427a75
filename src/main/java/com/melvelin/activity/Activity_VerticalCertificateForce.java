/*
 * Lets the user pick photos for up to seven certificate types, upload them together as Base64, and
 * see the server's review status and expiry dates. onCreate reads seven 0/1 flags from shared
 * preferences, builds a list of the enabled items packed two per row by insertJsonArray, and sums
 * the flags into openCount. initData then loads the user record, and handler copies its image URLs
 * and status into the list and text fields. Tapping an item stores a prefix and opens
 * showAlertPhoto; onActivityResult uses that prefix to route the returned file path into a
 * filepath field and the matching list entry. actionSubmit posts only when every enabled item has
 * a chosen file.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.system.amap.AmapGpsAndroid8Service;
import com.system.permission.PermissionCamera;
import com.system.permission.PermissionStorage;
import com.melvelin.adapter.Adapter_AllCertificate;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.utils.DialogHelper;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Util_Device;
import com.melvelin.utils.Utils_Base64;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.utils.ztakevideo.Activity_PickPhoto;
import com.melvelin.utils.ztakevideo.Activity_TakePhoto;
import com.melvelin.view.ToastView;

public class Activity_VerticalCertificateForce extends BaseActivity {

    /**
     * Log tag passed to MyLogger; the permission callback below logs under its own literal
     * instead.
     */
    private static final String TAG = "Activity_VerticalCertificateForce";

    private JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    private Activity activity = this;
    /**
     * Each flag is a preference string parsed with Integer.parseInt, so the stored value must be a
     * decimal integer or building the activity throws NumberFormatException. Only a value of
     * exactly 1 adds an item to the list, but the raw value is what gets added into openCount. The
     * first three default to 1 and the last four to 0.
     */
    private int is_jdk = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CERTIFICATE_JDK", "1"));
    private int is_cl = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CERTIFICATE_CL", "1"));
    private int is_zgz = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CERTIFICATE_ZGZ", "1"));
    private int is_yyz = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CERTIFICATE_YYZ", "0"));
    private int is_jsz = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CERTIFICATE_JSZ", "0"));
    private int is_xsz = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CERTIFICATE_XSZ", "0"));
    private int is_sfz = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CERTIFICATE_SFZ", "0"));

    //http
    private JSONObject beanUserLast;
    //控件
    private ListView listview;
    private EditText et_status_check;//审核状态 1 待审核 2 通过 3 拒绝
    private EditText et_time_jdk;//服务监督卡有效期
    private EditText et_time_zgz;//从业资格证有效期
    /**
     * Renders the rows of list and reports item taps through callBackItemButton, which casts the
     * object it receives to JSONObject.
     */
    private Adapter_AllCertificate adapter;
    /**
     * Two-level array: each element is a row JSONArray holding one or two item objects with the
     * keys type, url, title and filepath. Every search by type here walks both levels.
     */
    private JSONArray list;
    /**
     * Shown while an upload is in progress; its visibility is changed only through handlerPb.
     */
    private ProgressBar pb;

    //图片
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //布局延伸到状态栏
        View decorView = getWindow().getDecorView();
        // Lets the layout draw behind the status bar while keeping the content insets stable.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_vertical_certificate);

        //返回
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Android 8 and later, a running location service is stopped and then started
                // again before the screen closes. onCreate runs the same sequence once when the
                // screen opens.
                if (Util_Device.isAndroid8UP() && AmapGpsAndroid8Service.isServiceRunning(activity, "com.system.amap.AmapGpsAndroid8Service")) {
                    MyLogger.log(TAG, "杀死定位服务后重启");
                    Intent it3 = new Intent();
                    it3.setAction("com.system.amap.AmapGpsAndroid8Service");
                    // Setting the package makes the action-based intent explicit, which Android
                    // requires for startService and stopService from API 21 on.
                    it3.setPackage(activity.getPackageName());
                    activity.stopService(it3);

                    Intent it4 = new Intent();
                    it4.setAction("com.system.amap.AmapGpsAndroid8Service");
                    it4.setPackage(getPackageName());
                    activity.startService(it4);
                }
                activity.finish();
            }
        });

        //提交
        findViewById(R.id.ll_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSubmit();
            }
        });

        // Same stop-and-start sequence as the back button, run each time this activity is created.
        if (Util_Device.isAndroid8UP() && AmapGpsAndroid8Service.isServiceRunning(activity, "com.system.amap.AmapGpsAndroid8Service")) {
            MyLogger.log(TAG, "杀死定位服务后重启");

            Intent it3 = new Intent();
            it3.setAction("com.system.amap.AmapGpsAndroid8Service");
            it3.setPackage(activity.getPackageName());
            activity.stopService(it3);

            Intent it4 = new Intent();
            it4.setAction("com.system.amap.AmapGpsAndroid8Service");
            it4.setPackage(getPackageName());
            activity.startService(it4);
        }

        pb = findViewById(R.id.pb);

        et_status_check = findViewById(R.id.et_status_check);
        et_time_jdk = findViewById(R.id.et_time_jdk);
        et_time_zgz = findViewById(R.id.et_time_zgz);

        //图片
        imageLoader = ImageLoader.getInstance();
        // Universal Image Loader is a process-wide singleton; it is configured with defaults
        // before the adapter receives it.
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        // Loading, empty-URI and failed states all show the same placeholder drawable. Because
        // both caches are off, every display loads the image from its source again.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.zz_common_nanpi)
                .showImageForEmptyUri(R.drawable.zz_common_nanpi)
                .showImageOnFail(R.drawable.zz_common_nanpi)
                .cacheInMemory(false)
                .cacheOnDisk(false).build();

        //计算必须项数量
        openCount = openCount + is_jdk;
        openCount = openCount + is_cl;
        openCount = openCount + is_zgz;
        openCount = openCount + is_yyz;
        openCount = openCount + is_jsz;
        openCount = openCount + is_xsz;
        // openCount now holds the sum of the seven flags. With the defaults that is 1+1+1+0+0+0+0
        // = 3, the number of chosen files actionSubmit will require.
        openCount = openCount + is_sfz;

        //列表初始化
        listview = findViewById(R.id.listview);
        // Items are appended in a fixed order, and insertJsonArray packs them two per row. With
        // the defaults the result is [[jdk, cl], [zgz]].
        list = new JSONArray();
        if (is_jdk == 1) {
            // Every entry starts with empty url and filepath. url is later filled from the server
            // record in handler, and filepath from the picker result in onActivityResult.
            list = insertJsonArray(list, new JSONObject() {{
                put("type", "pic_jdk");
                put("url", "");
                put("title", "服务监督卡");
                put("filepath", "");
            }});
        }

        if (is_cl == 1) {
            list = insertJsonArray(list, new JSONObject() {{
                put("type", "pic_cl");
                put("url", "");
                put("title", "人车合照");
                put("filepath", "");
            }});
        }

        if (is_zgz == 1) {
            list = insertJsonArray(list, new JSONObject() {{
                put("type", "pic_zgz");
                put("url", "");
                put("title", "从业资格证");
                put("filepath", "");
            }});
        }

        if (is_yyz == 1) {
            list = insertJsonArray(list, new JSONObject() {{
                put("type", "pic_yyz");
                put("url", "");
                put("title", "营运证");
                put("filepath", "");
            }});
        }

        if (is_jsz == 1) {
            list = insertJsonArray(list, new JSONObject() {{
                put("type", "pic_jsz");
                put("url", "");
                put("title", "驾驶证");
                put("filepath", "");
            }});
        }

        if (is_xsz == 1) {
            list = insertJsonArray(list, new JSONObject() {{
                put("type", "pic_xsz");
                put("url", "");
                put("title", "行驶证");
                put("filepath", "");
            }});
        }

        if (is_sfz == 1) {
            list = insertJsonArray(list, new JSONObject() {{
                put("type", "pic_sfz");
                put("url", "");
                put("title", "身份证");
                put("filepath", "");
            }});
        }

        // The adapter is attached before initData runs, so the list already exists with empty urls
        // while the user record is still loading.
        adapter = new Adapter_AllCertificate(activity, list, imageLoader, callBackItemButton);
        listview.setAdapter(adapter);

        //初始化
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the app as in the foreground and records this activity's name. onPause resets only
        // the running flag, so the recorded name stays after the screen goes to the background.
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "1");
        Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", "Activity_VerticalCertificateForce");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "0");
    }

    /**
     * Maps a tapped item's type to the prefix that onActivityResult later uses to choose which
     * filepath field and list entry get the returned path. The prefix must therefore be set before
     * showAlertPhoto launches a picker. A type other than the seven leaves prefix unchanged and
     * opens no dialog.
     */
    private CallBack_ItemButton callBackItemButton = new CallBack_ItemButton() {
        @Override
        public void onMeClick(int position, Object obj) {
            JSONObject beanItem = (JSONObject) obj;
            // The checks are independent ifs rather than else-ifs. Since each type string matches
            // at most one of them, at most one dialog opens per tap.
            if ("pic_jdk".equals(beanItem.getString("type"))) {
                prefix = "jdk_";
                showAlertPhoto();
            }
            if ("pic_cl".equals(beanItem.getString("type"))) {
                prefix = "cl_";
                showAlertPhoto();
            }
            if ("pic_zgz".equals(beanItem.getString("type"))) {
                prefix = "zgz_";
                showAlertPhoto();
            }
            if ("pic_yyz".equals(beanItem.getString("type"))) {
                prefix = "yyz_";
                showAlertPhoto();
            }
            if ("pic_jsz".equals(beanItem.getString("type"))) {
                prefix = "jsz_";
                showAlertPhoto();
            }
            if ("pic_xsz".equals(beanItem.getString("type"))) {
                prefix = "xsz_";
                showAlertPhoto();
            }
            if ("pic_sfz".equals(beanItem.getString("type"))) {
                prefix = "sfz_";
                showAlertPhoto();
            }
        }
    };

    //进度条显示/隐藏
    private Handler handlerPb = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 0 hides the progress bar and what 1 shows it; any other value is ignored. The
            // Handler is built while the activity is constructed, so its messages run on that
            // thread even if the HTTP callbacks do not.
            switch (msg.what) {
                case 0: {
                    pb.setVisibility(View.GONE);
                    break;
                }
                case 1: {
                    pb.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    };

    /**
     * Applies a freshly loaded beanUserLast to the screen and ignores msg.what. It must run only
     * after initData has assigned beanUserLast, because every step below reads from it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //处理list
            for (int i = 0; i < list.size(); i++) {
                JSONArray array = list.getJSONArray(i);
                for (int j = 0; j < array.size(); j++) {
                    JSONObject vo = array.getJSONObject(j);
                    if ("pic_jdk".equals(vo.getString("type"))) {
                        vo.put("url", beanUserLast.getString("pic_jdk"));
                        break;
                    }
                }
            }
            for (int i = 0; i < list.size(); i++) {
                JSONArray array = list.getJSONArray(i);
                for (int j = 0; j < array.size(); j++) {
                    JSONObject vo = array.getJSONObject(j);
                    if ("pic_cl".equals(vo.getString("type"))) {
                        vo.put("url", beanUserLast.getString("pic_cl"));
                        break;
                    }
                }
            }
            for (int i = 0; i < list.size(); i++) {
                JSONArray array = list.getJSONArray(i);
                for (int j = 0; j < array.size(); j++) {
                    JSONObject vo = array.getJSONObject(j);
                    if ("pic_zgz".equals(vo.getString("type"))) {
                        vo.put("url", beanUserLast.getString("pic_zgz"));
                        break;
                    }
                }
            }
            for (int i = 0; i < list.size(); i++) {
                JSONArray array = list.getJSONArray(i);
                for (int j = 0; j < array.size(); j++) {
                    JSONObject vo = array.getJSONObject(j);
                    if ("pic_yyz".equals(vo.getString("type"))) {
                        vo.put("url", beanUserLast.getString("pic_yyz"));
                        break;
                    }
                }
            }
            for (int i = 0; i < list.size(); i++) {
                JSONArray array = list.getJSONArray(i);
                for (int j = 0; j < array.size(); j++) {
                    JSONObject vo = array.getJSONObject(j);
                    if ("pic_jsz".equals(vo.getString("type"))) {
                        vo.put("url", beanUserLast.getString("pic_jsz"));
                        break;
                    }
                }
            }
            for (int i = 0; i < list.size(); i++) {
                JSONArray array = list.getJSONArray(i);
                for (int j = 0; j < array.size(); j++) {
                    JSONObject vo = array.getJSONObject(j);
                    if ("pic_xsz".equals(vo.getString("type"))) {
                        vo.put("url", beanUserLast.getString("pic_xsz"));
                        break;
                    }
                }
            }
            for (int i = 0; i < list.size(); i++) {
                JSONArray array = list.getJSONArray(i);
                for (int j = 0; j < array.size(); j++) {
                    JSONObject vo = array.getJSONObject(j);
                    if ("pic_sfz".equals(vo.getString("type"))) {
                        vo.put("url", beanUserLast.getString("pic_sfz"));
                        break;
                    }
                }
            }

            // Hands the updated list to the adapter and asks it to redraw with the new urls.
            adapter.setList(list);
            adapter.notifyDataSetChanged();

            //0 未上传 1 待审核 2 通过
            switch (beanUserLast.getIntValue("status_check")) {
                case 0: {
                    et_status_check.setText("未上传");
                }
                break;
                case 1: {
                    et_status_check.setText("等待审核");
                    // An empty string or "-1" from the server is shown as "- - -"; any other value
                    // is shown as given. For example, time_jdk "-1" shows the placeholder.
                    if ("".equals(beanUserLast.getString("time_jdk")) || "-1".equals(beanUserLast.getString("time_jdk"))) {
                        et_time_jdk.setText("- - -");
                    } else {
                        et_time_jdk.setText(beanUserLast.getString("time_jdk"));
                    }
                    if ("".equals(beanUserLast.getString("time_zgz")) || "-1".equals(beanUserLast.getString("time_zgz"))) {
                        et_time_zgz.setText("- - -");
                    } else {
                        et_time_zgz.setText(beanUserLast.getString("time_zgz"));
                    }
                }
                break;
                case 2: {
                    et_status_check.setText("认证通过");
                    if ("".equals(beanUserLast.getString("time_jdk")) || "-1".equals(beanUserLast.getString("time_jdk"))) {
                        et_time_jdk.setText("- - -");
                    } else {
                        et_time_jdk.setText(beanUserLast.getString("time_jdk"));
                    }
                    if ("".equals(beanUserLast.getString("time_zgz")) || "-1".equals(beanUserLast.getString("time_zgz"))) {
                        et_time_zgz.setText("- - -");
                    } else {
                        et_time_zgz.setText(beanUserLast.getString("time_zgz"));
                    }
                }
                break;
                default:
                    break;
            }
        }
    };//链接数据

    /**
     * Offers two sources for the same item. Index 0 opens Activity_TakePhoto with request code
     * 3022, but only after the camera permission check passes. Index 1 opens Activity_PickPhoto
     * with 3023, with no permission check here. Both results are handled alike in
     * onActivityResult, where the current prefix picks the target.
     */
    public void showAlertPhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("");
        builder.setIcon(R.drawable.ic_launcher);
        String[] strLevel = new String[]{
                "直接拍照",
                "相册选择"
        };

        builder.setItems(strLevel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0: {
                        //摄像头权限
                        if (PermissionCamera.isPermissionOpen(activity)) {
                            //权限正常打开
                            Intent it2 = new Intent(activity, Activity_TakePhoto.class);
                            // 3022 is the code onActivityResult matches for a camera result.
                            startActivityForResult(it2, 3022);
                        } else {
                            //未获取到权限
                            showDialogCamera();
                        }
                        break;
                    }
                    case 1: {
                        Intent it2 = new Intent(activity, Activity_PickPhoto.class);
                        // 3023 is the code onActivityResult matches for a gallery result.
                        startActivityForResult(it2, 3023);
                    }
                    break;
                    default:
                        break;
                }
            }
        });

        builder.setIcon(R.drawable.ic_launcher);
        builder.create().show();
    }//选择窗口 相册、拍照

    //按顺序增加项目，如果项目刚满两个，则跳转下一个
    public JSONArray insertJsonArray(JSONArray srcArray, JSONObject srcData) {
        JSONArray jsonArray;
        // Mutates srcArray and returns the same object. An empty array gets a new row [d]. If the
        // last row has one item, d joins it; if it has two, a new row [d] is started. For example,
        // inserting a, b, c gives [[a]], then [[a, b]], then [[a, b], [c]]. A last row of any
        // other size only logs, and the array is left as it was.
        if (srcArray.size() == 0) {
            jsonArray = srcArray;
            jsonArray.add(new JSONArray() {
                {
                    add(srcData);
                }
            });
        } else {
            if (srcArray.getJSONArray(srcArray.size() - 1).size() == 1) {
                jsonArray = srcArray;
                jsonArray.getJSONArray(jsonArray.size() - 1).add(srcData);
            } else if (srcArray.getJSONArray(srcArray.size() - 1).size() == 2) {
                jsonArray = srcArray;
                jsonArray.add(new JSONArray() {
                    {
                        add(srcData);
                    }
                });
            } else {
                // Rows built only through this method hold one or two items, so this branch is
                // reached only if list is filled some other way.
                jsonArray = srcArray;
                MyLogger.log("jsonArray:" + jsonArray.toJSONString());
            }
        }

        return jsonArray;
    }//数组中插入一个元素

    //上传的文件路径，jdk_ zgz_ 等来表示
    private String prefix = "";
    //服务监督卡本地地址
    private String filepath_jdk = "";
    //人车合照
    private String filepath_cl = "";
    //从业资格证本地地址
    private String filepath_zgz = "";
    //营运证本地地址
    private String filepath_yyz = "";
    //驾驶证本地地址
    private String filepath_jsz = "";
    //行驶证本地地址
    private String filepath_xsz = "";
    //身份证本地地址
    private String filepath_sfz = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {//选择相册或拍照成功后走到这里
        // prefix, not the request code, decides which field is updated, and both request codes run
        // identical branches. The path comes from the DATA_RETURN_FILEPATH extra. It is stored in
        // a filepath field for actionSubmit and copied into the list item's filepath for display.
        super.onActivityResult(requestCode, resultCode, data);
        //通过requestCode判断所属任务

        try {
            switch (requestCode) {
                case 3022: {
                    switch (prefix) {
                        case "jdk_": {
                            // Example: after tapping the jdk item, prefix is "jdk_", so the
                            // returned path lands in filepath_jdk and in the pic_jdk entry, while
                            // the other six fields keep their values.
                            filepath_jdk = data.getStringExtra("DATA_RETURN_FILEPATH");
                            for (int i = 0; i < list.size(); i++) {
                                JSONArray array = list.getJSONArray(i);
                                for (int j = 0; j < array.size(); j++) {
                                    JSONObject vo = array.getJSONObject(j);
                                    if ("pic_jdk".equals(vo.getString("type"))) {
                                        vo.put("filepath", filepath_jdk);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        case "cl_": {
                            filepath_cl = data.getStringExtra("DATA_RETURN_FILEPATH");
                            for (int i = 0; i < list.size(); i++) {
                                JSONArray array = list.getJSONArray(i);
                                for (int j = 0; j < array.size(); j++) {
                                    JSONObject vo = array.getJSONObject(j);
                                    if ("pic_cl".equals(vo.getString("type"))) {
                                        vo.put("filepath", filepath_cl);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        case "zgz_": {
                            filepath_zgz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            for (int i = 0; i < list.size(); i++) {
                                JSONArray array = list.getJSONArray(i);
                                for (int j = 0; j < array.size(); j++) {
                                    JSONObject vo = array.getJSONObject(j);
                                    if ("pic_zgz".equals(vo.getString("type"))) {
                                        vo.put("filepath", filepath_zgz);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        case "yyz_": {
                            filepath_yyz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            for (int i = 0; i < list.size(); i++) {
                                JSONArray array = list.getJSONArray(i);
                                for (int j = 0; j < array.size(); j++) {
                                    JSONObject vo = array.getJSONObject(j);
                                    if ("pic_yyz".equals(vo.getString("type"))) {
                                        vo.put("filepath", filepath_yyz);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        case "jsz_": {
                            filepath_jsz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            for (int i = 0; i < list.size(); i++) {
                                JSONArray array = list.getJSONArray(i);
                                for (int j = 0; j < array.size(); j++) {
                                    JSONObject vo = array.getJSONObject(j);
                                    if ("pic_jsz".equals(vo.getString("type"))) {
                                        vo.put("filepath", filepath_jsz);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        case "xsz_": {
                            filepath_xsz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            for (int i = 0; i < list.size(); i++) {
                                JSONArray array = list.getJSONArray(i);
                                for (int j = 0; j < array.size(); j++) {
                                    JSONObject vo = array.getJSONObject(j);
                                    if ("pic_xsz".equals(vo.getString("type"))) {
                                        vo.put("filepath", filepath_xsz);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        case "sfz_": {
                            filepath_sfz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            for (int i = 0; i < list.size(); i++) {
                                JSONArray array = list.getJSONArray(i);
                                for (int j = 0; j < array.size(); j++) {
                                    JSONObject vo = array.getJSONObject(j);
                                    if ("pic_sfz".equals(vo.getString("type"))) {
                                        vo.put("filepath", filepath_sfz);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
                // Gallery result, handled exactly like the camera branch above.
                case 3023: {
                    switch (prefix) {
                        case "jdk_": {
                            filepath_jdk = data.getStringExtra("DATA_RETURN_FILEPATH");
                            for (int i = 0; i < list.size(); i++) {
                                JSONArray array = list.getJSONArray(i);
                                for (int j = 0; j < array.size(); j++) {
                                    JSONObject vo = array.getJSONObject(j);
                                    if ("pic_jdk".equals(vo.getString("type"))) {
                                        vo.put("filepath", filepath_jdk);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        case "cl_": {
                            filepath_cl = data.getStringExtra("DATA_RETURN_FILEPATH");
                            for (int i = 0; i < list.size(); i++) {
                                JSONArray array = list.getJSONArray(i);
                                for (int j = 0; j < array.size(); j++) {
                                    JSONObject vo = array.getJSONObject(j);
                                    if ("pic_cl".equals(vo.getString("type"))) {
                                        vo.put("filepath", filepath_cl);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        case "zgz_": {
                            filepath_zgz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            for (int i = 0; i < list.size(); i++) {
                                JSONArray array = list.getJSONArray(i);
                                for (int j = 0; j < array.size(); j++) {
                                    JSONObject vo = array.getJSONObject(j);
                                    if ("pic_zgz".equals(vo.getString("type"))) {
                                        vo.put("filepath", filepath_zgz);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        case "yyz_": {
                            filepath_yyz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            for (int i = 0; i < list.size(); i++) {
                                JSONArray array = list.getJSONArray(i);
                                for (int j = 0; j < array.size(); j++) {
                                    JSONObject vo = array.getJSONObject(j);
                                    if ("pic_yyz".equals(vo.getString("type"))) {
                                        vo.put("filepath", filepath_yyz);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        case "jsz_": {
                            filepath_jsz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            for (int i = 0; i < list.size(); i++) {
                                JSONArray array = list.getJSONArray(i);
                                for (int j = 0; j < array.size(); j++) {
                                    JSONObject vo = array.getJSONObject(j);
                                    if ("pic_jsz".equals(vo.getString("type"))) {
                                        vo.put("filepath", filepath_jsz);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        case "xsz_": {
                            filepath_xsz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            for (int i = 0; i < list.size(); i++) {
                                JSONArray array = list.getJSONArray(i);
                                for (int j = 0; j < array.size(); j++) {
                                    JSONObject vo = array.getJSONObject(j);
                                    if ("pic_xsz".equals(vo.getString("type"))) {
                                        vo.put("filepath", filepath_xsz);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        case "sfz_": {
                            filepath_sfz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            for (int i = 0; i < list.size(); i++) {
                                JSONArray array = list.getJSONArray(i);
                                for (int j = 0; j < array.size(); j++) {
                                    JSONObject vo = array.getJSONObject(j);
                                    if ("pic_sfz".equals(vo.getString("type"))) {
                                        vo.put("filepath", filepath_sfz);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
                default:
                    break;
            }

            // Runs for any request code, including codes with no matching case, once no exception
            // has occurred.
            adapter.setList(list);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }//拍照或相册选择回调

    /**
     * Posts an empty JSON object to the getUserInfo endpoint. The base URL from SP_choose_base_url
     * is joined by plain concatenation, so it must end with a slash for the path to form
     * correctly. On failure nothing is updated, and the page keeps its empty urls and blank
     * status.
     */
    protected void initData() {//填充页面内容
        JSONObject object = new JSONObject();
        HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/getUserInfo.do", object, new IRequestCallBack() {
            @Override
            public void onSuccess(String s1, String s2) {
                // The response body s2 is parsed and stored before the message is sent, so handler
                // always sees the new record.
                beanUserLast = JSONObject.parseObject(s2);
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(String s) {

            }
        });
    }

    //需要上传的证件数量
    private int openCount = 0;

    //提交
    protected void actionSubmit() {
        //已认证进行提示
        //1 待审核 2 通过
        if (beanUserLast != null && beanUserLast.getIntValue("status_check") == 1) {
            Toast.makeText(activity, "正在等待审核 无需重复上传", Toast.LENGTH_SHORT).show();
            return;
        }
        // Status 1 (waiting for review) and 2 (approved) block resubmission. If beanUserLast is
        // still null because initData has not succeeded, both guards are skipped and submission
        // goes ahead.
        if (beanUserLast != null && beanUserLast.getIntValue("status_check") == 2) {
            Toast.makeText(activity, "资料已经认证 无需重复操作", Toast.LENGTH_SHORT).show();
            return;
        }

        // Each non-empty filepath is Base64-encoded under the key file_<type> and counted. Only
        // enabled items can be tapped, so this count equals openCount only when every enabled item
        // has a file.
        JSONObject object = new JSONObject();
        int tempOpenCount = 0;
        if (!"".equals(filepath_jdk)) {
            object.put("file_jdk", Utils_Base64.fileToBase64(filepath_jdk));
            tempOpenCount++;
        }
        if (!"".equals(filepath_cl)) {
            object.put("file_cl", Utils_Base64.fileToBase64(filepath_cl));
            tempOpenCount++;
        }
        if (!"".equals(filepath_zgz)) {
            object.put("file_zgz", Utils_Base64.fileToBase64(filepath_zgz));
            tempOpenCount++;
        }
        if (!"".equals(filepath_yyz)) {
            object.put("file_yyz", Utils_Base64.fileToBase64(filepath_yyz));
            tempOpenCount++;
        }
        if (!"".equals(filepath_jsz)) {
            object.put("file_jsz", Utils_Base64.fileToBase64(filepath_jsz));
            tempOpenCount++;
        }
        if (!"".equals(filepath_xsz)) {
            object.put("file_xsz", Utils_Base64.fileToBase64(filepath_xsz));
            tempOpenCount++;
        }
        if (!"".equals(filepath_sfz)) {
            object.put("file_sfz", Utils_Base64.fileToBase64(filepath_sfz));
            tempOpenCount++;
        }
        // Example with the defaults: choosing only jdk and cl gives tempOpenCount 2 against
        // openCount 3, so a toast is shown and no request is sent.
        if (openCount != tempOpenCount) {
            Toast.makeText(activity, "必需全部上传 请您补齐", Toast.LENGTH_SHORT).show();
            return;
        }

        // Shows the progress bar before posting; both callbacks hide it again through handlerPb.
        handlerPb.sendEmptyMessage(1);
        HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/uploadUserCertificates.do", object, new IRequestCallBack() {
            @Override
            public void onSuccess(String s1, String s2) {
                handlerPb.sendEmptyMessage(0);
                // A non-empty s1 is shown as a message. initData then reloads the record so the
                // new status and server urls appear, while the chosen filepath fields keep their
                // values.
                if (!"".equals(s1)) {
                    new ToastView(activity, s1).showShort();
                }
                initData();
            }

            @Override
            public void onFailure(String s) {
                // Only the failure text is shown. The chosen files stay set, so pressing submit
                // again resends them.
                handlerPb.sendEmptyMessage(0);
                if (!"".equals(s)) {
                    ToastView.showShort(activity, s);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        MyLogger.log("Activity_VerticalCertificate", "权限获取 requestCode:" + requestCode);
        MyLogger.log("Activity_VerticalCertificate", "权限获取 permissions:" + JSON.toJSONString(permissions));
        MyLogger.log("Activity_VerticalCertificate", "权限获取 grantResults:" + JSON.toJSONString(grantResults));

        // flag becomes true when any permission in the result was denied and
        // shouldShowRequestPermissionRationale returns false for it; for a denied permission, that
        // is the state in which the system will not prompt again. Example: grantResults [DENIED]
        // with rationale false sets flag; with rationale true, flag stays false and no dialog
        // appears.
        boolean flag = false;
        for (int i = 0; i < grantResults.length; i++) {
            boolean showRequest = true;
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                //是否需要重新申请
                showRequest = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
                if (!showRequest) {
                    flag = true;
                }
            }
        }
        //10006 摄像头权限
        if (requestCode == 10006 && flag) {
            // The confirm button opens this app's settings page through goToSetting; the cancel
            // button is given no callback.
            DialogHelper.Confirm(activity, "提示", "摄像头拍照权限被您禁止了，如需开启请前往手机设置页面中打开", "确定前往", new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    goToSetting();
                }
            }, "取消", null);
        }
        //10007 相册权限
        if (requestCode == 10007 &&
                flag) {
            // Same confirm dialog as above, differing only in the message text.
            DialogHelper.Confirm(activity, "提示", "读取相册权限被您禁止了，如需开启请前往手机设置页面中打开", "确定前往", new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    goToSetting();
                }
            }, "取消", null);
        }
    }//权限授权请求回调

    /**
     * Opens the system app-details screen for this package. NEW_TASK, NO_HISTORY and
     * EXCLUDE_FROM_RECENTS keep the settings screen out of this app's back stack and out of the
     * recent-apps list.
     */
    public void goToSetting() {
        Intent localIntent = new Intent();
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.setData(Uri.parse("package:" + getPackageName()));
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        localIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(localIntent);
    }//跳转到应用设置页面

    public void showDialogCamera() {
        //弹窗口需要定制所以这里自己写
        final android.app.AlertDialog.Builder alertbBuilder = new android.app.AlertDialog.Builder(activity);
        FrameLayout container = (FrameLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_check_permission_camera, null);
        alertbBuilder.setView(container);
        alertbBuilder.setCancelable(false);
        final android.app.AlertDialog dialog = alertbBuilder.create();
        // A transparent window background lets the layout's own background and shape show through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        //控件获取
        TextView tv_cancel = container.findViewById(R.id.tv_cancel);
        TextView tv_confirm = container.findViewById(R.id.tv_confirm);
        //点击事件
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Dismisses first, then calls PermissionCamera.openPermissionSetting.
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                PermissionCamera.openPermissionSetting(activity);
            }
        });
        dialog.show();
    }//自定义弹窗 引导至摄像头权限修改

    /**
     * Same dialog and layout as showDialogCamera; only the confirm action differs, calling
     * PermissionStorage.openPermissionSetting.
     */
    public void showDialogPhoto() {
        //弹窗口需要定制所以这里自己写
        final android.app.AlertDialog.Builder alertbBuilder = new android.app.AlertDialog.Builder(activity);
        FrameLayout container = (FrameLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_check_permission_camera, null);
        alertbBuilder.setView(container);
        alertbBuilder.setCancelable(false);
        final android.app.AlertDialog dialog = alertbBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        //控件获取
        TextView tv_cancel = container.findViewById(R.id.tv_cancel);
        TextView tv_confirm = container.findViewById(R.id.tv_confirm);
        //点击事件
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                PermissionStorage.openPermissionSetting(activity);
            }
        });
        dialog.show();
    }//自定义弹窗 引导至存储权限修改

}
