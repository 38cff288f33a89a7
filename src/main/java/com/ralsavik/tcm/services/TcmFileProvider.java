/*
 * FileProvider subclass whose helpers place files in a tcm folder on external storage and expose
 * them as content URIs under a fixed authority.
 */
package com.ralsavik.tcm.services;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class TcmFileProvider extends FileProvider {

    private static final String TAG = "TcmFileProvider";


    public static Uri getFileUri(Context context, File file) {
        // The authority must match the provider's declared one, and the file must lie under a
        // configured path, or getUriForFile throws.
        Uri u = getUriForFile(context, "com.ralsavik.tcm.files", file);
        Log.d(TAG, "fromFile: " + u.toString());
        return u;
    }


    public static File createFile(Context context, String name, String suffix) {
        File path = new File(Environment.getExternalStorageDirectory(), "tcm");
        path.mkdirs();

        File file = new File(path, name + suffix);
        try {
            // If the file already exists, createNewFile returns false and the existing file is
            // still returned; only an IOException yields null.
            file.createNewFile();
            Log.d(TAG, "createFile: " + file.getAbsolutePath());
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static File getTcmFile(Context context, String name, String suffix) {
        File path = new File(Environment.getExternalStorageDirectory(), "tcm");
        // Only builds the path; nothing is created, so the file may not exist.
        return new File(path, name + suffix);
    }

    public static File createTempFile(Context context, String suffix) {
        try {
            File path = new File(Environment.getExternalStorageDirectory(), "tcm");
            path.mkdirs();

            // The tcm prefix plus generated characters gives a new, unique name on each call.
            File file = File.createTempFile("tcm", suffix, path);
            Log.d(TAG, "makeTempFile: " + file.getAbsolutePath());
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
