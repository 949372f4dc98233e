/*
 * Signs the user in through a third-party provider by loading the server's OAuth page in a WebView
 * and returning the message the page posts back as this activity's result. The provider comes from
 * the "extra_provider" intent extra and is sent with a fixed app type and the app name. The
 * loading dialog is shown each time the exact auth URL loads as a resource, and the
 * isFirstPageLoad flag lets only the next finished page dismiss it. As in the deletion screen, the
 * JavaScript bridge reads the volatile currentPageUrl from a background thread and ignores
 * messages unless the current page shares the server's scheme, host and port.
 */
package com.quavofen.ecogenie.ui.user.thirdpartyauth;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppConfig;
import app.util.ApplicationHelper;

import com.quavofen.nextenergy.R;

public class ThirdPartyAuthActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private WebView webView;
    /**
     * onPageFinished clears this and showing the dialog sets it again, so the next finished page
     * dismisses the dialog.
     */
    private boolean isFirstPageLoad = true;
    private String authUrl = null;
    /**
     * Written on the UI thread in onPageStarted and read from the bridge's background thread.
     */
    private volatile String currentPageUrl = null;

    /**
     * A null URL, or a server URL missing scheme or host, yields false; an explicit default port
     * does not match an omitted one.
     */
    private static boolean isServerOrigin(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri server = Uri.parse(AppConfig.serverHost);
        return server.getScheme() != null && server.getScheme().equalsIgnoreCase(page.getScheme())
                && server.getHost() != null && server.getHost().equalsIgnoreCase(page.getHost())
                && server.getPort() == page.getPort();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);

        initProgressDialog();
        setupWebView();
    }

    @Override
    protected void onDestroy() {
        // Avoids leaking the dialog's window if the activity ends while it is showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new ThirdPartyAuthWebViewClient());
        // Added before the first load so the OAuth page can reach appInterface.postMessage.
        webView.addJavascriptInterface(new ThirdPartyAuthJsBridge(), "appInterface");

        // If the extra is missing, String.format writes the literal "null" as the provider.
        String provider = getIntent().getStringExtra("extra_provider");
        String appType = "mirilin";
        String appUuid = ApplicationHelper.getAppName(this);
        String parameters = String.format("?provider=%s&app_type=%s&app_uuid=%s",
                provider, appType, appUuid);
        // Stored so onLoadResource can recognise this exact URL when it loads again.
        authUrl = AppConfig.serverHost + "/service/v1/oauth" + parameters;
        webView.loadUrl(authUrl);
    }

    private class ThirdPartyAuthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.v("ThirdPartyAuthActivity", "shouldOverrideUrlLoading " + request.getUrl());
            // False keeps every navigation, including provider redirects, inside this WebView so
            // currentPageUrl follows it.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v("ThirdPartyAuthActivity", "onPageStarted " + url);
            currentPageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.v("ThirdPartyAuthActivity", "onLoadResource " + url);
            if (url.equals(authUrl)) {
                // Showing the dialog also re-arms the flag, so the following onPageFinished
                // dismisses it.
                progressDialog.show();
                isFirstPageLoad = true;
            }
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v("ThirdPartyAuthActivity", "onPageFinished " + url);
            // Only the first finished page after the dialog is shown dismisses it
            if (isFirstPageLoad) {
                progressDialog.dismiss();
                isFirstPageLoad = false;
            }
            super.onPageFinished(view, url);
        }
    }

    public class ThirdPartyAuthJsBridge {
        ThirdPartyAuthJsBridge() {}

        @JavascriptInterface
        public void postMessage(String message) {
            // Messages from pages outside the server origin are only logged; the activity keeps
            // running.
            if (!isServerOrigin(currentPageUrl)) {
                Log.w("ThirdPartyAuthActivity", "postMessage ignored from " + currentPageUrl);
                return;
            }
            Intent result = new Intent();
            // The message is passed back as an unparsed string under "extra_auth_result", set
            // before finish so the caller gets it.
            result.putExtra("extra_auth_result", message);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
