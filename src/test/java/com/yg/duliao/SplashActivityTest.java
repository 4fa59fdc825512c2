/*
 * Checks the agreement step of the first launch, and its skip once agreed. Without a stored xie-yi
 * the splash starts XieYiActivity for a result and holds back host lookup. The test creates that
 * screen from the splash's intent, taps a choice and hands the result code back, after which the
 * splash either goes on to the profile request or finishes. setUp makes the server answer host
 * lookups and gives PrefUtils its context.
 */
package com.yg.duliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;


import com.yg.duliao.classes.Constants;
import com.yg.duliao.classes.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.answerHosts();
        PrefUtils.setContext(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SplashActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent must name SplashActivity, and the splash is built from that intent
        // as a real launch would be.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** The first launch opens the agreement screen; returns it, created from the splash's intent. */
    private XieYiActivity openAgreement(SplashActivity splash) {
        // peek leaves the request queued, so handBack can take it later.
        IntentForResult request = shadowOf(splash).peekNextStartedActivityForResult();
        assertEquals(XieYiActivity.class.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(XieYiActivity.class, request.intent).setup().get();
    }

    private void handBack(SplashActivity splash, Activity screen) {
        // Takes the splash's pending request and delivers the agreement screen's result code and
        // data to the splash's onActivityResult.
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void firstLaunchWaitsForAgreeThenGoesOnToStepOne() throws Exception {
        SplashActivity splash = launch();
        XieYiActivity xieYi = openAgreement(splash);
        // After idling there is still no request to the server and the progress bar stays hidden:
        // the splash waits on the agreement.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.requests.size());
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.progressBar).getVisibility());

        // Agree stores ok, returns CODE_AGREE_XIE_YI and finishes; once that result is back, the
        // splash shows its progress and makes exactly one profile request.
        xieYi.findViewById(R.id.button).performClick();

        assertEquals("ok", PrefUtils.getString("xie-yi"));
        assertEquals((int) Constants.CODE_AGREE_XIE_YI, shadowOf(xieYi).getResultCode());
        assertTrue(xieYi.isFinishing());
        handBack(splash, xieYi);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.textView).getVisibility());
        TestServer.await(() -> server.count("GET /profile/version") == 1);
    }

    @Test
    public void disagreeStoresDisagreeAndSplashFinishes() {
        SplashActivity splash = launch();
        XieYiActivity xieYi = openAgreement(splash);
        // textView4 disagrees: it stores disagree and returns CODE_EXIT, and the splash then
        // finishes.
        xieYi.findViewById(R.id.textView4).performClick();

        assertEquals("disagree", PrefUtils.getString("xie-yi"));
        assertEquals((int) Constants.CODE_EXIT, shadowOf(xieYi).getResultCode());
        handBack(splash, xieYi);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backKeyIsSwallowedOnAgreement() {
        XieYiActivity xieYi = openAgreement(launch());
        // Both the down and the up of back are consumed, and the agreement screen stays open.
        assertTrue(xieYi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(xieYi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(xieYi.isFinishing());
    }

    @Test
    public void storedOkSkipsAgreement() throws Exception {
        // With ok stored, the splash starts the main screen directly after one profile request.
        PrefUtils.putString("xie-yi", "ok");
        SplashActivity splash = launch();
        TestServer.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, server.count("GET /profile/version"));
    }
}
