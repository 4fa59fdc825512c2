package com.yg.duliao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app from its launcher intent, twice, with Robolectric as its host, against the
 * backend stand-in (stubs/Backend.java); see the README. The host's part: it runs the main looper
 * while the app's worker threads call the backend, creates each activity the app starts and hands
 * results back; the user's part: a tap on agree when the agreement screen shows. A launch ends once
 * the main screen has loaded and its ads refresh has stored the list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        for (int launch = 1; launch <= 2; launch++) {
            System.out.println("=== launch " + launch);
            Activity current = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
            long deadline = System.nanoTime() + 60_000_000_000L;
            while (!(current instanceof MainActivity) || adsStored() < launch) {
                assertTrue("the main screen and its ads refresh did not come in time", System.nanoTime() < deadline);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                Intent next = shadowOf(current).getNextStartedActivity();
                // Intents without a component, such as the permission request, are the system's.
                if (next == null || next.getComponent() == null) {
                    continue;
                }
                Activity started = start(next);
                if (started instanceof XieYiActivity) {
                    System.out.println("=== the user taps agree");
                    started.findViewById(R.id.button).performClick();
                    shadowOf(current).receiveResult(next, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
                } else {
                    current = started;
                }
            }
            System.out.println("=== main screen loaded " + shadowOf((WebView) current.findViewById(R.id.webView)).getLastLoadedUrl());
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** How many ads refreshes the main screen has stored, as its log tells. */
    private static long adsStored() {
        return ShadowLog.getLogsForTag(MainActivity.class.getName()).stream().filter(log -> log.msg.startsWith("suc:")).count();
    }
}
