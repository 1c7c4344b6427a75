/*
 * Shows the signed-in user's certificate photo slots in a two-column grid, lets the user shoot or
 * pick an image for each slot, and uploads all images as Base64 in one request. onCreate reads
 * seven per-certificate flags from shared preferences, builds the enabled slots into list with
 * insertJsonArray, sums the flags into openCount and calls initData. Tapping a slot sets prefix
 * and opens showAlertPhoto; the photo activity's result reaches onActivityResult, which uses
 * prefix to store the returned path in a filepath field and in the slot. initData loads the user
 * record into beanUserLast and hands off to handler, which fills in the server image urls and the
 * review status; actionSubmit checks that status and the photo count, uploads, then calls initData
 * again.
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
import android.provider.Settings;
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
import com.melvelin.utils.Utils_Base64;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.utils.ztakevideo.Activity_PickPhoto;
import com.melvelin.utils.ztakevideo.Activity_TakePhoto;
import com.melvelin.view.ToastView;

public class Activity_VerticalCertificate extends BaseActivity {
    /**
     * Parsed once, while the activity object is constructed and before onCreate, from the JSON
     * string stored under SP_user.
     */
    private JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    /**
     * Kept as a field so the anonymous listeners, callbacks and handlers can use this activity as
     * their Context and can start activities from it.
     */
    private Activity activity = this;
    /** --------------------- 参数变量定义 ------------------------- */
    private ProgressBar pb;
    /**
     * et_status_check receives the review status text from handler; the two date fields are
     * written only when the status is 1 or 2.
     */
    private EditText et_status_check, et_time_jdk, et_time_zgz;
    /**
     * Shared with the adapter, which receives this same loader in onCreate.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Each flag is parsed from a preference string while the object is constructed. A value of 1
     * adds that certificate's slot in onCreate, and every flag's value is added to openCount. The
     * first three default to 1 and the last four to 0. A stored value that is not an integer makes
     * Integer.parseInt throw, so the activity cannot be created.
     */
    private int is_jdk = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CERTIFICATE_JDK", "1"));
    private int is_cl = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CERTIFICATE_CL", "1"));
    private int is_zgz = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CERTIFICATE_ZGZ", "1"));
    private int is_yyz = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CERTIFICATE_YYZ", "0"));
    private int is_jsz = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CERTIFICATE_JSZ", "0"));
    private int is_xsz = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CERTIFICATE_XSZ", "0"));
    private int is_sfz = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CERTIFICATE_SFZ", "0"));

    /** --------------------- 适配器定义 ------------------------- */
    private ListView listview;
    /**
     * Grid rows: an outer JSONArray whose entries are inner JSONArrays of one or two slot objects,
     * each with type, url, title and filepath keys. onActivityResult writes filepath, handler
     * writes url, and the same instance is passed back to the adapter through setList after each
     * change.
     */
    private JSONArray list;
    private Adapter_AllCertificate adapter;

    /** --------------------- 控件与方法 ------------------------- */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);  // 默认情况下不弹出软键盘
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);   // 沉浸式
        setContentView(R.layout.activity_vertical_certificate);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen. Chosen paths live only in this instance's fields, so they are
                // dropped without any upload.
                activity.finish();
            }
        });

        findViewById(R.id.ll_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** 表单提交 */
                actionSubmit();
            }
        });

        pb = (ProgressBar) findViewById(R.id.pb);

        et_status_check = (EditText) findViewById(R.id.et_status_check);
        et_time_jdk = (EditText) findViewById(R.id.et_time_jdk);
        et_time_zgz = (EditText) findViewById(R.id.et_time_zgz);

        // ImageLoader is a process-wide singleton. init receives a default configuration built
        // from this activity each time onCreate runs.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        // The same placeholder drawable is used while loading, for an empty uri and on failure.
        // Caching in memory and on disk is turned off. These options are built here, but the
        // adapter is created without them.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.zz_common_nanpi)
                .showImageForEmptyUri(R.drawable.zz_common_nanpi)
                .showImageOnFail(R.drawable.zz_common_nanpi)
                .cacheInMemory(false).cacheOnDisk(false)
                .build();

        // openCount is the sum of all seven flags, not a count of the slots added below. It
        // becomes the exact number of photos actionSubmit requires. With the defaults,
        // 1+1+1+0+0+0+0 gives 3.
        openCount += is_jdk;
        openCount += is_cl;
        openCount += is_zgz;
        openCount += is_yyz;
        openCount += is_jsz;
        openCount += is_xsz;
        openCount += is_sfz;

        listview = findViewById(R.id.listview);

        /** 根据配置判断是否需要显示 */
        list = new JSONArray();
        // Slots are always added in the fixed order jdk, cl, zgz, yyz, jsz, xsz, sfz. With the
        // defaults only the first three are added, and insertJsonArray groups them as [[jdk, cl],
        // [zgz]]. Every slot starts with an empty url and filepath, and the type string is the key
        // that the later loops and callBackItemButton match on.
        if (is_jdk == 1) {
            list = insertJsonArray(list, new JSONObject() {
                {
                    put("type", "pic_jdk");
                    put("url", "");
                    put("title", "服务监督卡");
                    put("filepath", "");
                }
            });
        }
        if (is_cl == 1) {
            list = insertJsonArray(list, new JSONObject() {
                {
                    put("type", "pic_cl");
                    put("url", "");
                    put("title", "人车合照");
                    put("filepath", "");
                }
            });
        }
        if (is_zgz == 1) {
            list = insertJsonArray(list, new JSONObject() {
                {
                    put("type", "pic_zgz");
                    put("url", "");
                    put("title", "从业资格证");
                    put("filepath", "");
                }
            });
        }
        if (is_yyz == 1) {
            list = insertJsonArray(list, new JSONObject() {
                {
                    put("type", "pic_yyz");
                    put("url", "");
                    put("title", "营运证");
                    put("filepath", "");
                }
            });
        }
        if (is_jsz == 1) {
            list = insertJsonArray(list, new JSONObject() {
                {
                    put("type", "pic_jsz");
                    put("url", "");
                    put("title", "驾驶证");
                    put("filepath", "");
                }
            });
        }
        if (is_xsz == 1) {
            list = insertJsonArray(list, new JSONObject() {
                {
                    put("type", "pic_xsz");
                    put("url", "");
                    put("title", "行驶证");
                    put("filepath", "");
                }
            });
        }
        if (is_sfz == 1) {
            list = insertJsonArray(list, new JSONObject() {
                {
                    put("type", "pic_sfz");
                    put("url", "");
                    put("title", "身份证");
                    put("filepath", "");
                }
            });
        }
        // callBackItemButton is a field declared further down. Field initializers run at
        // construction, before onCreate, so it is already set here. The adapter reports slot taps
        // back to this activity through it.
        adapter = new Adapter_AllCertificate(activity, list, imageLoader, callBackItemButton);
        listview.setAdapter(adapter);

        // The grid is shown first with empty urls. The server images appear only after handler
        // runs on a successful response.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause resets only the running flag, so the last-activity name stays stored after this
        // screen leaves the foreground.
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "1");    // 软件是否正在运行
        Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", "Activity_VerticalCertificate");  // 最后运行的活动
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "0");    // 软件当前是否正在运行
    }

    /* ------------------- 弹框设计 ------------------------ */
    public void showAlertPhoto() {
        // The dialog has two items. Item 0 opens Activity_TakePhoto with request code 3022, but
        // only if PermissionCamera reports the camera permission; otherwise it shows a toast and
        // opens nothing. Item 1 opens Activity_PickPhoto with 3023, with no permission check here.
        // Which slot receives the result depends on the prefix that callBackItemButton set just
        // before calling this method.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("");
        builder.setIcon(R.drawable.ic_launcher);
        String[] items = new String[]{"直接拍照", "相册选择"};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:  // 直接拍照
                        boolean isPermisson = PermissionCamera.isPermissionOpen(activity);
                        if (!isPermisson) {
                            ToastView.showLong(activity, "无相机权限，请前往App检查权限页面中打开对应权限");
                        } else {
                            Intent intent = new Intent(activity, Activity_TakePhoto.class);
                            startActivityForResult(intent, 3022);
                        }
                        break;
                    case 1:  // 相册选择
                        Intent intent = new Intent(activity, Activity_PickPhoto.class);
                        startActivityForResult(intent, 3023);
                        break;
                }
            }
        });

        builder.setIcon(R.drawable.ic_launcher);
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes are handled the same way. The current prefix selects which filepath
        // field receives the DATA_RETURN_FILEPATH extra, and the same path is written into the
        // slot of the matching type, found by scanning every row. resultCode is not read. If data
        // is null, getStringExtra throws, the catch prints the stack trace, and the adapter
        // refresh at the end is skipped.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // These request codes match the ones showAlertPhoto passes to startActivityForResult:
            // 3022 for the camera activity and 3023 for the album picker. Any other code skips the
            // switch, but the adapter is still refreshed.
            switch (requestCode) {
                case 3022:  // 直接拍摄
                    // prefix stays empty until the first slot tap, and it is never cleared
                    // afterwards. An empty or unknown prefix matches no case, so no path is
                    // stored.
                    switch (prefix) {
                        case "jdk_":
                            filepath_jdk = data.getStringExtra("DATA_RETURN_FILEPATH");
                            /** 取入JSONArray列表 */
                            for (int a = 0; a < list.size(); a++) {
                                // Each row holds one or two slot objects, so each row's inner
                                // array is searched for the slot whose type matches the prefix.
                                JSONArray jsonArray = list.getJSONArray(a);
                                for (int b = 0; b < jsonArray.size(); b++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                                    if ("pic_jdk".equals(jsonObject.getString("type"))) {
                                        jsonObject.put("filepath", filepath_jdk);
                                        // This break leaves only the inner loop. The outer loop
                                        // still scans the remaining rows, which changes nothing
                                        // while each type appears in at most one slot.
                                        break;
                                    }
                                }
                            }
                            break;
                        case "cl_":
                            filepath_cl = data.getStringExtra("DATA_RETURN_FILEPATH");
                            /** 取入JSONArray列表 */
                            for (int a = 0; a < list.size(); a++) {
                                JSONArray jsonArray = list.getJSONArray(a);
                                for (int b = 0; b < jsonArray.size(); b++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                                    if ("pic_cl".equals(jsonObject.getString("type"))) {
                                        jsonObject.put("filepath", filepath_cl);
                                        break;
                                    }
                                }
                            }
                            break;
                        case "zgz_":
                            filepath_zgz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            /** 取入JSONArray列表 */
                            for (int a = 0; a < list.size(); a++) {
                                JSONArray jsonArray = list.getJSONArray(a);
                                for (int b = 0; b < jsonArray.size(); b++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                                    if ("pic_zgz".equals(jsonObject.getString("type"))) {
                                        jsonObject.put("filepath", filepath_zgz);
                                        break;
                                    }
                                }
                            }
                            break;
                        case "yyz_":
                            filepath_yyz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            /** 取入JSONArray列表 */
                            for (int a = 0; a < list.size(); a++) {
                                JSONArray jsonArray = list.getJSONArray(a);
                                for (int b = 0; b < jsonArray.size(); b++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                                    if ("pic_yyz".equals(jsonObject.getString("type"))) {
                                        jsonObject.put("filepath", filepath_yyz);
                                        break;
                                    }
                                }
                            }
                            break;
                        case "jsz_":
                            filepath_jsz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            /** 取入JSONArray列表 */
                            for (int a = 0; a < list.size(); a++) {
                                JSONArray jsonArray = list.getJSONArray(a);
                                for (int b = 0; b < jsonArray.size(); b++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                                    if ("pic_jsz".equals(jsonObject.getString("type"))) {
                                        jsonObject.put("filepath", filepath_jsz);
                                        break;
                                    }
                                }
                            }
                            break;
                        case "xsz_":
                            filepath_xsz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            /** 取入JSONArray列表 */
                            for (int a = 0; a < list.size(); a++) {
                                JSONArray jsonArray = list.getJSONArray(a);
                                for (int b = 0; b < jsonArray.size(); b++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                                    if ("pic_xsz".equals(jsonObject.getString("type"))) {
                                        jsonObject.put("filepath", filepath_xsz);
                                        break;
                                    }
                                }
                            }
                            break;
                        case "sfz_":
                            filepath_sfz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            /** 取入JSONArray列表 */
                            for (int a = 0; a < list.size(); a++) {
                                JSONArray jsonArray = list.getJSONArray(a);
                                for (int b = 0; b < jsonArray.size(); b++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                                    if ("pic_sfz".equals(jsonObject.getString("type"))) {
                                        jsonObject.put("filepath", filepath_sfz);
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                    break;
                // The album branch is identical to the camera branch, with the same extra key and
                // the same mapping from prefix to slot type. A change to how results are stored
                // has to be made in both branches.
                case 3023:  // 本地相册
                    switch (prefix) {
                        case "jdk_":
                            filepath_jdk = data.getStringExtra("DATA_RETURN_FILEPATH");
                            /** 取入JSONArray列表 */
                            for (int a = 0; a < list.size(); a++) {
                                JSONArray jsonArray = list.getJSONArray(a);
                                for (int b = 0; b < jsonArray.size(); b++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                                    if ("pic_jdk".equals(jsonObject.getString("type"))) {
                                        jsonObject.put("filepath", filepath_jdk);
                                        break;
                                    }
                                }
                            }
                            break;
                        case "cl_":
                            filepath_cl = data.getStringExtra("DATA_RETURN_FILEPATH");
                            /** 取入JSONArray列表 */
                            for (int a = 0; a < list.size(); a++) {
                                JSONArray jsonArray = list.getJSONArray(a);
                                for (int b = 0; b < jsonArray.size(); b++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                                    if ("pic_cl".equals(jsonObject.getString("type"))) {
                                        jsonObject.put("filepath", filepath_cl);
                                        break;
                                    }
                                }
                            }
                            break;
                        case "zgz_":
                            filepath_zgz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            /** 取入JSONArray列表 */
                            for (int a = 0; a < list.size(); a++) {
                                JSONArray jsonArray = list.getJSONArray(a);
                                for (int b = 0; b < jsonArray.size(); b++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                                    if ("pic_zgz".equals(jsonObject.getString("type"))) {
                                        jsonObject.put("filepath", filepath_zgz);
                                        break;
                                    }
                                }
                            }
                            break;
                        case "yyz_":
                            filepath_yyz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            /** 取入JSONArray列表 */
                            for (int a = 0; a < list.size(); a++) {
                                JSONArray jsonArray = list.getJSONArray(a);
                                for (int b = 0; b < jsonArray.size(); b++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                                    if ("pic_yyz".equals(jsonObject.getString("type"))) {
                                        jsonObject.put("filepath", filepath_yyz);
                                        break;
                                    }
                                }
                            }
                            break;
                        case "jsz_":
                            filepath_jsz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            /** 取入JSONArray列表 */
                            for (int a = 0; a < list.size(); a++) {
                                JSONArray jsonArray = list.getJSONArray(a);
                                for (int b = 0; b < jsonArray.size(); b++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                                    if ("pic_jsz".equals(jsonObject.getString("type"))) {
                                        jsonObject.put("filepath", filepath_jsz);
                                        break;
                                    }
                                }
                            }
                            break;
                        case "xsz_":
                            filepath_xsz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            /** 取入JSONArray列表 */
                            for (int a = 0; a < list.size(); a++) {
                                JSONArray jsonArray = list.getJSONArray(a);
                                for (int b = 0; b < jsonArray.size(); b++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                                    if ("pic_xsz".equals(jsonObject.getString("type"))) {
                                        jsonObject.put("filepath", filepath_xsz);
                                        break;
                                    }
                                }
                            }
                            break;
                        case "sfz_":
                            filepath_sfz = data.getStringExtra("DATA_RETURN_FILEPATH");
                            /** 取入JSONArray列表 */
                            for (int a = 0; a < list.size(); a++) {
                                JSONArray jsonArray = list.getJSONArray(a);
                                for (int b = 0; b < jsonArray.size(); b++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                                    if ("pic_sfz".equals(jsonObject.getString("type"))) {
                                        jsonObject.put("filepath", filepath_sfz);
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                    break;
            }
            // The list is handed back, then the adapter is notified, so the tapped slot redraws
            // with its new filepath.
            adapter.setList(list);
            adapter.notifyDataSetChanged();  // 通知适配器进行更新
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts an empty JSON body to getUserInfo.do under the base URL stored in SP_choose_base_url.
     * On success the data string is parsed into beanUserLast, and message 1 goes to handler, which
     * does all the view updates. On failure nothing happens, so beanUserLast keeps its previous
     * value, which is null before the first success.
     */
    protected void initData() {
        /** POST请求获取用户信息 */
        String url = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/getUserInfo.do";
        HttpService.post(url, new JSONObject(), new IRequestCallBack() {
            @Override
            public void onSuccess(String responseData, String data) {
                beanUserLast = JSONObject.parseObject(data);
                // Sending a message instead of touching views here lets handler apply the update
                // on the main thread. That is the thread whose looper it was bound to when the
                // activity object was constructed. The message's what value is not read.
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(String error) {

            }
        });
    }

    protected void actionSubmit() {
        // beanUserLast holds the latest getUserInfo response stored by initData, or null before it.
        // Status 1 (pending) and status 2 (approved) both block a new upload.
        if (beanUserLast != null && beanUserLast.getIntValue("status_check") == 1) {
            Toast.makeText(activity, "正在等待审核 无需重复上传", Toast.LENGTH_SHORT).show();
            return;
        }
        if (beanUserLast != null && beanUserLast.getIntValue("status_check") == 2) {
            Toast.makeText(activity, "资料已经认证 无需重复操作", Toast.LENGTH_SHORT).show();
            return;
        }
        // current counts the filled path fields across all seven types, whether or not their slots
        // are shown, and it must equal openCount. With the defaults, openCount is 3. Choosing
        // photos for jdk and cl only gives current 2, so the toast asks for the rest and nothing
        // is sent. Every file is read and encoded before this comparison.
        int current = 0;
        JSONObject param = new JSONObject();
        // A path field stays empty until onActivityResult stores a chosen file. Each non-empty
        // path is read and Base64-encoded under a key such as file_jdk.
        if (!"".equals(filepath_jdk)) {
            param.put("file_jdk", Utils_Base64.fileToBase64(filepath_jdk));
            current += 1;
        }
        if (!"".equals(filepath_cl)) {
            param.put("file_cl", Utils_Base64.fileToBase64(filepath_cl));
            current += 1;
        }
        if (!"".equals(filepath_zgz)) {
            param.put("file_zgz", Utils_Base64.fileToBase64(filepath_zgz));
            current += 1;
        }
        if (!"".equals(filepath_yyz)) {
            param.put("file_yyz", Utils_Base64.fileToBase64(filepath_yyz));
            current += 1;
        }
        if (!"".equals(filepath_jsz)) {
            param.put("file_jsz", Utils_Base64.fileToBase64(filepath_jsz));
            current += 1;
        }
        if (!"".equals(filepath_xsz)) {
            param.put("file_xsz", Utils_Base64.fileToBase64(filepath_xsz));
            current += 1;
        }
        if (!"".equals(filepath_sfz)) {
            param.put("file_sfz", Utils_Base64.fileToBase64(filepath_sfz));
            current += 1;
        }
        if (openCount != current) {
            Toast.makeText(activity, "必需全部上传 请您补齐", Toast.LENGTH_SHORT).show();
            return;
        }
        // The progress bar is shown before the request, and both callbacks hide it again through
        // handlerPb.
        handlerPb.sendEmptyMessage(1);
        String url = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/uploadUserCertificates.do";
        HttpService.post(url, param, new IRequestCallBack() {
            @Override
            public void onSuccess(String s, String data) {
                handlerPb.sendEmptyMessage(0);
                // A non-empty server message is shown. initData then reloads the status and image
                // urls, so the status checks at the top of this method see the new status on the
                // next tap.
                if (!"".equals(s)) {
                    new ToastView(activity, s).showShort();
                }
                initData();
            }

            @Override
            public void onFailure(String error) {
                // On failure the chosen paths are kept, so the user can tap again without choosing
                // the photos again.
                handlerPb.sendEmptyMessage(0);
                if (!"".equals(error)) {
                    ToastView.showShort(activity, error);
                }
            }
        });
    }

    /**
     * Toggles the progress bar: what 1 shows it, what 0 hides it, and other values are ignored.
     * The handler is created on the main thread with the activity, so the HTTP callbacks can send
     * it messages and have the view changed on that thread.
     */
    private Handler handlerPb = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    pb.setVisibility(View.GONE);
                    break;
                case 1:
                    pb.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /* ------------------- 用户信息返回后更新列表与状态 ------------------------ */
    private Handler handler = new Handler() {
        // Runs after initData has stored beanUserLast. It copies each pic_* url from beanUserLast
        // into the slot of the same type, refreshes the adapter, then sets the status text and,
        // for statuses 1 and 2, the two validity dates. Each of the seven loops below looks for
        // one type and stops at the first matching slot in a row.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            /** 更新JSONArray列表 */
            for (int a = 0; a < list.size(); a++) {
                JSONArray jsonArray = list.getJSONArray(a);
                for (int b = 0; b < jsonArray.size(); b++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                    if ("pic_jdk".equals(jsonObject.getString("type"))) {
                        // getString gives null for a missing key, and that null is stored in url
                        // as it is. A type whose slot is not shown matches nothing, so its url is
                        // skipped.
                        jsonObject.put("url", beanUserLast.getString("pic_jdk"));
                        break;
                    }
                }
            }

            /** 更新JSONArray列表 */
            for (int a = 0; a < list.size(); a++) {
                JSONArray jsonArray = list.getJSONArray(a);
                for (int b = 0; b < jsonArray.size(); b++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                    if ("pic_cl".equals(jsonObject.getString("type"))) {
                        jsonObject.put("url", beanUserLast.getString("pic_cl"));
                        break;
                    }
                }
            }

            /** 更新JSONArray列表 */
            for (int a = 0; a < list.size(); a++) {
                JSONArray jsonArray = list.getJSONArray(a);
                for (int b = 0; b < jsonArray.size(); b++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                    if ("pic_zgz".equals(jsonObject.getString("type"))) {
                        jsonObject.put("url", beanUserLast.getString("pic_zgz"));
                        break;
                    }
                }
            }

            /** 更新JSONArray列表 */
            for (int a = 0; a < list.size(); a++) {
                JSONArray jsonArray = list.getJSONArray(a);
                for (int b = 0; b < jsonArray.size(); b++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                    if ("pic_yyz".equals(jsonObject.getString("type"))) {
                        jsonObject.put("url", beanUserLast.getString("pic_yyz"));
                        break;
                    }
                }
            }

            /** 更新JSONArray列表 */
            for (int a = 0; a < list.size(); a++) {
                JSONArray jsonArray = list.getJSONArray(a);
                for (int b = 0; b < jsonArray.size(); b++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                    if ("pic_jsz".equals(jsonObject.getString("type"))) {
                        jsonObject.put("url", beanUserLast.getString("pic_jsz"));
                        break;
                    }
                }
            }

            /** 更新JSONArray列表 */
            for (int a = 0; a < list.size(); a++) {
                JSONArray jsonArray = list.getJSONArray(a);
                for (int b = 0; b < jsonArray.size(); b++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                    if ("pic_xsz".equals(jsonObject.getString("type"))) {
                        jsonObject.put("url", beanUserLast.getString("pic_xsz"));
                        break;
                    }
                }
            }

            /** 更新JSONArray列表 */
            for (int a = 0; a < list.size(); a++) {
                JSONArray jsonArray = list.getJSONArray(a);
                for (int b = 0; b < jsonArray.size(); b++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(b);
                    if ("pic_sfz".equals(jsonObject.getString("type"))) {
                        jsonObject.put("url", beanUserLast.getString("pic_sfz"));
                        break;
                    }
                }
            }

            // The slots were changed in place, so the refresh below is what makes the new urls
            // visible.
            adapter.setList(list);
            adapter.notifyDataSetChanged();  // 通知适配器进行更新

            // getIntValue reads a missing status_check as 0. Status 0 sets only the status text
            // and leaves the date fields as they were. Statuses 1 and 2 also fill both dates, and
            // an empty string or -1 is shown as a dashed placeholder. Any other status leaves all
            // three fields unchanged.
            switch (beanUserLast.getIntValue("status_check")) {
                case 0:
                    et_status_check.setText("未上传");
                    break;
                case 1:
                    et_status_check.setText("等待审核");
                    // 服务监督卡有效期
                    if ("".equals(beanUserLast.getString("time_jdk"))
                            || "-1".equals(beanUserLast.getString("time_jdk"))) {
                        et_time_jdk.setText("- - -");
                    } else {
                        et_time_jdk.setText(beanUserLast.getString("time_jdk"));
                    }
                    // 从业资格证有效期
                    if ("".equals(beanUserLast.getString("time_zgz"))
                            || "-1".equals(beanUserLast.getString("time_zgz"))) {
                        et_time_zgz.setText("- - -");
                    } else {
                        et_time_zgz.setText(beanUserLast.getString("time_zgz"));
                    }
                    break;
                case 2:
                    et_status_check.setText("认证通过");
                    // 服务监督卡有效期
                    if ("".equals(beanUserLast.getString("time_jdk"))
                            || "-1".equals(beanUserLast.getString("time_jdk"))) {
                        et_time_jdk.setText("- - -");
                    } else {
                        et_time_jdk.setText(beanUserLast.getString("time_jdk"));
                    }
                    // 从业资格证有效期
                    if ("".equals(beanUserLast.getString("time_zgz"))
                            || "-1".equals(beanUserLast.getString("time_zgz"))) {
                        et_time_zgz.setText("- - -");
                    } else {
                        et_time_zgz.setText(beanUserLast.getString("time_zgz"));
                    }
                    break;
            }
        }
    };

    /**
     * The sum of the seven config flags. Its initializer runs at construction, before onCreate
     * adds to it, so being declared below the methods does not reset it.
     */
    private int openCount = 0;
    /**
     * Tells onActivityResult which slot the next photo result belongs to. callBackItemButton sets
     * it before it opens showAlertPhoto.
     */
    private String prefix = "";

    /**
     * 上传照片的参数
     */
    private String filepath_jdk = "", filepath_cl = "", filepath_zgz = "", filepath_yyz = "",
            filepath_jsz = "", filepath_xsz = "", filepath_sfz = "";
    /**
     * Null until the first successful getUserInfo response. actionSubmit treats null as having no
     * status and goes on to the photo count. handler reads it only after initData has assigned it.
     */
    private JSONObject beanUserLast;
    /**
     * The adapter calls this with the tapped slot object, and the slot's type selects the prefix
     * and opens the photo dialog. A slot has exactly one type, so at most one of the separate
     * checks matches. An unknown type does nothing. Data that is not a JSONObject makes the cast
     * throw.
     */
    private CallBack_ItemButton callBackItemButton = new CallBack_ItemButton() {
        @Override
        public void onMeClick(int position, Object data) {
            JSONObject jsonObject = (JSONObject) data;
            if ("pic_jdk".equals(jsonObject.getString("type"))) {
                prefix = "jdk_";
                showAlertPhoto();
            }
            if ("pic_cl".equals(jsonObject.getString("type"))) {
                prefix = "cl_";
                showAlertPhoto();
            }
            if ("pic_zgz".equals(jsonObject.getString("type"))) {
                prefix = "zgz_";
                showAlertPhoto();
            }
            if ("pic_yyz".equals(jsonObject.getString("type"))) {
                prefix = "yyz_";
                showAlertPhoto();
            }
            if ("pic_jsz".equals(jsonObject.getString("type"))) {
                prefix = "jsz_";
                showAlertPhoto();
            }
            if ("pic_xsz".equals(jsonObject.getString("type"))) {
                prefix = "xsz_";
                showAlertPhoto();
            }
            if ("pic_sfz".equals(jsonObject.getString("type"))) {
                prefix = "sfz_";
                showAlertPhoto();
            }
        }
    };

    /**
     * 将JSONObject对象插入JSONArray类中，每行最多两项
     */
    public JSONArray insertJsonArray(JSONArray jsonArray, JSONObject jsonObject) {
        // Adds to the last row while it holds one item; otherwise it starts a new row, so rows
        // fill two at a time. Trace: empty gives [[a]], adding b gives [[a, b]], adding c gives
        // [[a, b], [c]]. The outer array is changed in place and also returned, which is what lets
        // onCreate reassign list. If the last row holds neither one nor two items, nothing is
        // added; the array is logged and returned.
        if (jsonArray.size() == 0) {
            jsonArray.add(new JSONArray() {
                {
                    add(jsonObject);
                }
            });
            return jsonArray;
        }
        JSONArray itemJsonArray = jsonArray.getJSONArray(jsonArray.size() - 1);
        if (itemJsonArray.size() == 1) {
            jsonArray.getJSONArray(jsonArray.size() - 1).add(jsonObject);
            return jsonArray;
        }
        if (itemJsonArray.size() == 2) {
            jsonArray.add(new JSONArray() {
                {
                    add(jsonObject);
                }
            });
            return jsonArray;
        }
        MyLogger.log("jsonArray:" + jsonArray.toJSONString());
        return jsonArray;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logs the request code, the permissions and the grant results as JSON before deciding
        // anything.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyLogger.log("Activity_VerticalCertificate", "权限获取 requestCode:" + requestCode);
        MyLogger.log("Activity_VerticalCertificate", "权限获取 permissions:" + JSON.toJSONString(permissions));
        MyLogger.log("Activity_VerticalCertificate", "权限获取 grantResults:" + JSON.toJSONString(grantResults));
        boolean is_prohibit = false;
        // is_prohibit becomes true when any denied permission also has
        // shouldShowRequestPermissionRationale false. Android reports that combination when it
        // will no longer show the permission prompt, so only the system settings can grant the
        // permission.
        for (int a = 0; a < grantResults.length; a++) {
            if (grantResults[a] != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[a])) {
                    is_prohibit = true;
                }
            }
        }
        // The settings offer appears only for request code 10006, with a camera-permission
        // message, or 10007, with a photo-album message. In both cases confirming opens
        // goToSetting, and cancelling passes a null callback.
        if (requestCode == 10006 && is_prohibit) {
            DialogHelper.Confirm(activity, "提示", "摄像头拍照权限被您禁止了，如需开启请前往手机设置页面中打开", "确定前往",
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            goToSetting();
                        }
                    }, "取消", null);
        }

        if (requestCode == 10007 && is_prohibit) {
            DialogHelper.Confirm(activity, "提示", "读取相册权限被您禁止了，如需开启请前往手机设置页面中打开", "确定前往",
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            goToSetting();
                        }
                    }, "取消", null);
        }
    }

    /**
     * Opens the system App info page for this package through a package: URI. NEW_TASK starts it
     * in its own task, NO_HISTORY keeps it out of the back stack once the user leaves it, and
     * EXCLUDE_FROM_RECENTS keeps it off the recents list.
     */
    public void goToSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    /** ----------------------------------- 弹框设计 --------------------------------------- */
    public void showDialogCamera() {
        // Builds a framework AlertDialog from dialog_check_permission_camera. Because it is not
        // cancelable, back presses and outside taps do not close it; only its two buttons do.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.dialog_check_permission_camera, null);
        builder.setView(layout);
        builder.setCancelable(false);
        android.app.AlertDialog dialog = builder.create();
        // getWindow is available once create has run, before show. ColorDrawable(0) is fully
        // transparent, so only the inflated layout's own background is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        TextView tv_cancel = layout.findViewById(R.id.tv_cancel);
        TextView tv_confirm = layout.findViewById(R.id.tv_confirm);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed before leaving, so it is not still showing when the user
                // returns from the permission screen.
                PermissionCamera.openPermissionSetting(activity);
            }
        });
        dialog.show();
    }

    public void showDialogPhoto() {
        // Builds the same non-cancelable dialog from the same layout as showDialogCamera. The only
        // difference is the confirm button, which calls PermissionStorage.openPermissionSetting
        // instead.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.dialog_check_permission_camera, null);
        builder.setView(layout);
        builder.setCancelable(false);
        android.app.AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        TextView tv_cancel = layout.findViewById(R.id.tv_cancel);
        TextView tv_confirm = layout.findViewById(R.id.tv_confirm);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PermissionStorage.openPermissionSetting(activity);
            }
        });
        dialog.show();
    }
}
