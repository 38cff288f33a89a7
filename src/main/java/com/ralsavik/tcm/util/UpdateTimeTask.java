package com.ralsavik.tcm.util;

import a.aa;
import a.ac;
import a.x;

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
            url = params[0];

            // Fetch the web page.
            x client = new x.a_2()
                    .a(10L, TimeUnit.SECONDS)
                    .c(10L, TimeUnit.SECONDS)
                    .b(30L, TimeUnit.SECONDS)
                    .a();
            aa request = new aa.a_2()
                    .a(url)
                    .a();
            ac response = client.a(request).a();
            InputStream in = response.f().c();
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
                int beginIdx = content.indexOf("<meta name=\"update-time\" content=\"");
                if (beginIdx >= 0) {
                    int endIdx = content.indexOf("\">", beginIdx +"<meta name=\"update-time\" content=\"".length());
                    if (endIdx >= 0) {
                        String text = content.substring(
                                beginIdx + "<meta name=\"update-time\" content=\"".length(), endIdx
                        );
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
        editor.putLong("lastRead", System.currentTimeMillis());
        editor.apply();
    }
}
