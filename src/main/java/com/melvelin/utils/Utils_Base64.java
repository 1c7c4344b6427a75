package com.melvelin.utils;

import android.util.Base64;

import com.melvelin.application.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils_Base64 {

    // The whole file as standard Base64 without line breaks, or null when it cannot be read.
    public static String fileToBase64(String path) {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                int off = 0;
                int n;
                while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                    off += n;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    // Writes the decoded bytes into the cache folder under the last segment of the server path
    // (e.g. "/FILE/upload/a.mp3" becomes <cacheDir>/a.mp3) and returns that file.
    public static File stringToFile(String base64, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        File file = new File(MyApplication.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(Base64.decode(base64, Base64.DEFAULT));
        } finally {
            out.close();
        }
        return file;
    }
}
