/*
 * Shows one web page in a WebView in one of three states: a loading bar until the page finishes,
 * the page itself, or an error panel with a retry button. The address comes from the subclass's
 * getPageUrl during onCreate. The WebViewClient and the retry button coordinate through pageError.
 * A main-frame error sets it, so the later page-finished callback does not reveal the failed page,
 * and retry clears it before reloading the same url. Back steps through web history while the page
 * is shown and has history; otherwise it closes the screen.
 */
package com.ralsavik.tcm.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.network.ServerApiBase;

/**
 * Web-view activity with loading progress & error retry.
 */
public abstract class BaseWebActivity extends BaseActivity {
    private ProgressBar loadingBar;
    private ViewGroup errorLayout;
    private TextView errorText;
    private WebView webView;

    private String url;
    /**
     * Set by a main-frame load error; cleared only by the retry button.
     */
    private boolean pageError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.slideInTransition(this);
        setContentView(R.layout.activity_web);

        // getPageUrl is read once, during this onCreate, so it cannot rely on state a
        // subclass sets after calling super.onCreate. Retry reloads this same URL. The server
        // setting points its host at the configured server, as for every other server address.
        url = ServerApiBase.resolveBaseUrl(getPageUrl());

        errorLayout = (ViewGroup) findViewById(R.id.web_error);
        errorText = (TextView) findViewById(R.id.web_error_text);
        // Starts in the loading state: the error panel and the page are hidden, and the loading
        // bar keeps its layout visibility.
        errorLayout.setVisibility(View.GONE);

        loadingBar = (ProgressBar) findViewById(R.id.web_loading);
        webView = (WebView) findViewById(R.id.web_content);
        webView.setVisibility(View.GONE);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can still arrive after a failed load, so without this check the
                // error panel would be swapped for the broken page.
                if (pageError) {
                    return;
                }
                webView.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors for images, scripts and other sub-resources are ignored; only a failed
                // main document switches to the error panel.
                if (!request.isForMainFrame()) {
                    return;
                }
                pageError = true;
                errorText.setText(error.toString());
                errorLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
            }
        });
        // clear cache
        webView.clearCache(true);
        // Clearing history before the load means canGoBack in onKeyDown only reflects pages
        // reached after this load.
        webView.clearHistory();
        webView.loadUrl(url);

        ((Button)findViewById(R.id.web_error_retry)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the loading state and repeats the initial load of the same url.
                // pageError is reset before loadUrl so onPageFinished can show the page this time.
                loadingBar.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                // clear cache
                webView.clearCache(true);
                webView.clearHistory();
                pageError = false;
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Adds UiUtils' slide-out after the transition that BaseActivity sets in super.finish.
     */
    @Override
    public void finish() {
        super.finish();
        UiUtils.slideOutTransition(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        UiUtils.slideOutTransition(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on key down. It steps back in the page's history only when the page is
        // visible and has history; in the loading or error state it closes the activity. Returning
        // true consumes the key either way.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Supplies the address to load; it passes through ServerApiBase.resolveBaseUrl before use.
     */
    protected abstract String getPageUrl();
}
