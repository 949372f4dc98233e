/*
 * Shows the server's account-deletion page in a WebView and returns whatever message the page
 * posts back as this activity's result. onCreate creates the WebView, prepares a non-cancelable
 * loading dialog, then loads the page with the stored user email, pool id, client id and device
 * language as query parameters. The web view client records each started page's URL in
 * currentPageUrl, shows the dialog when one of a few exact resource URLs loads, and dismisses it
 * whenever any page finishes. The JavaScript bridge runs on a WebView background thread, which is
 * why currentPageUrl is volatile, and accepts a message only while the current page is on the
 * configured server's origin.
 */
package com.quavofen.ecogenie.ui.user.deleteaccount;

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
import app.log.AppPrefs;

import com.quavofen.nextenergy.R;

import java.util.Locale;

public class DeleteAccountActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private WebView webView;
    private String pageUrl = null;
    private volatile String currentPageUrl = null;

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

    private static final String deletePageUrl =
            AppConfig.serverHost + "/service/v1/page/deletePage.html";
    private static final String deleteAccountUrl =
            AppConfig.serverHost + "/service/v1/account/delete";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);

        initProgressDialog();
        setupWebView();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-showing dialog from leaking its window once the activity
        // is gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initProgressDialog() {
        // The null check keeps a single dialog per activity; being non-cancelable, it only goes
        // away through onPageFinished or onDestroy.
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
        webView.setWebViewClient(new DeleteAccountWebViewClient());
        // Registered before loadUrl so the first page can already call
        // appInterface.postMessage(...).
        webView.addJavascriptInterface(new DeleteAccountJsBridge(), "appInterface");

        // Falls back to "ja"; otherwise Locale.toString such as "en_US" is split on "_" and "en"
        // is kept.
        String language = "ja";
        try {
            language = Locale.getDefault().toString().split("_")[0];
        } catch (Exception e) {
            e.printStackTrace();
        }

        String email = AppPrefs.getCognitoUserEmail(this);
        String parameters = String.format("?os_type=android&app_type=mirilin&" +
                "email=%s&user_pool_id=%s&client_id=%s&language=%s", Uri.encode(email),
                AppConfig.userPoolId, AppConfig.clientId, language);
        // Kept in a field because onLoadResource compares resource URLs against this exact string.
        pageUrl = deletePageUrl + parameters;
        webView.loadUrl(pageUrl);
    }

    private class DeleteAccountWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.d("DeleteAccountActivity", "shouldOverrideUrlLoading " + request.getUrl());
            // Returning false lets the WebView follow every link itself, so navigation stays
            // inside it and currentPageUrl keeps tracking it.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("DeleteAccountActivity", "onPageStarted " + url);
            // Every page start overwrites the URL the bridge checks, including redirects and pages
            // off the server.
            currentPageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d("DeleteAccountActivity", "onLoadResource " + url);
            // Show the loading dialog while the delete page or a delete request is loading
            if (url.equals(pageUrl) || url.equals(deleteAccountUrl) ||
                    url.equals("https://api.service.example/service/v1/oauth/delete?app_type=mirilin&provider=fenriren&pool_id=YOUR_USER_POOL_ID")) {
                // Matching is exact string equality, so a URL with an extra parameter or different
                // case does not show the dialog.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("DeleteAccountActivity", "onPageFinished " + url);
            // Any finished page dismisses the dialog, not only the one that caused it to show.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            super.onPageFinished(view, url);
        }
    }

    public class DeleteAccountJsBridge {
        DeleteAccountJsBridge() {}

        @JavascriptInterface
        public void postMessage(String message) {
            Log.d("DeleteAccountActivity", "from web post message: " + message);
            // A message posted while the current page is off the server origin, or before any page
            // started, is dropped and the activity stays open.
            if (!isServerOrigin(currentPageUrl)) {
                Log.w("DeleteAccountActivity", "postMessage ignored from " + currentPageUrl);
                return;
            }
            Intent result = new Intent();
            // The raw message string is handed back unparsed; setResult comes before finish so the
            // caller receives it.
            result.putExtra("extra_delete_account_result", message);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
