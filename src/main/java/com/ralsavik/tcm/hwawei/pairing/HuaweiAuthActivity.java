/*
 * Runs an OAuth authorization-code sign-in in a WebView and turns the redirect into stored
 * health-data tokens. onCreate wipes the cache, history and cookies and then loads the authorize
 * page. AuthWebViewClient passes every navigation to onUrlChanged, which spots the redirect
 * address, reads the code and hands it to TokenTask. TokenTask exchanges the code off the main
 * thread and stores the tokens only when the heart-rate scope was granted, then uploads them and
 * may start a data sync. onTokenReceived then finishes with RESULT_OK or reloads the authorize
 * page for another try.
 */
package com.ralsavik.tcm.hwawei.pairing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.util.DeviceUtils;
import com.ralsavik.tcm.hwawei.HuaweiManager;
import com.ralsavik.tcm.hwawei.HuaweiTokenApi;
import com.ralsavik.tcm.hwawei.models.HuaweiToken;
import com.ralsavik.tcmmodule.util.Logger;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HuaweiAuthActivity extends BaseActivity {
    /**
     * The running code exchange; set in exchangeAuthCode and cleared again in onPostExecute or
     * onCancelled.
     */
    private TokenTask tokenTask;
    private WebView webView;
    private ViewGroup errorView;
    private TextView errorText;
    private ProgressBar loadingBar;

    /**
     * Only find() is used, to test whether a code is present; the code value itself is read
     * through Uri parsing in exchangeAuthCode.
     */
    private static final Pattern authCodePattern = Pattern.compile("authorization_code=(.+)");
    /**
     * Checked only when no code was found; any error parameter sends the user back to the
     * authorize page.
     */
    private static final Pattern errorPattern = Pattern.compile("error=(.+)");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(0, R.anim.crossfade_out);

        setContentView(R.layout.activity_huawei_auth);
        findViewById(R.id.huawei_auth_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Result 100 marks a step back, distinct from quit (0, the same value as
                // RESULT_CANCELED) and from success (RESULT_OK).
                setResult(100);
                finish();
            }
        });
        findViewById(R.id.huawei_auth_quit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                setResult(0);
                finish();
            }
        });

        errorView = (ViewGroup) findViewById(R.id.huawei_auth_error);
        errorText = (TextView) findViewById(R.id.huawei_auth_error_text);
        // Hidden until onLoadError shows it; onPageFinished reads this visibility to decide
        // whether to reveal the page.
        errorView.setVisibility(View.GONE);

        loadingBar = (ProgressBar) findViewById(R.id.huawei_auth_loading);
        webView = (WebView) findViewById(R.id.huawei_auth_web);
        // Clearing the cache, history and cookies means no earlier login session is reused, so the
        // sign-in form is shown fresh each time.
        webView.clearCache(true);
        webView.clearHistory();
        clearCookies(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new AuthWebViewClient());
        // Asks for the code flow with offline access and six read-only scopes. saveTokenIfValid
        // accepts the grant if the heart-rate scope comes back. reloadAuthPage loads the same
        // address, so the two must be changed together.
        webView.loadUrl("https://login.cloud.huawei.com/oauth2/v2/authorize?response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=http%3A%2F%2Fredirect.example%2FSleepServer%2Foauth_redirect&scope=https://www.huawei.com/health/profile.readonly https://www.huawei.com/health/health.hr.readonly https://www.huawei.com/health/health.slp.readonly https://www.huawei.com/health/sport.readonly https://www.huawei.com/health/health.wgt.readonly https://www.huawei.com/health/motionpath.readonly&display=mobile&access_type=offline");
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static void clearCookies(Context context) {
        // On API 22 and above, cookies are removed asynchronously with no callback and then
        // flushed to storage; older releases go through CookieSyncManager instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Logger.logDebug("Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Logger.logDebug("Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            // On these older releases the sync manager has to exist before CookieManager is used,
            // so it is created first.
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private class AuthWebViewClient extends WebViewClient {
        /**
         * The pre-N overload; on N and above the request overload is called. Both share handleUrl.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl().toString());
        }

        /**
         * For the redirect address, returning true stops the WebView from fetching it, and its
         * query is parsed instead. Every other URL also goes to onUrlChanged, which only logs it.
         */
        private boolean handleUrl(WebView view, String url) {
            if (url.startsWith("http://redirect.example")) {
                onUrlChanged(url);
                return true;
            }
            view.loadUrl(url);
            onUrlChanged(url);
            return false;
        }

        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // An error panel that is showing stays up; without this check a page finishing later
            // would hide the message of a failed load.
            if (errorView.getVisibility() == View.VISIBLE) {
                return;
            }
            webView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
        }

        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            onLoadError(errorCode, description);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of sub-resources such as images or scripts are ignored; only a main-frame
            // failure replaces the page with the error panel.
            if (!request.isForMainFrame()) {
                return;
            }
            onLoadError(error.getErrorCode(), error.getDescription());
        }
    }

    public void onUrlChanged(String url) {
        // Only the part before the first ? or # is logged. A redirect carrying
        // ?authorization_code=abc is logged without that query, so codes never reach the log.
        Log.d("HuaweiAuthActivity", "onUrlChanged(" + url.split("[?#]")[0] + ")");
        if (url.startsWith("http://redirect.example")) {
            // The WebView is hidden so the redirect target is never shown while the code is
            // exchanged or the page reloads.
            webView.setVisibility(View.GONE);
            Matcher codeMatcher = authCodePattern.matcher(url);
            Matcher errorMatcher = errorPattern.matcher(url);
            // The code is tested before the error, so a redirect that carries both goes to the
            // exchange.
            if (codeMatcher.find()) {
                exchangeAuthCode(url);
                // The caller sees RESULT_CANCELED if the screen closes before the exchange
                // succeeds; onTokenReceived replaces it with RESULT_OK on success.
                setResult(RESULT_CANCELED);
            } else if (errorMatcher.find()) {
                reloadAuthPage();
            } else {
                Log.e("HuaweiAuthActivity", "Error getting access code from url");
                reloadAuthPage();
            }
        }
    }

    public void onLoadError(int errorCode, CharSequence description) {
        Log.d("HuaweiAuthActivity", "onLoadError(" + errorCode + ", " + description + ")");
        // The description is shown as given, and the panel stays up until reloadAuthPage hides it.
        errorText.setText(description);
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
    }

    private void exchangeAuthCode(String responseUrl) {
        // The first '#' becomes '?' so a code sent in the fragment is read as a query parameter.
        // For example, ...oauth_redirect#authorization_code=abc becomes
        // ...oauth_redirect?authorization_code=abc, and getQueryParameter returns "abc".
        Uri uri = Uri.parse(responseUrl.replaceFirst("#", "?"));
        String code = uri.getQueryParameter("authorization_code");
        Log.d("HuaweiAuthActivity", "Code received");
        tokenTask = new TokenTask(code);
        tokenTask.execute();
    }

    /**
     * doInBackground does the network call and storage off the main thread; onPostExecute runs on
     * the main thread and reports the result.
     */
    private class TokenTask extends AsyncTask<Void, Void, HuaweiToken> {

        private String authCode;

        private TokenTask(String authCode) {
            this.authCode = authCode;
        }

        @Override protected HuaweiToken doInBackground(Void... args) {
            HuaweiTokenApi api = new HuaweiTokenApi();
            try {
                // An IOException from the exchange becomes a null result, which onTokenReceived
                // treats as a failed authorization.
                HuaweiToken token = api.getToken(authCode);
                if (token != null) {
                    // Storing, uploading and syncing happen only when the scope check passes;
                    // otherwise nothing is saved.
                    if (saveTokenIfValid(token)) {
                        Application app = getApplication();
                        HuaweiManager.uploadHwToken(app, token);
                        if (DeviceUtils.isDeviceReady(app)) {
                            AccountManager accountManager = AccountManager.get(HuaweiAuthActivity.this);
                            Account account = AccountHelper.getCurrentAccount(app);
                            // peekAuthToken only reads a cached token and never prompts. A sync
                            // therefore runs only for a ready device with a current account that
                            // already holds an auth token of this type.
                            if (account != null && accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken") != null) {
                                new DataSyncTask(app, account).sync((short) 4096);
                            }
                        }
                        // error_description doubles as a status marker: "none" means success and
                        // "Scope Error" means the grant was rejected. onTokenReceived compares
                        // these exact strings.
                        token.error_description = "none";
                    } else {
                        token.error_description = "Scope Error";
                    }
                }
                // A null from getToken passes through unchanged and counts as failure.
                return token;
            } catch (IOException ex) {
                return null;
            }
        }

        @Override protected void onPostExecute(HuaweiToken result) {
            // The field is cleared before reporting, so a later redirect can start a new exchange.
            tokenTask = null;
            onTokenReceived(result);
        }

        @Override protected void onCancelled() {
            tokenTask = null;
        }
    }

    protected void onTokenReceived(HuaweiToken token) {
        if (token != null) {
            // A non-null token always carries one of the two markers set in doInBackground, so
            // equals is never called on null here.
            if(token.error_description.equals("none")) {
                setResult(RESULT_OK);
                finish();
                // Called after finish to replace the exit animation, matching the transition set
                // in onCreate.
                overridePendingTransition(0, R.anim.crossfade_out);
            } else {
                // The grant lacked the heart-rate scope or a token; a toast asks for at least
                // heart-rate access, and the page is reloaded for another try.
                Toast.makeText(this, "授權不完整，請至少授權讀取心率資料，才能順利進行任務", Toast.LENGTH_SHORT).show();
                reloadAuthPage();
            }
        } else {
            // A null result means the exchange failed or threw IOException; a toast asks the user
            // to try again, and the page is reloaded.
            Toast.makeText(this, "授權失敗，請再試一次", Toast.LENGTH_SHORT).show();
            reloadAuthPage();
        }
    }

    private void reloadAuthPage() {
        // A new client is installed before loading the same authorize address used in onCreate.
        webView.setWebViewClient(new AuthWebViewClient());
        webView.loadUrl("https://login.cloud.huawei.com/oauth2/v2/authorize?response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=http%3A%2F%2Fredirect.example%2FSleepServer%2Foauth_redirect&scope=https://www.huawei.com/health/profile.readonly https://www.huawei.com/health/health.hr.readonly https://www.huawei.com/health/health.slp.readonly https://www.huawei.com/health/sport.readonly https://www.huawei.com/health/health.wgt.readonly https://www.huawei.com/health/motionpath.readonly&display=mobile&access_type=offline");
        // Hides any error panel and shows the WebView again, which onUrlChanged or onLoadError had
        // hidden.
        errorView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    // Only the heart-rate scope is required for the tokens to be stored
    private boolean saveTokenIfValid(HuaweiToken token) {
        boolean hasHr = false;
        boolean hasProfile = false;
        boolean hasEcg = false;
        // Granted scopes arrive as one space-separated string and each must match exactly. For
        // "…/profile.readonly …/health.hr.readonly", hasHr becomes true; a null scope leaves it
        // false.
        if (token.scope != null) {
            String[] tokens = token.scope.split(" ");
            for (String scope : tokens) {
                if (scope.equals("https://www.huawei.com/health/health.hr.readonly")) {
                    hasHr = true;
                } else if (scope.equals("https://www.huawei.com/health/profile.readonly")) {
                    hasProfile = true;
                } else if (scope.equals("https://www.huawei.com/health/health.ecg.readonly")) {
                    hasEcg = true;
                }
            }
        }
        // Both the access and refresh tokens are also required, so a missing one is rejected as a
        // scope error even when heart rate was granted.
        if (hasHr && token.access_token != null && token.refresh_token != null) {
            Application app = getApplication();
            AccountHelper.setHuaweiTokens(app, token.access_token, token.refresh_token);
            return true;
        } else {
            return false;
        }
    }
}
