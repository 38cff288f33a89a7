/*
 * Downloads an APK through a headless ApkDownloadFragment, found by the tag
 * "download_task_fragment", then starts the system installer for it. The fragment reports back
 * through the DownloadListener callbacks: onProgress updates the circular bar and the percentage,
 * and onFinished reports either failure or completion. The "name" extra chooses between two flows.
 * With 0, the download installs automatically and a failure closes the screen. With an app-name
 * string id, the install button is shown, offers retry after a failure and starts the install
 * after success. The result is RESULT_CANCELED unless the installer reports RESULT_OK.
 */
package com.ralsavik.tcm.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.services.TcmFileProvider;
import com.ralsavik.tcm.util.ApkDownloadFragment;
import com.ralsavik.tcmmodule.util.Logger;

import java.io.File;

public class DownloadUpdateActivity extends BaseActivity implements ApkDownloadFragment.DownloadListener{

    private ImageView backButton;
    private TextView actionBarTitle;
    private ImageView checkImage;
    private LottieAnimationView animationView;
    private TextView progressText;
    private TextView mainText;
    private TextView subText;
    private ProgressBar progressBar;
    private Button installButton;

    /**
     * Download address taken from the "url" extra.
     */
    private String url;
    /**
     * String resource id of the app name from the "name" extra; 0 selects the automatic install
     * flow.
     */
    private int appNameResId;

    /**
     * Starts the automatic flow: no "name" extra is put, so appNameResId reads as 0.
     */
    public static void startDownload(Activity parent, String url, int requestCode) {
        Intent intent = new Intent(parent, DownloadUpdateActivity.class);
        intent.putExtra("url", url);
        parent.startActivityForResult(intent, requestCode);
    }

    public static void startDownloadWithName(Activity parent, int appNameResId, String url, int requestCode) {
        Intent intent = new Intent(parent, DownloadUpdateActivity.class);
        intent.putExtra("name", appNameResId);
        intent.putExtra("url", url);
        parent.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download_update);

        // Expects a start through one of the two static helpers, both of which put the "url"
        // extra.
        final Bundle extras = getIntent().getExtras();
        appNameResId = extras.getInt("name", 0);
        url = extras.getString("url", null);

        backButton = (ImageView) findViewById(R.id.app_update_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAndFinish();
            }
        });
        actionBarTitle = (TextView) findViewById(R.id.app_update_actionbar_title);
        progressBar = (ProgressBar) findViewById(R.id.circular_progress_bar);
        progressText = (TextView) findViewById(R.id.app_update_progress_text);
        checkImage = (ImageView)findViewById(R.id.app_update_hexagonal_check);
        animationView = (LottieAnimationView)findViewById(R.id.app_update_animation_view);
        mainText = (TextView) findViewById(R.id.app_update_main_text);
        subText = (TextView) findViewById(R.id.app_update_sub_text);
        installButton = (Button) findViewById(R.id.app_download_install_button);

        if(appNameResId != 0){
            installButton.setVisibility(View.VISIBLE);
            actionBarTitle.setText(getString(R.string.setting_app_download_title, getString(appNameResId)));
            subText.setText(getString(R.string.setting_app_download_sub_text));
        }
        // Passing false reuses a fragment already registered under the tag, so a recreated
        // activity keeps the running download instead of starting a second one.
        startDownloadTask(false);

        // The caller sees a cancel unless onActivityResult later replaces this with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Back cancels the running download, as cancelAndFinish does, before the normal back handling
     * closes the screen.
     */
    @Override
    public void onBackPressed() {
        final ApkDownloadFragment fragment = (ApkDownloadFragment) getFragmentManager().findFragmentByTag("download_task_fragment");
        if (fragment != null) fragment.cancelDownload();

        super.onBackPressed();
    }

    /**
     * Label handed to the fragment along with the url. 0 gives "Tcm", the two install strings map
     * to fixed short labels, and any other id resolves to its string text.
     */
    private String getSourceLabel(int appNameResId) {
        switch (appNameResId) {
            case 0:
                return "Tcm";
            case R.string.huawei_install_health:
                return "Health";
            case R.string.huawei_install_bone:
                return "Wear";
            default:
                return getString(appNameResId);
        }
    }

    private void startDownloadTask(boolean forceRestart) {
        setResult(Activity.RESULT_CANCELED);

        final FragmentManager fm = getFragmentManager();
        ApkDownloadFragment fragment = (ApkDownloadFragment) fm.findFragmentByTag("download_task_fragment");
        // forceRestart comes from the retry button, which must start a new download even though a
        // fragment with the tag already exists. Before the new fragment is added, the screen is
        // reset to 0 percent and the install button stays disabled until the download ends.
        if (fragment == null || forceRestart) {
            mainText.setText(R.string.dfu_connecting);
            progressBar.setProgress(0);
            // A max of 1 with progress 0 shows an empty bar until onProgress supplies the real
            // size.
            progressBar.setMax(1);
            progressBar.setIndeterminate(false);
            progressText.setText(getString(R.string.setting_app_update_progress_text, 0));
            installButton.setEnabled(false);
            installButton.setText(R.string.huawei_install_install);

            final String sourceLabel = getSourceLabel(appNameResId);
            fragment = ApkDownloadFragment.newInstance(url, sourceLabel);
            fm.beginTransaction().add(fragment, "download_task_fragment").commit();
        }
    }

    @Override
    public void onProgress(long received, long total) {
        // A received value of 0 announces the start. A total of 0 means the size is unknown, so
        // the bar spins indeterminately; otherwise the bar takes the size as its max.
        if(received == 0){
            if (total == 0) {
                progressBar.setIndeterminate(true);
            } else {
                progressBar.setIndeterminate(false);
                progressBar.setMax((int) total);
            }
        }
        else if(total > 0){
            mainText.setText(getString(R.string.setting_app_downloading));
            progressBar.setProgress((int) received);

            progressBar.setIndeterminate(false);
            progressBar.setMax((int) total);
            // For example, 512 received of a 2048 total gives 512*100/2048 = 25 percent.
            long progress = received*100/total;

            // A negative result is shifted by 150 in the automatic flow and by 100 in the
            // named-app flow before it is displayed.
            if(appNameResId==0){
                if(progress < 0){
                    progress = progress + 150;
                }
            }else {
                if(progress < 0){
                    progress = progress + 100;
                }
            }
            progressText.setText(getString(R.string.setting_app_update_progress_text, progress));
        }
    }

    @Override
    public void onFinished(String error, final File apkFile) {
        // A non-null error means the download failed, and apkFile is not used.
        if (error != null) {
            progressBar.setIndeterminate(false);
            if(appNameResId==0){
                // The result is still RESULT_CANCELED, so the caller sees the failure as a cancel.
                cancelAndFinish();
            }else {
                installButton.setText(R.string.questionnaire_retry);
                installButton.setEnabled(true);
                installButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Restarts with forceRestart true, which resets the progress display and
                        // adds a new download fragment.
                        startDownloadTask(true);
                    }
                });
            }
        }
        else {
            // Success fills the bar to its max and shows 100 percent, whatever the last progress
            // update was.
            progressBar.setProgress(progressBar.getMax());
            progressText.setText(getString(R.string.setting_app_update_progress_text, 100));
            animationView.setVisibility(View.GONE);
            checkImage.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            subText.setVisibility(View.INVISIBLE);

            if(appNameResId == 0){
                mainText.setText(getString(R.string.setting_app_update_installing_text));
                // In the automatic flow the installer starts at once; in the named flow it waits
                // for a tap on the install button.
                installApk(apkFile);
            } else {
                mainText.setText(getString(R.string.setting_app_download_completed));
                installButton.setEnabled(true);
                installButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        installApk(apkFile);
                    }
                });
            }
        }
    }

    private void installApk(File apkFile) {
        Logger.logDebug("startInstall:" + apkFile.getName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final Uri apkUri = TcmFileProvider.getFileUri(this, apkFile);
            final Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // The same request code is matched in onActivityResult.
            startActivityForResult(intent,45632);
        } else {
            final Uri apkUri = Uri.fromFile(apkFile);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent,45632);
        }
    }

    /**
     * These two callbacks change nothing on screen; onProgress and onFinished drive the display.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onDownloadStarting() {
    }

    /**
     * Cancels a download still in progress before closing; if no fragment is found, it only
     * finishes.
     */
    private void cancelAndFinish() {
        final ApkDownloadFragment fragment = (ApkDownloadFragment) getFragmentManager().findFragmentByTag("download_task_fragment");
        if (fragment != null) fragment.cancelDownload();

        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug("onActivityResult:" + requestCode + ",resultCode:" + resultCode);
        // Only the installer's result is handled. RESULT_OK becomes this activity's result, while
        // any other code leaves the RESULT_CANCELED set earlier. The activity closes either way.
        if (requestCode == 45632) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
            } else if (resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
            }

            finish();
        }
    }

}
