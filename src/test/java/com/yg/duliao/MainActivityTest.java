/*
 * Checks how MainActivity hosts its web app through WebviewDialog: the URL and its query, the
 * lifecycle handed to the WebView, the status bar colour set by page messages, the back key,
 * location and phone permissions through PermissionsUtils, and file chooser results. setUp points
 * the API host at a TestServer, sets the app host and clears the splash ad id. It builds the
 * activity through setup, so the activity is created, started and resumed before each test. Page
 * and chooser events are driven by calling the WebView's clients and bridge object directly.
 */
package com.yg.duliao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.yg.duliao.classes.GlobalVar;
import com.yg.duliao.classes.PermissionsUtils;
import com.yg.duliao.classes.PrefUtils;
import com.yg.webview.WebviewDef;
import com.yg.webview.WebviewDialog;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The pair WebviewDialog asks for when a page prompts for location.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private TestServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Which PermissionsUtils callback ran, pass or forbid, in call order.
     */
    private final List<String> results = new ArrayList<>();
    private final PermissionsUtils.IPermissionsResult callback = new PermissionsUtils.IPermissionsResult() {
        @Override
        public void passPermissions() {
            results.add("pass");
        }

        @Override
        public void forbidPermissions() {
            results.add("forbid");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        GlobalVar.URL_API = server.url("/");
        GlobalVar.URL_APP = TestServer.APP_URL;
        // Cleared so the loaded URL carries adId=null.
        GlobalVar.SPLASH_AD_ID = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ShadowWebView webView() {
        return shadowOf((WebView) main.findViewById(R.id.webView));
    }

    private static String encoded(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    @Test
    public void loadsWebAppWithQueryAndHandsOnLifecycle() throws Exception {
        // The query holds the splash ad id, the URL-encoded build id, release and model, then
        // platform android, the manifest's channel and the version name.
        assertEquals(TestServer.APP_URL + "?adId=null&osName=" + encoded(Build.ID) + "&osVersion=" + encoded(Build.VERSION.RELEASE)
                + "&model=" + encoded(Build.MODEL) + "&platform=android&channel=official&version=3.0.7.1", webView().getLastLoadedUrl());
        assertTrue(webView().wasOnResumeCalled());
        // Pausing and destroying the activity must reach the WebView as onPause and destroy.
        controller.pause().stop().destroy();
        assertTrue(webView().wasOnPauseCalled());
        assertTrue(webView().wasDestroyCalled());
    }

    @Test
    public void pageColorMessageSetsStatusBar() throws Exception {
        assertEquals(main.getResources().getColor(R.color.mainColor), main.getWindow().getStatusBarColor());
        // The object added under JS_NAME; calling it by reflection does what app.call from a page
        // does.
        Object bridge = webView().getJavascriptInterface(WebviewDialog.JS_NAME);
        Method call = bridge.getClass().getMethod("call", String.class);
        // The bridge is an anonymous class that is not public, so invoking its method from this
        // package needs setAccessible.
        call.setAccessible(true);
        call.invoke(bridge, "color:#FF8800");
        // Runs whatever the call left queued on the main looper before the colour is read.
        shadowOf(Looper.getMainLooper()).idle();
        // color:#FF8800 sets the opaque colour 0xFFFF8800, replacing the mainColor set at start.
        assertEquals(0xFFFF8800, main.getWindow().getStatusBarColor());
    }

    @Test
    public void backWalksHistoryThenExitsOnSecondPress() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Two history entries let the WebView go back, so the first back press is consumed as one
        // goBack.
        webView().pushEntryToHistory(webView().getLastLoadedUrl());
        webView().pushEntryToHistory(TestServer.APP_URL + "page-2");
        assertTrue(main.dispatchKeyEvent(back));
        assertEquals(1, webView().getGoBackInvocations());

        // The next press shows the exit notice instead of finishing. A press 1.6 seconds later
        // still does not finish, while one 0.1 seconds after that does, so the two exit presses
        // must fall closer together than 1.6 seconds.
        assertTrue(main.dispatchKeyEvent(back));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        Thread.sleep(1600);
        main.dispatchKeyEvent(back);
        assertFalse(main.isFinishing());
        Thread.sleep(100);
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageLocationPromptRequestsLocationPermissions() {
        // Calls the chrome client as a page prompt would, with a callback that does nothing.
        webView().getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> { });
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
    }

    @Test
    public void recordedDenialShowsNoticeInsteadOfAsking() {
        // Request code 100 with coarse granted (0) and fine denied (-1) records dis-agree under
        // the fine permission's name.
        main.onRequestPermissionsResult(100, LOCATION, new int[]{0, -1});
        assertEquals("dis-agree", PrefUtils.getString(Manifest.permission.ACCESS_FINE_LOCATION));
        PermissionsRequest before = shadowOf(main).getLastRequestedPermission();

        // With a denial recorded, the check shows a notice and makes no new request, so the same
        // request object stays last, and neither callback runs.
        PermissionsUtils.getInstance().chekPermissions(main, LOCATION, callback);
        assertEquals("定位权限已被拒绝", ShadowToast.getTextOfLatestToast());
        assertSame(before, shadowOf(main).getLastRequestedPermission());
        assertTrue(results.isEmpty());

        // Once the permissions are granted, the same check passes.
        shadowOf(main.getApplication()).grantPermissions(LOCATION);
        PermissionsUtils.getInstance().chekPermissions(main, LOCATION, callback);
        assertEquals("pass", results.get(0));
    }

    @Test
    public void recordedCallPhoneDenialOffersSettings() {
        String[] call = {Manifest.permission.CALL_PHONE};
        // A recorded CALL_PHONE denial makes each check show a dialog instead of a notice.
        main.onRequestPermissionsResult(100, call, new int[]{-1});
        PermissionsUtils.getInstance().chekPermissions(main, call, callback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissing the dialog with back counts as forbid.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("forbid"), results);

        PermissionsUtils.getInstance().chekPermissions(main, call, callback);
        // Each check opens a new dialog.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("forbid", "forbid"), results);

        PermissionsUtils.getInstance().chekPermissions(main, call, callback);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button opens this app's details in system settings and finishes the main
        // screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.yg.duliao", settings.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void fileChooserResultReachesThePageOnlyForItsCode() {
        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> fileInput = picked::add;
        // FileChooserParams is abstract, so every method is given; createIntent is the intent the
        // chooser wraps.
        webView().getWebChromeClient().onShowFileChooser(null, fileInput, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        // The chooser is started with WebviewDef's request code.
        assertEquals(WebviewDef.REQUEST_FILE_CHOOSER, shadowOf(main).getNextStartedActivityForResult().requestCode);

        Uri file = Uri.parse("content://files/1");
        // A result with another request code is not handed on, so the page's callback stays
        // waiting and gets nothing.
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(file));
        assertTrue(picked.isEmpty());
        // The matching code hands the picked URI to the page as a one-element array.
        main.onActivityResult(WebviewDef.REQUEST_FILE_CHOOSER, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get(0));
    }
}
