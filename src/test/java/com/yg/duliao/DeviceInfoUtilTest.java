/*
 * Checks DeviceInfoUtil: the device id and where it is kept, the multi-line device report, the
 * version name, code and channel from the manifest, and how the active mobile network is named.
 */
package com.yg.duliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.yg.duliao.classes.Constants;
import com.yg.duliao.classes.DeviceInfoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The qualifiers give a 360 by 640 dp screen at xhdpi, a density factor of 2, so the report's
     * resolution reads 720.0*1280.0 pixels.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void didIsStableHexKeptInAppPreferencesAndReported() {
        String did = DeviceInfoUtil.getDid(context);
        // 32 lowercase hex characters, the same on a second call, and kept under did in the app's
        // preferences file.
        assertTrue(did, did.matches("[0-9a-f]{32}"));
        assertEquals(did, DeviceInfoUtil.getDid(context));
        assertEquals(did, context.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE).getString("did", null));

        String report = DeviceInfoUtil.getDeviceInfo(context);
        assertTrue(report, report.startsWith("\n机型 = "));
        // The report opens with a newline, so the empty first piece of the split is subtracted;
        // split also drops a trailing empty piece, which leaves 11 lines.
        assertEquals(11, report.split("\n").length - 1);
        assertTrue(report, report.contains("\n设备识别码 did = " + did + "\n"));
        assertTrue(report, report.contains("\n分辨率  宽 *高 = 720.0*1280.0\n"));
    }

    @Test
    public void manifestVersionCodeAndChannel() {
        assertEquals("3.0.7.1", DeviceInfoUtil.getManifestVersion(context));
        assertEquals(8, (int) DeviceInfoUtil.getManifestCode(context));
        assertEquals("official", DeviceInfoUtil.getMeta(context, "channel"));
    }

    private static NetworkInfo mobile(int subtype, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, subtype, true, NetworkInfo.State.CONNECTED);
        // Sets the subtype number and its name on a connected mobile network.
        info.setSubtype(subtype, name);
        return info;
    }

    @Test
    public void networkTypeFromSubtypeOrItsName() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Subtype 13 is LTE and maps to 4G; subtype 20, NR, is not mapped and falls back to the
        // subtype's name; no active network gives an empty string.
        shadowOf(manager).setActiveNetworkInfo(mobile(13, "LTE"));
        assertEquals("4G", DeviceInfoUtil.GetNetworkType(context));
        shadowOf(manager).setActiveNetworkInfo(mobile(20, "NR"));
        assertEquals("NR", DeviceInfoUtil.GetNetworkType(context));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("", DeviceInfoUtil.GetNetworkType(context));
    }
}
