/*
 * Sets up process-wide services when the app starts, in a fixed order: the crash handler first,
 * then plain files are cleared from the cache directory, then the global ImageLoader is
 * configured. Map and navigation SDK setup runs only when the stored privacy flag is "YES", and a
 * stored flag records that it ran. The instance is kept in a static field for code that needs the
 * application without a Context.
 */
package com.melvelin.application;

import androidx.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.system.log4j.CrashHandler;
import com.tencent.navix.api.NavigatorConfig;
import com.tencent.navix.api.NavigatorZygote;
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Utils_SharedPreferences;

import java.io.File;
import java.util.Map;

public class MyApplication extends MultiDexApplication {
    /**
     * Set in onCreate; null until the platform has created the application.
     */
    private static MyApplication application;
    public static Map<String,Long> countDownMap;

    @Override
    public void onCreate() {
        super.onCreate();
        MyLogger.log("程序运行到这里 Application onCreate");
        application = this;
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
        deleteTempFile();
        // Loads run on threads two steps below normal priority, newest request first, with
        // MD5-hashed disk file names and one cached size per image in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
        if (Utils_SharedPreferences.getPreferences().contains("SP_check_privacy")) {
            if ("YES".equals(Utils_SharedPreferences.getPreferences().getString("SP_check_privacy", "NO"))) {
                // This fallback id is used only when no SP_device_id is stored. It is not saved
                // here, so it changes on each such launch.
                String UUID = "custom_device_id" + "_" + System.currentTimeMillis();
                String SP_device_id = "SP_device_id";
                if (Utils_SharedPreferences.getPreferences().contains(SP_device_id)) {
                    UUID = Utils_SharedPreferences.getPreferences().getString(SP_device_id, SP_device_id);
                }
                TencentMapInitializer.setAgreePrivacy(getApplicationContext(), true);
                NavigatorZygote
                        .with(getApplicationContext())
                        .init(NavigatorConfig.builder()
                                .setUserAgreedPrivacy(true)
                                .setDeviceId(UUID)
                                .build());
                Utils_SharedPreferences.putItem(this, "SP_is_application_init_tencent_map", "YES");
            }
            // Logged whenever the privacy key exists, even when its value is not YES and no SDK
            // was set up.
            MyLogger.log("Application init TencentMapNaviSDK");
        }
    }

    public static MyApplication getApplication() {
        return application;
    }

    public static void setApplication(MyApplication application) {
        MyApplication.application = application;
    }

    private void deleteTempFile() {
        File file = getCacheDir();
        File[] files = file.listFiles(); //列出所有文件
        MyLogger.log("目录下共有：" + files.length);
        // Only top-level regular files are deleted; subdirectories and their contents stay.
        for (int i = 0; i < files.length; ++i) {
            File temFile = files[i];
            if (temFile.isFile()) { //是文件就删除
                temFile.delete();
            }
        }
    }

}
