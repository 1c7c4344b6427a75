/*
 * Checks for, downloads and installs an app update using values kept in the shared preferences
 * file. checkUpdate compares the stored version code with this build and reports the result
 * through the callback. downloadPackage streams the stored URL into one fixed file in the app's
 * files folder on a new thread, posting progress and the outcome to the main thread. update then
 * passes that same file to the system package installer. The three steps share only the preference
 * keys and the file path, so update opens whatever file the last download left there.
 */
package com.melvelin.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.melvelin.callcar.BuildConfig;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Utils_SharedPreferences;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APK update. The server's version data come with the login response and are stored by
 * CommonUtils.setLocalParam: APK_UPDATE_VERCODE (compared with BuildConfig.VERSION_CODE),
 * APK_UPDATE_INFO (shown to the user) and APK_UPDATE_DOWNLOAD (the APK's URL).
 * The package is saved as getFilesDir()/update.apk and installed through the FileProvider.
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";
    private static final String APK_NAME = "update.apk";
    /**
     * Must equal the authority of a FileProvider the app declares; FileProvider.getUriForFile
     * throws IllegalArgumentException for an authority it cannot find.
     */
    private static final String AUTHORITY = "com.melvelin.callcar.fileprovider";

    private final Context ctx;
    private final CusCallback callback;
    /**
     * Bound to the main looper, so every callback from the download thread is posted here and runs
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // The download callbacks are those of DownloadManager; the update adds the version check.
    public interface CusCallback extends DownloadManager.CusCallback {

        /**
         * Receives the stored update text even when hasUpdate is false.
         */
        void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo);

        void downloadCanceled();
    }

    public UpdateManager(Context ctx, CusCallback callback) {
        this.ctx = ctx;
        this.callback = callback;
    }

    /**
     * Reports an update when the stored version code is greater than this build's and a download
     * URL is stored.
     */
    public void checkUpdate() {
        // An empty string stands for "never stored", and both keys must be present for an update
        // to count.
        String verCode = Utils_SharedPreferences.getPreferences().getString("APK_UPDATE_VERCODE", "");
        String url = Utils_SharedPreferences.getPreferences().getString("APK_UPDATE_DOWNLOAD", "");
        // The && chain short-circuits, so parseInt only runs when both values are non-empty. For
        // example, a stored "12" against build 11 gives true, and a stored "11" gives false.
        boolean hasUpdate = !"".equals(verCode) && !"".equals(url)
                && Integer.parseInt(verCode) > BuildConfig.VERSION_CODE;
        callback.checkUpdateCompleted(hasUpdate, Utils_SharedPreferences.getPreferences().getString("APK_UPDATE_INFO", ""));
    }

    /**
     * Downloads APK_UPDATE_DOWNLOAD on a worker thread. Progress (0-100) and the result are
     * reported on the main thread.
     */
    public void downloadPackage() {
        // The URL is read once on the calling thread, before the worker starts.
        final String theUrl = Utils_SharedPreferences.getPreferences().getString("APK_UPDATE_DOWNLOAD", "");
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    MyLogger.log(TAG, "下载地址：" + theUrl);
                    connection = (HttpURLConnection) new URL(theUrl).openConnection();
                    connection.connect();
                    // A non-200 status is thrown as an exception so that it reaches the single
                    // failure path below, e.g. downloadCompleted(false, "HTTP 404").
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new Exception("HTTP " + connection.getResponseCode());
                    }
                    // This is -1 when the server sends no length; progress then stays at 0 until
                    // completion.
                    int length = connection.getContentLength();
                    in = connection.getInputStream();
                    // Each download overwrites the previous update.apk.
                    out = new FileOutputStream(new File(ctx.getFilesDir(), APK_NAME));
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int last = -1;
                    int n;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        // The percentage is computed in long arithmetic. Example: for a length of
                        // 1,000,000, after 8192 bytes done*100/length is 0, and after 20,000 bytes
                        // it is 2.
                        final int progress = length > 0 ? (int) (done * 100 / length) : 0;
                        // Posts only when the whole percentage changes, so the main thread gets
                        // roughly one post per percent rather than one per buffer.
                        if (progress != last) {
                            last = progress;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.downloadProgressChanged(progress);
                                }
                            });
                        }
                    }
                    // The streams are closed before success is reported, so the file is complete
                    // when the callback runs. The closeQuietly calls in finally then have no
                    // further effect on them.
                    out.close();
                    in.close();
                    connection.disconnect();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.downloadCompleted(true, "");
                        }
                    });
                } catch (final Exception e) {
                    // Every failure ends here: a bad URL, a network error, an HTTP status or a
                    // write error.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // getMessage can be null; String.valueOf turns it into the text "null"
                            // rather than throwing.
                            callback.downloadCompleted(false, String.valueOf(e.getMessage()));
                        }
                    });
                } finally {
                    closeQuietly(out);
                    closeQuietly(in);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Close errors are swallowed so that cleanup in finally cannot throw over the result already
     * posted.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Hands the downloaded package to the system installer.
     */
    public void update() {
        File apk = new File(ctx.getFilesDir(), APK_NAME);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because ctx may be a non-activity context, and starting an activity from one
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(ctx, AUTHORITY, apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Before N the installer opens the path directly, so the private file is made readable
            // by all apps.
            apk.setReadable(true, false);
            uri = Uri.fromFile(apk);
        }
        // This MIME type is what routes the intent to the package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        ctx.startActivity(intent);
    }
}
