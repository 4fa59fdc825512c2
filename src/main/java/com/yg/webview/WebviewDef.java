package com.yg.webview;

public class WebviewDef {
    /**
     * Request code of the file chooser that a page's file input opens.
     */
    public static final int REQUEST_FILE_CHOOSER = 0x5701;

    /**
     * True for the request codes that WebviewDialog starts activities with; the host hands those
     * results to WebviewDialog.onActivityResult.
     */
    public static boolean isWebviewResultCode(int requestCode) {
        return requestCode == REQUEST_FILE_CHOOSER;
    }
}
