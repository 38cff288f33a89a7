/*
 * Background task that downloads the page at the URL passed as the first execute argument and
 * extracts the value of its update-time meta tag. The value is returned multiplied by 1000, or 0
 * on any failure. markNewsRead stores the current time in milliseconds under lastRead in the
 * TCM_NEWS preferences.
 */
package com.ralsavik.tcm.util;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class UpdateTimeTask extends AsyncTask<String, Void, Long> {
    @Override
    protected Long doInBackground(String... params) {
        return fetchUpdateTime(params);
    }

    protected Long fetchUpdateTime(String... params) {
        try {
            String url;
            // A missing argument throws here, which the outer catch turns into 0.
            url = params[0];

            // Fetch the web page.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            // The HTTP status is not checked, so the body of an error page is scanned as well and
            // normally yields 0.
            Response response = client.newCall(request).execute();
            InputStream in = response.body().byteStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            byte[] b = new byte[10240];
            while ((n = in.read(b)) != -1) {
                out.write(b, 0, n);
            }
            in.close();

            // Parse update time from web page.
            long updateTime = 0;
            try {
                String content = out.toString("UTF-8");
                // An exact text match: attribute order, quotes and spacing must equal the prefix,
                // or the result stays 0. For content="1500000000"> the result is 1500000000000.
                int beginIdx = content.indexOf("<meta name=\"update-time\" content=\"");
                if (beginIdx >= 0) {
                    // The search for the closing quote and bracket starts after the prefix, so an
                    // earlier occurrence in the page is not matched.
                    int endIdx = content.indexOf("\">", beginIdx +"<meta name=\"update-time\" content=\"".length());
                    if (endIdx >= 0) {
                        String text = content.substring(
                                beginIdx + "<meta name=\"update-time\" content=\"".length(), endIdx
                        );
                        // Non-numeric text throws NumberFormatException, which the inner catch
                        // absorbs, leaving 0.
                        updateTime = Long.parseLong(text) * 1000;
                    }
                }
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return updateTime;
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }

    public static void markNewsRead(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("TCM_NEWS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // apply() writes asynchronously. The stored value is wall-clock milliseconds from
        // currentTimeMillis.
        editor.putLong("lastRead", System.currentTimeMillis());
        editor.apply();
    }
}
