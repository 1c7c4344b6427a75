/*
 * Downloads a voice zip package on a background thread, unpacks its files into the app's files
 * directory, and reports progress and the outcome to a CusCallback. The worker thread writes the
 * shared progress field and posts message codes to downloadHandler. That handler calls the
 * callback on the thread whose Looper it was created with, so the manager should be built on a
 * thread that has a Looper. Construct it with a context and a callback, then call downloadPackage.
 */
package com.melvelin.update;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Utils_SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadManager {

    private Context ctx;

    private static final int UPDATE_DOWNLOADING = 2;

    private static final int UPDATE_DOWNLOAD_ERROR = 3;

    private static final int UPDATE_DOWNLOAD_COMPLETED = 4;

    private static final int UPDATE_DOWNLOAD_CANCELED = 5;
    private static final String TAG = "DownloadManager";

    /**
     * Last computed percentage, written by the worker thread. The handler reads the value current
     * when a message is handled, not the value at the time it was sent.
     */
    private int progress;

    private CusCallback callback;

    /**
     * The callback is called without a null check, so a manager built with a null callback fails
     * on the first message.
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_DOWNLOADING:
                    callback.downloadProgressChanged(progress);
                    break;
                case UPDATE_DOWNLOAD_ERROR:
                    callback.downloadCompleted(false, String.valueOf(msg.obj));
                    break;
                case UPDATE_DOWNLOAD_COMPLETED:
                    callback.downloadCompleted(true, "");
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 下载数据包
     */
    public void downloadPackage() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String theUrlString;
                    // A full URL saved under "TRUE_CACHE_ZIP_URL" takes priority. When that is
                    // empty, "/FILE/FILE_VOICE/FILE_VOICE.zip" is appended to the saved base URL,
                    // so base X yields X/FILE/FILE_VOICE/FILE_VOICE.zip.
                    theUrlString = Utils_SharedPreferences.getPreferences().getString("TRUE_CACHE_ZIP_URL", "");
                    if ("".equals(theUrlString)) {
                        theUrlString = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "/FILE/FILE_VOICE/FILE_VOICE.zip";
                    }
                    MyLogger.log("下载地址：" + theUrlString);
                    URL url = new URL(theUrlString);
                    // 获取到连接
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();
                    final int length = urlConnection.getContentLength();
                    // 获取到文件流
                    InputStream inputStream = urlConnection.getInputStream();

                    // Any earlier download is deleted first so the new file starts empty.
                    String zipFilePath = ctx.getFilesDir().getAbsolutePath() + "/FILE_VOICE.zip";
                    File file = new File(zipFilePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(file);

                    int hasReadLength = 0;
                    int readLength;
                    byte[] bytes = new byte[512];

                    // Reads 512 bytes at a time. The percentage is received bytes over
                    // Content-Length, so 512 of 2048 gives 25. An update is posted for every read,
                    // including the final one that returns no data and ends the loop.
                    while (true) {
                        readLength = inputStream.read(bytes);
                        hasReadLength += readLength;
                        progress = (int) (((float) hasReadLength / (float) length) * 100); // 计算进度
                        downloadHandler.sendMessage(downloadHandler.obtainMessage(UPDATE_DOWNLOADING)); // 更新进度
                        if (readLength <= 0) {
                            break;
                        }
                        fileOutputStream.write(bytes, 0, readLength);
                    }
                    fileOutputStream.close(); // 下载完后关闭所有流
                    inputStream.close();
                    // Unzipping runs on the same worker thread, and completion is reported only
                    // after extraction finishes. Any exception from the download or the unzip
                    // reports failure with the exception message, which String.valueOf turns into
                    // "null" when there is none.
                    unzipFile(file.getAbsolutePath(), ctx.getFilesDir().getAbsolutePath());
                    downloadHandler.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED); // 下载完成
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadHandler.sendMessage(downloadHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage()));
                }
            }
        }.start();
    }


    /**
     * Writes every file entry of zipFile straight into descDir, creating descDir if needed, and
     * skips directory entries.
     */
    public void unzipFile(String zipFile, String descDir) throws IOException {

        File pathFile = new File(descDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }

        final FileInputStream in = new FileInputStream(zipFile);
        final ZipInputStream inZip = new ZipInputStream(in);
        ZipEntry zipEntry = inZip.getNextEntry();
        final int BUFFER = 1024 * 1024;
        final byte[] buffer = new byte[BUFFER];
        while (zipEntry != null) {
            Log.i(TAG, "解压文件 入口 1： " + zipEntry);
            if (zipEntry.isDirectory()) {

            } else {
                String fileName = zipEntry.getName();

                Log.i(TAG, "解压文件 原来 文件的位置： " + fileName);

                // The folder part is dropped, so "a/b/c.mp3" becomes "c.mp3". Entries that share a
                // base name overwrite each other in archive order.
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);

                Log.i(TAG, "解压文件 的名字： " + fileName);

                final File file = new File(descDir + File.separator + fileName);
                file.createNewFile();
                final FileOutputStream out = new FileOutputStream(file);
                int len;
                // The 1 MiB buffer is reused for each entry, and the read loop stops when the
                // current entry, not the whole archive, is exhausted.
                while ((len = inZip.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                out.close();
            }
            zipEntry = inZip.getNextEntry();
            Log.i(TAG, "解压文件 入口 2： " + zipEntry);
        }
        inZip.close();
        Log.i(TAG, "解压完成");

    }


    public interface CusCallback {

        void downloadProgressChanged(int progress);

        void downloadCompleted(Boolean isSuccessed, CharSequence errorMessage);


    }

    /**
     * ctx supplies getFilesDir, which holds both the downloaded zip and the extracted files.
     */
    public DownloadManager(Context ctx, CusCallback callback) {

        this.ctx = ctx;

        this.callback = callback;
    }

}
