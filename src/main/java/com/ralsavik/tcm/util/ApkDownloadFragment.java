/*
 * Downloads an APK over HTTP into a local file and reports progress and the outcome to the host
 * activity, which must implement DownloadListener. newInstance stores the URL and an optional file
 * name as fragment arguments. onCreate resolves the target file through TcmFileProvider and starts
 * a DownloadTask, unless a named file already exists, in which case it reports success at once.
 * The task streams the response into apkFile on a background thread and publishes (written, total)
 * pairs. Its UI-thread callbacks forward start, progress, finish and cancel to whichever listener
 * is attached at that moment; onAttach sets the listener and onDetach clears it.
 */
package com.ralsavik.tcm.util;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Headers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ralsavik.tcm.services.TcmFileProvider;
import com.ralsavik.tcmmodule.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class ApkDownloadFragment extends Fragment {
    // --- Instance Variables -----------------------------------------------------------------//
    private String url;
    private String fileName;
    private File apkFile = null;
    private DownloadTask downloadTask;
    private DownloadListener listener;

    /**
     * Keeping the values in the arguments Bundle lets them be read back in onCreate after the
     * fragment is recreated. fileName may be null, which makes onCreate download into a temp file
     * instead.
     */
    public static ApkDownloadFragment newInstance(String url, String fileName) {
        ApkDownloadFragment dl = new ApkDownloadFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        args.putString("FILENAME", fileName);
        dl.setArguments(args);
        return dl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps the running DownloadTask and these fields across activity
        // recreation. Only the listener is swapped, through onDetach and onAttach.
        setRetainInstance(true);
        Bundle args = getArguments();

        url = args.getString("URL");
        fileName = args.getString("FILENAME");
        // With a name, an existing file is reused and no download runs. Without a name, a new temp
        // file is always created and downloaded into.
        if (fileName != null) {
            apkFile = TcmFileProvider.getTcmFile(getActivity(), fileName, ".apk");
            Logger.logDebug("tempFile name:" + apkFile.getName() + ",exist:" + apkFile.exists());
            if (!apkFile.exists()) {
                apkFile = TcmFileProvider.createFile(getActivity(), fileName, ".apk");
                downloadTask = new DownloadTask();
                downloadTask.execute();
            } else {
                // onAttach runs before onCreate, so the listener is already set here. A null error
                // tells the listener the file is ready.
                listener.onFinished(null, apkFile);
            }
        } else {
            apkFile = TcmFileProvider.createTempFile(getActivity(), ".apk");
            downloadTask = new DownloadTask();
            downloadTask.execute();
        }
    }

    /**
     * cancel(true) interrupts the background thread, and AsyncTask then calls onCancelled instead
     * of onPostExecute. Deleting the file drops the partial download. Any exception here is only
     * printed.
     */
    public void cancelDownload() {
        if (downloadTask != null) {
            try {
                downloadTask.cancel(true);
                apkFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The cast throws ClassCastException if the host does not implement DownloadListener.
     */
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        listener = (DownloadListener) ctx;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (DownloadListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every callback in DownloadTask checks for null, so events that arrive while no activity
        // is attached are dropped instead of reaching a destroyed one.
        listener = null;
    }

    /*
     * Async DownloadTask.
     */
    private class DownloadTask extends AsyncTask<Void, Long, String> {
        @Override
        protected String doInBackground(Void... params) {
            return downloadApk(params);
        }

        @Override
        protected void onPostExecute(String error) {
            onDownloadFinished(error);
        }

        @Override
        protected void onProgressUpdate(Long... progresses) {
            showProgress(progresses);
        }

        @Override
        protected void onCancelled() {
            if (listener != null) {
                listener.onCancel();
            }
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onDownloadStarting();
            }
        }

        /**
         * Returns null on success or the exception message on failure. On any failure apkFile is
         * deleted, so a partial file never passes the exists() check in a later onCreate and gets
         * reported as finished.
         */
        protected String downloadApk(Void... params) {
            try {
                // Request the file.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10L, TimeUnit.SECONDS)
                        .writeTimeout(10L, TimeUnit.SECONDS)
                        .readTimeout(30L, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                Response response = client.newCall(request).execute();
                // A non-2xx status becomes an exception so it takes the same cleanup path,
                // reporting for example "Unexpected response code: 404".
                if (!response.isSuccessful()) {
                    response.close();
                    throw new Exception("Unexpected response code: " + response.code());
                }

                // Get response headers.
                Headers responseHeaders = response.headers();
                // Stays 0 when no Content-Length header is sent, so listeners must accept a total
                // of 0. Names are lowercased because HTTP header names are case-insensitive.
                long contentLength = 0;
                for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                    if ("content-length".equals(responseHeaders.name(i).toLowerCase()) ) {
                        contentLength = Long.parseLong(responseHeaders.value(i));
                        break;
                    }
                }
                // The first update carries the total before any bytes arrive.
                publishProgress(0L, contentLength);

                // Read the entire response into apkFile.
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(apkFile);
                int n;
                long totalWritten = 0;
                byte[] b = new byte[10240];
                // Each read publishes the running count. For a 25000-byte body read in full
                // buffers, the updates are 10240, 20480 and 25000.
                while ((n = in.read(b)) != -1) {
                    out.write(b, 0, n);
                    totalWritten += n;
                    publishProgress(totalWritten, contentLength);
                }
                in.close();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (apkFile != null) {
                    apkFile.delete();
                }
                return e.getMessage();
            }
            return null;
        }

        /**
         * values[0] is bytes written and values[1] the total, in the order publishProgress passes
         * them.
         */
        protected void showProgress(Long... values) {
            if (listener != null) {
                listener.onProgress(values[0], values[1]);
            }
        }

        protected void onDownloadFinished(String error) {
            if (listener != null) {
                listener.onFinished(error, apkFile);
            }
        }
    }

    /*
     * Downloader Event Listener.
     */
    public interface DownloadListener {
        void onProgress(long currentBytes, long totalBytes);
        void onFinished(String error, File apk);
        void onCancel();
        void onDownloadStarting();
    }
}
