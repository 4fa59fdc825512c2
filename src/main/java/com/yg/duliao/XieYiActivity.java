/*
 * Shows the agreement page in a WebView and stores the user's choice under "xie-yi" as "ok" or
 * "disagree". It then returns CODE_AGREE_XIE_YI or CODE_EXIT to SplashActivity, which continues
 * startup or finishes. Back is swallowed, so the screen closes only through the two controls.
 */
package com.yg.duliao;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.yg.duliao.classes.Constants;
import com.yg.duliao.classes.PrefUtils;

public class XieYiActivity extends AppCompatActivity {
    private static final String TAG = XieYiActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xie_yi);

        WebView webView = findViewById(R.id.webView);
        TextView textView4 = findViewById(R.id.textView4);
        Button button = findViewById(R.id.button);

        // Declining stores "disagree", so the next launch shows this screen again.
        textView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w(TAG, "onClick: 用户不同意协议,退出");
                PrefUtils.setContext(XieYiActivity.this);
                PrefUtils.putString("xie-yi", "disagree");
                setResult(Constants.CODE_EXIT);
                finish();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.setContext(XieYiActivity.this);
                // "ok" is the exact value SplashActivity.xieYi checks, so later launches skip this
                // screen.
                PrefUtils.putString("xie-yi", "ok");
                setResult(Constants.CODE_AGREE_XIE_YI);
                finish();
            }
        });

        webView.loadUrl("https://app-v3-front.yourapp.example/zhuce-xieyi/xieyi.html");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both down and up back events are consumed, so the default handler never finishes the
        // activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "dispatchKeyEvent: 本页面禁止按钮事件返回");
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
