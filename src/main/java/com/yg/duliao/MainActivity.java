/*
 * Hosts the app's main web page. onCreate builds the start URL from GlobalVar.URL_APP plus an
 * encoded query of the splash ad id and device details, then hands a WebviewInfo to WebviewDialog;
 * the lifecycle, activity-result and key callbacks all forward to that dialog. Two side tasks also
 * start from onCreate: a one-time install report sent on a background thread, and a fetch of the
 * ad list, cached in PrefUtils under "ads", which SplashActivity reads on a later launch. The page
 * can set the status-bar color through webCall, kept in colorStr and applied by showStatusBar.
 * Back presses first walk web history, then need a second press within 1.5 seconds to finish.
 */
package com.yg.duliao;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.yg.duliao.classes.DeviceInfoUtil;
import com.yg.duliao.classes.GlobalVar;
import com.yg.duliao.classes.NetBusiness;
import com.yg.duliao.classes.NetUtils;
import com.yg.duliao.classes.PermissionsUtils;
import com.yg.duliao.classes.PrefUtils;
import com.yg.webview.WebEvent;
import com.yg.webview.WebviewDef;
import com.yg.webview.WebviewDialog;
import com.yg.webview.webview.WebviewInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Evaluated once, when the class is first initialized, so later changes to GlobalVar.URL_APP
     * in the same process are not seen here.
     */
    private static final String url = GlobalVar.URL_APP;
    private static final String TAG = MainActivity.class.getName();

    private WebviewInfo webviewInfo;
    private WebviewDialog webviewDialog;
    /**
     * Status-bar color text sent by the page through webCall, already lowercased; null means the
     * R.color.mainColor resource is used.
     */
    private String colorStr;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means no press is
     * pending.
     */
    private Long backPressTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A denial only logs and shows a toast; the rest of onCreate still runs.
        getPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE});
        // Remote inspection of WebView contents follows the build flag, which is false in this
        // release build.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        final StringBuilder query = new StringBuilder();
        try {
            if (url.contains("?")) {
                query.append("&");
            } else {
                query.append("?");
            }
            // Concatenating with "" turns a null id into the text "null". SplashActivity sets this
            // id when its ad image is tapped.
            query.append("adId=").append(URLEncoder.encode(GlobalVar.SPLASH_AD_ID + "", "UTF-8"));

            query.append("&osName=").append(URLEncoder.encode(DeviceInfoUtil.getOSName(), "UTF-8"));
            query.append("&osVersion=").append(URLEncoder.encode(DeviceInfoUtil.getOSVersion(), "UTF-8"));
            query.append("&model=").append(URLEncoder.encode(DeviceInfoUtil.getModel(), "UTF-8"));
            query.append("&platform=").append(URLEncoder.encode("android", "UTF-8"));
            query.append("&channel=").append(URLEncoder.encode(DeviceInfoUtil.getMeta(this, "channel"), "UTF-8"));
            query.append("&version=").append(URLEncoder.encode(DeviceInfoUtil.getVersionName(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "onCreate: "+"url=" + url +query.toString());
        webviewInfo = new WebviewInfo();
        webviewInfo.setUrl(url +query.toString());
        webviewInfo.setFullScreen(true);
        // Back-key handling is done by dispatchKeyEvent in this activity.
        webviewInfo.setEnableBackkey(false);
        webviewInfo.setWebView(findViewById(R.id.webView));

        // The returned dialog is kept because onResume, onPause, onDestroy, onActivityResult and
        // dispatchKeyEvent all use it; onCreate always runs before those callbacks.
        webviewDialog = WebviewDialog.showDialog(this, webviewInfo, webEvent);
        reportInstall();
        loadAds();
    }

    private void loadAds() {
        // The response is parsed as a JSON array. On success the whole array replaces the cached
        // "ads" string; on error the previous cache stays for SplashActivity.
        NetUtils.httpGet(GlobalVar.getAdsUrl(), NetUtils.getDefaultHttpRequestHeader(), new NetBusiness(NetBusiness.DATA_TYPE_JSON_ARRAY) {
            @Override
            public void suc(JSONArray jsonArray) {
                // Every PrefUtils access in these activities is preceded by setContext.
                PrefUtils.setContext(MainActivity.this);
                PrefUtils.putString("ads", jsonArray.toString());
                Log.i(TAG, "suc: 加载ads成功-> " + PrefUtils.getString("ads"));
            }

            @Override
            public void error(String err) {
                Log.e(TAG, "error: 加载ads失败, err->" + err);
            }
        });
    }

    /**
     * Sends the install report at most once per stored preference: the "installed_r" flag is
     * checked and then set before the request is made.
     */
    private void reportInstall() {
        // Runs on a new thread because HttpClient.execute blocks, and Android forbids network
        // calls on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PrefUtils.setContext(MainActivity.this);
                    String isInstalled = PrefUtils.getString("installed_r");
                    if (!isInstalled.isEmpty()) {
                        Log.d(TAG, "reportInstall:run: installed_r=" + isInstalled);
                        return;
                    }
                    // The flag is written before sending, so a request that fails is not repeated
                    // on later launches.
                    PrefUtils.putString("installed_r", "1");
                    String did = DeviceInfoUtil.getDid(MainActivity.this);
                    Log.d(TAG, "reportInstall: did=" + did);
                    JSONObject param = new JSONObject();
                    param.put("platform", "android");
                    param.put("did", did);
                    param.put("packageName", getPackageName());
                    // The channel here is the literal "android", unlike the query's channel, which
                    // comes from the manifest meta-data.
                    param.put("channel", "android");
                    param.put("version", DeviceInfoUtil.getManifestVersion(MainActivity.this) + ":" + DeviceInfoUtil.getManifestCode(MainActivity.this));
                    param.put("system", DeviceInfoUtil.getOSVersion());
                    //使用apache Http请求
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpParams httpParams = httpClient.getParams();
                    // Connection timeout is 15 s and read timeout 20 s; redirects are not
                    // followed.
                    HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
                    HttpConnectionParams.setSoTimeout(httpParams, 20000);
                    HttpClientParams.setRedirecting(httpParams, false);
                    // The endpoint can be replaced through the "duliao.install.url" system
                    // property; otherwise the default address is used.
                    HttpPost post = new HttpPost(System.getProperty("duliao.install.url", "https://app-v3.yourapp.example/app/stats/install"));
                    post.setHeader("Content-Type", "application/json");
                    post.setHeader("Charset", "UTF-8");
                    //设置传送的内容
                    StringEntity stringEntity = new StringEntity(param.toString(), "UTF-8");
                    stringEntity.setContentType("application/json");
                    post.setEntity(stringEntity);
                    try {
                        HttpResponse res = httpClient.execute(post);
                        Log.i(TAG, "reportInstall: " + res.toString());
                    } finally {
                        // Shuts the client down whether execute returns or throws; only the
                        // response's string form is logged.
                        httpClient.getConnectionManager().shutdown();
                    }
                } catch (Exception e) {
                    // Any failure, including JSON or network errors, is only logged.
                    Log.e(TAG, "reportInstall: " + e.toString());
                }
            }
        }).start();
    }

    private int getColor() {
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, e.g.
        // "#zz0000"; "#ff3366" parses.
        return colorStr != null ? Color.parseColor(colorStr) : this.getResources().getColor(R.color.mainColor);
    }

    private void showStatusBar() {
        // Only on API 21 and later: drawing system bar backgrounds and clearing the translucent
        // flag are both needed for setStatusBarColor to take effect. Older versions are left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(getColor());
            return;
        }
    }

    /**
     * Looks up the platform dimen "status_bar_height" and returns its size in pixels, or 0 when
     * the identifier lookup returns 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    private void getPermissions(String[] permissions) {
        PermissionsUtils.getInstance().chekPermissions(this, permissions, new PermissionsUtils.IPermissionsResult() {
            @Override
            public void passPermissions() {
                Log.d(TAG, "passPermissions: 权限允许,"+permissions.toString());
            }

            @Override
            public void forbidPermissions() {
                Log.d(TAG, "passPermissions: 权限拒绝,"+permissions.toString());
                Toast.makeText(MainActivity.this, "权限拒绝", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards only the request codes that WebviewDef recognizes; any other result is ignored
        // here.
        if (WebviewDef.isWebviewResultCode(requestCode)) {
            webviewDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionsUtils receives the grant results for requests started through
        // chekPermissions.
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webviewDialog.onResume();
        showStatusBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webviewDialog.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webviewDialog.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        showStatusBar();
    }

    /**
     * This field initializer runs during construction, before onCreate, so it is not null when
     * passed to showDialog.
     */
    private WebEvent webEvent = new WebEvent() {
        @Override
        public void onLoadFinish() {

        }

        @Override
        public void onLoadError(int errorCode) {

        }

        @Override
        public void onClose() {

        }

        @Override
        public void webCall(String message) {
            // The whole message is lowercased, so "Color:#FF0000" stores "#ff0000". Because
            // startsWith matches at index 0, the substring starts at 6. Other messages are
            // ignored.
            String str = message.toLowerCase();
            if (str.startsWith("color:")) {
                colorStr = str.substring(str.indexOf("color:") + 6);
                showStatusBar();
            }
        }

        @Override
        public void needPermissions(String[] permissions) {
            // Page requests for permissions go through the same flow as the startup request.
            getPermissions(permissions);
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_UP is handled, so each physical press is counted once; down events take the
        // default path.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event);
        }
        WebView webView = webviewDialog.getWebView();
        // Back first walks web history; exit handling applies only when there is no page to go
        // back to.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Double-press exit: a press 1 to 1499 ms after the recorded one finishes the
            // activity. E.g. presses at 10000 and 11200 (1200 ms apart) exit, while 10000 and
            // 12000 record the new time and show the toast again.
            Long nowTime = System.currentTimeMillis();
            if (backPressTime == 0) {
                backPressTime = nowTime;
                Toast.makeText(this,"再按一次退出",Toast.LENGTH_SHORT).show();
            } else {
                long elapsed = nowTime - backPressTime;
                // A zero or negative difference, such as a clock set backward, counts as a first
                // press.
                if (elapsed > 0 && elapsed < 1500) {
                    finish();
                } else {
                    backPressTime = nowTime;
                    Toast.makeText(this,"再按一次退出",Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        // Keys other than back keep their default handling.
        return super.dispatchKeyEvent(event);
    }
}
