/*
 * Sets up the WebView held by a WebviewInfo, loads its URL and turns the page's events into
 * WebEvent calls. showDialog builds an instance and configures it at once, and every client and
 * the JS_NAME bridge is set before the URL loads. A page's file input stores the WebView's
 * callback in fileCallback and starts a chooser activity; the host must pass that result to
 * onActivityResult, which answers the callback and clears it. onResume, onPause and onDestroy
 * forward the activity lifecycle to the WebView, which cannot be used after onDestroy.
 */
package com.yg.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yg.webview.webview.WebviewInfo;

/**
 * Shows a page in the WebView of WebviewInfo, in place in the activity's own layout, and reports
 * what the page does to a WebEvent.
 */
public class WebviewDialog {
    /**
     * Name of the JavaScript interface: a page calls app.call(message) and app.close().
     */
    public static final String JS_NAME = "app";

    private final Activity activity;
    private final WebviewInfo webviewInfo;
    private final WebEvent webEvent;
    /**
     * Pending answer for a page's file input: set when the chooser opens, cleared once answered,
     * null when none is waiting.
     */
    private ValueCallback<Uri[]> fileCallback;

    private WebviewDialog(Activity activity, WebviewInfo webviewInfo, WebEvent webEvent) {
        this.activity = activity;
        this.webviewInfo = webviewInfo;
        this.webEvent = webEvent;
    }

    public static WebviewDialog showDialog(Activity activity, WebviewInfo webviewInfo, WebEvent webEvent) {
        WebviewDialog dialog = new WebviewDialog(activity, webviewInfo, webEvent);
        dialog.show();
        return dialog;
    }

    private void show() {
        final WebView webView = getWebView();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        if (webviewInfo.isFullScreen()) {
            // Reads the view's current layout params, so the WebView must already sit in a layout;
            // only width and height are changed.
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            webView.setLayoutParams(params);
        }
        // Without enableBackkey the key is left to the activity.
        webView.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-up of back is consumed, and only while there is history; the key-down,
            // and back with no history, return false, so the activity decides what happens.
            if (webviewInfo.isEnableBackkey() && keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            return false;
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webEvent.onLoadFinish();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webEvent.onLoadError(errorCode);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The host is asked for both location permissions, but the page's origin is
                // granted geolocation at once without waiting on that answer; retain false keeps
                // WebView from remembering the grant.
                webEvent.needPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
                callback.invoke(origin, true, false);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                fileCallback = filePathCallback;
                activity.startActivityForResult(Intent.createChooser(fileChooserParams.createIntent(), null), WebviewDef.REQUEST_FILE_CHOOSER);
                // Returning true tells WebView the app now owns the callback and will answer it,
                // here through onActivityResult.
                return true;
            }
        });

        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void call(String message) {
                // JavaScript interface methods run on a WebView background thread, so each call is
                // posted to the UI thread to keep WebEvent's promise.
                activity.runOnUiThread(() -> webEvent.webCall(message));
            }

            @JavascriptInterface
            public void close() {
                activity.runOnUiThread(webEvent::onClose);
            }
        }, JS_NAME);

        // Loads last, so the first page's events already reach the clients and the bridge.
        webView.loadUrl(webviewInfo.getUrl());
    }

    public WebView getWebView() {
        return webviewInfo.getWebView();
    }

    /**
     * Gives the chooser's pick to the page's file input; a cancelled chooser gives it nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked here; the host filters with
        // WebviewDef.isWebviewResultCode before calling.
        if (fileCallback == null) {
            return;
        }
        Uri uri = data == null ? null : data.getData();
        // RESULT_OK with a data URI gives a one-element array; a cancel, or an intent without
        // data, gives null, which the page takes as no file. Clearing the field makes the callback
        // answer only once.
        fileCallback.onReceiveValue(resultCode == Activity.RESULT_OK && uri != null ? new Uri[]{uri} : null);
        fileCallback = null;
    }

    public void onResume() {
        getWebView().onResume();
    }

    public void onPause() {
        getWebView().onPause();
    }

    public void onDestroy() {
        getWebView().destroy();
    }
}
