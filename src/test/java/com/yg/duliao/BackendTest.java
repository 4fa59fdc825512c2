/*
 * Runs SplashActivity and MainActivity against a TestServer started for each test, and checks what
 * they fetch, store and post. setUp marks the agreement accepted, so the splash goes straight to
 * host lookup. It clears URL_API and presets URL_APP, so each test sees only what the lookup sets.
 * The splash looks up hosts at /profile/version, keeps them under hostsStr or falls back to stored
 * or built-in hosts, may show a stored ad, then starts MainActivity; the main screen posts the
 * install report and refreshes the ads list into the ads preference. Network work runs off the
 * test thread, so checks poll with TestServer.await.
 */
package com.yg.duliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.webkit.WebView;

import com.yg.duliao.classes.DeviceInfoUtil;
import com.yg.duliao.classes.GlobalVar;
import com.yg.duliao.classes.NetBusiness;
import com.yg.duliao.classes.PrefUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Host discovery, the splash ad, the install report and the ads refresh, against a server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * An end time far ahead, so an ad built with it counts as unexpired; ad 1 in the splash test
     * uses a past one instead.
     */
    private static final String FUTURE = "2099-12-31 23:59:59";
    private TestServer server;
    private SplashActivity splash;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Serves the ad image; the splash test expects its bitmap to be 64 pixels wide.
        server.answer("/ad.png", Files.readAllBytes(Paths.get("stubs/ad.png")));
        PrefUtils.setContext(RuntimeEnvironment.getApplication());
        PrefUtils.putString("xie-yi", "ok");
        GlobalVar.URL_API = null;
        GlobalVar.URL_APP = TestServer.APP_URL;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void launch() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Waits for the splash to start the main screen, and returns that start. */
    private Intent awaitMain() throws InterruptedException {
        List<Intent> started = new ArrayList<>();
        TestServer.await(() -> {
            // getNextStartedActivity removes the intent it returns, so the intent is kept in the
            // list; add returns true, so the wait ends exactly when an intent shows up.
            Intent next = shadowOf(splash).getNextStartedActivity();
            return next != null && started.add(next);
        });
        // The first screen the splash starts must be the main one, with nothing in between.
        assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
        return started.get(0);
    }

    private String ad(String id, String endAt, String pics, String more) {
        // pics goes in as a quoted string holding JSON text, and more is pasted raw before the
        // closing brace: ad("2", FUTURE, "[]", "") gives
        // {"id":"2","endAt":"<FUTURE>","pics":"[]"}.
        return "{\"id\":\"" + id + "\",\"endAt\":\"" + endAt + "\",\"pics\":" + JSONObject.quote(pics) + more + "}";
    }

    @Test
    public void hostsFromProfileAreUsedAndStoredThenMainAtOnceWithoutAds() throws Exception {
        server.answerHosts();
        // Cleared so the app host must also come from the profile answer.
        GlobalVar.URL_APP = null;
        launch();
        awaitMain();
        assertEquals(server.url("/"), GlobalVar.URL_API);
        assertEquals(TestServer.APP_URL, GlobalVar.URL_APP);
        // The lookup's hosts are stored as JSON under hostsStr, with api-host among its keys.
        assertEquals(server.url("/"), new JSONObject(PrefUtils.getString("hostsStr")).getString("api-host"));
    }

    @Test
    public void unusableHostsFallBackToStoredHosts() throws Exception {
        // Stored hosts whose api host is not the server's, while the profile answer's hosts field
        // is not JSON; the splash must keep the stored api host.
        PrefUtils.putString("hostsStr", "{\"api-host\":\"http://127.0.0.1:1/\",\"app-host\":\"" + TestServer.APP_URL + "\"}");
        server.answer("/profile/version", "{\"code\":0,\"data\":{\"hosts\":\"not json\"}}");
        launch();
        awaitMain();
        assertEquals("http://127.0.0.1:1/", GlobalVar.URL_API);
    }

    @Test
    public void errorAnswerFallsBackToDefaultHosts() throws Exception {
        // A non-zero code with no data: both hosts fall back to the values built into the app.
        server.answer("/profile/version", "{\"code\":500,\"msg\":\"down\"}");
        launch();
        awaitMain();
        assertEquals("https://app.yourapp.example/app_android/?platform=android", GlobalVar.URL_API);
        assertEquals("https://app-v3.yourapp.example/", GlobalVar.URL_APP);
    }

    @Test
    public void splashShowsFirstUsableAdAndCountsDownToMain() throws Exception {
        server.answerHosts();
        String png = "[\"" + server.url("/ad.png") + "\"]";
        // Three stored ads: 1 is expired, 2 has no pictures, 3 is usable, so the splash must skip
        // to ad 3. With no seconds field the countdown shows 3 and the progress bar's max is 3.
        PrefUtils.putString("ads", "[" + ad("1", "2000-01-01 00:00:00", png, "") + "," + ad("2", FUTURE, "[]", "")
                + "," + ad("3", FUTURE, png, "") + "]");
        launch();
        ImageView imageView = splash.findViewById(R.id.imageView);
        TestServer.await(() -> imageView.getDrawable() != null);
        assertEquals(64, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
        assertEquals("3", ((TextView) splash.findViewById(R.id.textView)).getText().toString());
        assertEquals(3, ((ProgressBar) splash.findViewById(R.id.progressBar)).getMax());
        // While the countdown runs, the main screen is not yet started.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // idleFor advances the main looper's clock by 4 seconds and runs the delayed countdown
        // steps, which passes the 3-second countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        awaitMain();
    }

    @Test
    public void tappedAdIsRecordedAndCarriedToMain() throws Exception {
        server.answerHosts();
        // seconds 5 overrides the countdown length; waiting for the text 5 makes sure the ad is
        // showing before the tap.
        PrefUtils.putString("ads", "[" + ad("ad-7", FUTURE, "[\"" + server.url("/ad.png") + "\"]", ",\"seconds\":5") + "]");
        launch();
        TestServer.await(() -> "5".equals(((TextView) splash.findViewById(R.id.textView)).getText().toString()));
        splash.findViewById(R.id.imageView).performClick();
        // The tap records the ad's id at once, before the main screen starts.
        assertEquals("ad-7", GlobalVar.SPLASH_AD_ID);

        // Built from the splash's own intent, so the main screen loads its web app with the
        // recorded id in the query.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, awaitMain()).setup().get();
        String url = shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.contains("?adId=ad-7&"));
    }

    @Test
    public void firstMainScreenReportsInstallOnce() throws Exception {
        // The API host is set directly, and the main screen is built alone, without the splash.
        GlobalVar.URL_API = server.url("/");
        Robolectric.buildActivity(MainActivity.class).setup();
        TestServer.await(() -> server.count("POST /app/stats/install") == 1);
        // The recorded request text holds the JSON body after its leading part, so the body is cut
        // from its first brace.
        String post = server.requests.stream().filter(r -> r.startsWith("POST")).findFirst().get();
        JSONObject report = new JSONObject(post.substring(post.indexOf('{')));
        assertEquals("android", report.getString("platform"));
        assertEquals(DeviceInfoUtil.getDid(RuntimeEnvironment.getApplication()), report.getString("did"));
        assertEquals("com.yg.duliao", report.getString("packageName"));
        assertEquals("3.0.7.1:8", report.getString("version"));
        assertEquals(Build.VERSION.RELEASE, report.getString("system"));

        // A second main screen: two ads list requests show that both screens have run their
        // network work, and the short sleep leaves time for a late post; the install count must
        // stay 1.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestServer.await(() -> server.count("GET /app/ads/list") == 2);
        Thread.sleep(200);
        assertEquals(1, server.count("POST /app/stats/install"));
    }

    @Test
    public void mainScreenStoresRefreshedAds() throws Exception {
        GlobalVar.URL_API = server.url("/");
        String ads = "[" + ad("9", FUTURE, "[]", "") + "]";
        // The server answers with the envelope code 0 and the ads array as data; the main screen
        // stores the data array's text.
        server.answer("/app/ads/list", "{\"code\":0,\"data\":" + ads + "}");
        Robolectric.buildActivity(MainActivity.class).setup();
        TestServer.await(() -> !PrefUtils.getString("ads").isEmpty());
        // Parsed and printed again, so the expected text has the same form as what is stored.
        assertEquals(new org.json.JSONArray(ads).toString(), PrefUtils.getString("ads"));
    }

    @Test
    public void adsUrlJoinsApiHostWithOneSlash() {
        // The ads path is joined with one slash whether the api host ends in a slash or not.
        GlobalVar.URL_API = "http://127.0.0.1:1/api/";
        assertEquals("http://127.0.0.1:1/api/app/ads/list", GlobalVar.getAdsUrl());
        GlobalVar.URL_API = "http://127.0.0.1:1/api";
        assertEquals("http://127.0.0.1:1/api/app/ads/list", GlobalVar.getAdsUrl());
    }

    @Test
    public void envelopeWithoutCodeZeroOrDataOrJsonGoesToErrorWithRawBody() {
        List<String> errors = new ArrayList<>();
        NetBusiness business = new NetBusiness(NetBusiness.DATA_TYPE_JSON_OBJECT) {
            @Override
            public void suc(JSONObject data) {
                errors.add("suc");
            }

            @Override
            public void error(String error) {
                errors.add(error);
            }
        };
        // A non-zero code, a missing data field and a body that is not JSON; each must reach error
        // with the raw body, and suc must never run.
        String[] bodies = {"{\"code\":1,\"data\":{}}", "{\"code\":0}", "<html>502</html>"};
        for (String body : bodies) {
            // response is fed directly, with no network.
            business.response(body);
        }
        assertEquals(List.of(bodies), errors);
    }
}
