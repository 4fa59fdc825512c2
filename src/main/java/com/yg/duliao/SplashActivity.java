/*
 * Runs the startup sequence before MainActivity. xieYi first checks the stored agreement "xie-yi";
 * without "ok" it opens XieYiActivity and continues only on its agree result. After agreement, a
 * Handler works through numbered steps: fetch hosts into GlobalVar.URL_API and URL_APP, falling
 * back to a cached copy or to fixed defaults; choose an ad from the "ads" cache that MainActivity
 * filled; run a countdown; then open MainActivity. When no usable ad is found, it goes straight to
 * MainActivity. timeDown and countDownTimer are shared by getAdImpl, showAd, the tick handler and
 * onClickJump.
 */
package com.yg.duliao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.yg.duliao.classes.Constants;
import com.yg.duliao.classes.GlobalVar;
import com.yg.duliao.classes.NetBusiness;
import com.yg.duliao.classes.NetUtils;
import com.yg.duliao.classes.PrefUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = SplashActivity.class.getName();

    private static final int STEP_01_GET_URL = 1;
    private static final int STEP_02_GET_AD = 2;
    private static final int STEP_03_SHOW_AD = 3;
    private static final int STEP_04_TO_MAIN = 4;
    /**
     * Values 5 and 6 are sub-steps of showing an ad: a countdown tick and the arrival of the
     * downloaded image.
     */
    private static final int STEP_03_01_TICK = 5;
    private static final int STEP_03_02_IMAGE = 6;

    /**
     * Non-null only while an ad countdown runs; onClickJump relies on this to ignore taps at other
     * times.
     */
    private CountDownTimer countDownTimer;
    /**
     * Seconds left on the ad countdown: set by getAdImpl and decremented on each tick.
     */
    private int timeDown = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code alone decides the next step: exit finishes the splash, agree runs xieYi
        // again, which now reads "ok" and starts the sequence. Any other result does nothing.
        if (resultCode == Constants.CODE_EXIT) {
            finish();
        }else if (resultCode == Constants.CODE_AGREE_XIE_YI) {
            xieYi();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        xieYi();
    }

    private void xieYi() {
        PrefUtils.setContext(this);
        String str = PrefUtils.getString("xie-yi");
        boolean isAgree = false;

        // Only the exact value "ok" counts as agreement; "disagree" or no value shows the
        // agreement screen again.
        if (str != null && str.equals("ok") ) {
            isAgree = true;
        }

        if (isAgree) {
            ProgressBar progressBar = findViewById(R.id.progressBar);
            TextView textView = findViewById(R.id.textView);
            progressBar.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            handler.sendEmptyMessage(STEP_01_GET_URL);
        }else {
            Intent intent = new Intent(this, XieYiActivity.class);
            // Request code 0 is not checked; onActivityResult looks only at the result code.
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Created with no explicit looper, so messages run on the thread that constructs the activity,
     * the main thread. The view updates in these cases happen there.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case STEP_01_GET_URL:
                    getHosts();
                    break;
                case STEP_02_GET_AD:
                    getAd();
                    break;
                case STEP_03_SHOW_AD:
                    showAd();
                    break;
                case STEP_04_TO_MAIN:
                    toMain();
                    break;
                // The current value is shown first, then decremented into the progress bar; e.g.
                // timeDown 3 shows "3" and sets progress to 2.
                case STEP_03_01_TICK:
                    ProgressBar progressBar = findViewById(R.id.progressBar);
                    TextView textView = findViewById(R.id.textView);
                    textView.setText(timeDown+"");
                    int progress = --timeDown;
                    progressBar.setProgress(progress);
                    break;
                case STEP_03_02_IMAGE:
                    ImageView imageView = findViewById(R.id.imageView);
                    Bitmap bitmap = (Bitmap) msg.obj;
                    imageView.setImageBitmap(bitmap);
                    break;
            }
        }
    };
    private void getHosts() {
        // The profile's "hosts" field is itself a JSON string, which parseHosts turns into an
        // object.
        NetUtils.httpGet(Constants.getProfileUrl(), NetUtils.getDefaultHttpRequestHeader(), new NetBusiness(NetBusiness.DATA_TYPE_JSON_OBJECT) {
            @Override
            public void suc(JSONObject jsonObject) {
                try {
                    String hostsStr = jsonObject.getString("hosts");
                    parseHosts(hostsStr);

                    //存本地
                    PrefUtils.setContext(SplashActivity.this);
                    // The cache is written only after parseHosts succeeds, so it holds a string
                    // that has parsed before.
                    PrefUtils.putString("hostsStr", hostsStr);

                    handler.sendEmptyMessage(STEP_02_GET_AD);
                } catch (JSONException e) {
                    //使用本地存储的hosts
                    try {
                        PrefUtils.setContext(SplashActivity.this);
                        // A missing "hosts" field or unparsable text falls back to the cached
                        // string. If the cache is empty, GlobalVar keeps its current values; if
                        // the cache fails to parse, the defaults are set. Each path continues to
                        // the ad step.
                        String hostsStrLocal = PrefUtils.getString("hostsStr");
                        if (hostsStrLocal != null && !hostsStrLocal.isEmpty()) {
                            parseHosts(hostsStrLocal);
                        }
                        handler.sendEmptyMessage(STEP_02_GET_AD);
                    }catch (Exception exc){
                        setDefaultHosts();
                        handler.sendEmptyMessage(STEP_02_GET_AD);
                        Log.e(TAG, "[onCreate] suc: 解析json失败,使用默认URL, ex=" + e.toString());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void error(String err) {
                // A network failure uses the fixed default hosts and still continues to the ad
                // step.
                setDefaultHosts();
                handler.sendEmptyMessage(STEP_02_GET_AD);
                Log.e(TAG, "[onCreate] error: 获取url失败,使用默认URL, err=" + err);
            }
        });
    }

    private void getAd() {
        // With no usable ad, the splash goes directly to MainActivity.
        if (!getAdImpl()) {
            handler.sendEmptyMessage(STEP_04_TO_MAIN);
        }
    }

    /**
     * Scans the cached ads in order and uses the first one that has not expired and has pictures.
     * It then sets up the countdown UI, starts the image download, wires the click handlers, posts
     * the show step and returns true. Any exception, such as bad JSON or a badly formatted date,
     * ends the whole scan and returns false.
     */
    private boolean getAdImpl() {

        PrefUtils.setContext(this);
        String adsJson = PrefUtils.getString("ads");
        if (adsJson == null || adsJson.isEmpty()) {
            return false;
        }
        try {
            JSONArray ads = new JSONArray(adsJson);
            if (ads.length() == 0) {
                return false;
            }
            // Times are compared in seconds. endAt must match "yyyy-MM-dd HH:mm:ss" and is read in
            // the device's default time zone.
            Long now = System.currentTimeMillis() / 1000L;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                Log.i(TAG, "loadAds: "+ad.toString() );
                Date expTime = sdf.parse(ad.getString("endAt"));
                if (expTime == null) {
                    Log.e(TAG, "getAd: 通过 endAt 转换为时间戳失败 ->" + ad.toString());
                    continue;
                }
                long exp = expTime.getTime() / 1000;
                // An ad is skipped only once the current second is past endAt; the exact end
                // second still shows it.
                if (now > exp) {
                    Log.w(TAG, "getAd: 广告已经过期 -> " + ad.toString());
                    continue;
                }

                // "pics" is a JSON string holding an array; only its first entry is downloaded.
                JSONArray pics = new JSONArray(ad.getString("pics"));
                if (pics.length() == 0) {
                    Log.e(TAG, "getAd: 没有发现pics ->" + ad.toString());
                    continue;
                }

                ProgressBar progressBar = findViewById(R.id.progressBar);
                TextView textView = findViewById(R.id.textView);
                ImageView imageView = findViewById(R.id.imageView);

                // The countdown length comes from "seconds", with 3 when the field is absent.
                if (ad.has("seconds")) {
                    timeDown = ad.getInt("seconds");
                }else {
                    timeDown = 3;
                }

                // The bar starts full and empties as ticks decrement timeDown.
                progressBar.setMax(timeDown);
                progressBar.setProgress(timeDown);
                textView.setText(timeDown+"");

                NetUtils.getImageFromUrl(pics.getString(0), new NetUtils.HttpResultImage() {
                    @Override
                    public void response(Bitmap bitmap) {
                        Message msg = Message.obtain();
                        msg.obj = bitmap;
                        msg.what = STEP_03_02_IMAGE;
                        handler.sendMessage(msg);
                    }
                });

                // Tapping the counter or the bar skips the rest of the countdown.
                textView.setOnClickListener(this::onClickJump);
                progressBar.setOnClickListener(this::onClickJump);

                String adId = ad.getString("id");
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "onClick: 点击了广告->"+adId );
                        // Tapping the image records the ad id, which MainActivity sends as its
                        // adId query parameter, then skips the countdown.
                        GlobalVar.SPLASH_AD_ID = adId;
                        onClickJump(v);
                    }
                });

                // Returns after the first usable ad, so later entries are not examined.
                handler.sendEmptyMessage(STEP_03_SHOW_AD);
                return true;
            }

        } catch (Exception e) {
            Log.e(TAG, "getAd: 广告解析失败 ex=" + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Calls the timer's onFinish directly, which cancels it, clears the field and moves to
     * MainActivity; the null check makes taps before the countdown starts, or after it ends, do
     * nothing.
     */
    private void onClickJump(View v) {
        if (countDownTimer != null){
            countDownTimer.onFinish();
        }
    }

    private void showAd() {
        Log.i(TAG, "showAd: ");
        // The total is timeDown seconds in milliseconds, with a tick every 1000 ms; e.g. 3 seconds
        // gives a 3000 ms timer.
        countDownTimer = new CountDownTimer(timeDown * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
              handler.sendEmptyMessage(STEP_03_01_TICK);
            }

            @Override
            public void onFinish() {
                // Cancelling stops further ticks when onFinish is invoked early from a tap;
                // clearing the field makes later taps no-ops.
                countDownTimer.cancel();
                countDownTimer = null;
                handler.sendEmptyMessage(STEP_04_TO_MAIN);
            }
        };
        countDownTimer.start();
    }

    private void toMain() {
        Log.i(TAG, "toLogin: ");
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes this splash from the task, so back in MainActivity does
        // not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Fixed fallback hosts, used when the profile fetch fails or no stored hosts can be parsed.
     */
    private void setDefaultHosts() {
        GlobalVar.URL_API = "https://app.yourapp.example/app_android/?platform=android";
        GlobalVar.URL_APP = "https://app-v3.yourapp.example/";
    }

    /**
     * Throws JSONException when the text is not an object or lacks "api-host" or "app-host";
     * getHosts relies on this to choose its fallback.
     */
    private void parseHosts(String hostsStr) throws JSONException {
        JSONObject hosts = new JSONObject(hostsStr);
        GlobalVar.URL_API = hosts.getString("api-host");
        GlobalVar.URL_APP = hosts.getString("app-host");
        Log.i(TAG, "[parseHosts]: 获取url成功 URL_API=" + GlobalVar.URL_API);
        Log.i(TAG, "[parseHosts]: 获取url成功 URL_APP=" + GlobalVar.URL_APP);
    }

}
