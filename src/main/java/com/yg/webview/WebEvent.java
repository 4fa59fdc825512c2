package com.yg.webview;

/**
 * What a page shown by WebviewDialog reports to its host. Every call comes on the UI thread.
 */
public interface WebEvent {
    void onLoadFinish();

    void onLoadError(int errorCode);

    void onClose();

    /**
     * A message the page sent through the JavaScript interface WebviewDialog.JS_NAME.
     */
    void webCall(String message);

    void needPermissions(String[] permissions);
}
