/*
 * Process-wide crash recorder that init installs as the default uncaught-exception handler,
 * keeping whatever handler was there before. On a crash it builds a text report (time, app
 * version, device model, SDK level, thread name and stack trace), logs it and writes it to its own
 * file under the app's files/crash directory. It then passes the crash to the previous handler, or
 * kills the process if there was none. Report failures are caught, so the crash is always handed
 * on.
 */
package com.system.log4j;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;

import com.melvelin.utils.MyLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局未捕获异常处理：把崩溃信息写入应用私有目录下的日志文件，再交给原来的默认处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    /**
     * Crash logs live under files/crash. The cache dir is not used because MyApplication empties it
     * on every start.
     */
    private static final String CRASH_DIR = "crash";

    /**
     * Eagerly created singleton; the private constructor means getInstance is the only way to
     * reach it.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context mContext;
    /**
     * Handler that was installed before init; null when there was none, which makes
     * uncaughtException kill the process itself.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must not record this handler as its own predecessor.
        if (current != this) {
            mDefaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Catches Throwable so that even an error while building or writing the report cannot stop
        // the hand-off below.
        try {
            saveCrashInfo(thread, ex);
        } catch (Throwable t) {
            MyLogger.log(TAG, "写入崩溃日志失败: " + t);
        }
        // The previous handler decides how the process ends; without one, the process is killed
        // and exit(1) is a second measure.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) throws Exception {
        // One Date is used for both the report's time line and the file name, so the two always
        // match.
        Date now = new Date();
        StringBuilder sb = new StringBuilder();
        sb.append("time=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)).append('\n');
        try {
            // If the package lookup fails, only versionName=unknown is written and no versionCode
            // line appears.
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            sb.append("versionName=").append(pi.versionName).append('\n');
            sb.append("versionCode=").append(pi.versionCode).append('\n');
        } catch (Exception e) {
            sb.append("versionName=unknown\n");
        }
        sb.append("model=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        sb.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
        sb.append("thread=").append(thread == null ? "" : thread.getName()).append('\n');
        // Renders the full stack trace, including causes, into a string so it can go into both the
        // log and the file.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.flush();
        sb.append(sw);
        MyLogger.log(TAG, sb.toString());

        File dir = new File(mContext.getFilesDir(), CRASH_DIR);
        // If the directory cannot be created, the report has already been logged and only the file
        // is skipped.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        // The file name includes milliseconds, so two crashes within the same second still get
        // separate files.
        File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".log");
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closing in finally releases the file handle even if the write fails; the exception
            // still reaches the caller's catch.
            fos.close();
        }
    }
}
