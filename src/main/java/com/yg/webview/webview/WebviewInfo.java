package com.yg.webview.webview;

import android.webkit.WebView;

/**
 * What a WebviewDialog shows: the page, how it is laid out, and the WebView that hosts it.
 */
public class WebviewInfo {
    private String url;
    private boolean fullScreen;
    private boolean enableBackkey;
    private WebView webView;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isEnableBackkey() {
        return enableBackkey;
    }

    public void setEnableBackkey(boolean enableBackkey) {
        this.enableBackkey = enableBackkey;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }
}
