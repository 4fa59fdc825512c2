/*
 * Gathers device, display, network and storage readings from Android system services, and builds a
 * device id that persists between calls. getDeviceInfo joins the readings into one labelled
 * multi-line text. getDid derives a hex id from the Android ID, or from a random UUID, and caches
 * it in the "duliao-data" SharedPreferences file so that later calls return the same value. The
 * package helpers read the installed package's version and meta-data and fall back to a default
 * when the lookup fails.
 */
package com.yg.duliao.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceInfoUtil {

    private static final String TAG = DeviceInfoUtil.class.getName();

    /**
     * Every reading is taken fresh on each call. The labels are Chinese, there is one field per
     * line, and a newline comes before the first field as well.
     */
    public static String getDeviceInfo(Context context){
        StringBuilder sb = new StringBuilder();
        sb.append("\n机型 = " + getModel());
        sb.append("\n分辨率  宽 *高 = " + getScreenWidth(context) + "*" + getScreenHeight(context));
        sb.append("\n操作系统名称 = " + getOSName());
        sb.append("\n操作系统版本号 = " + getOSVersion());
        sb.append("\n联网方式 = " + GetNetworkType(context));
        sb.append("\nwifi MAC地址 = " + getMac());
        sb.append("\nwifi 运营商 = " + getOP(context));
        sb.append("\n设备识别码 did = " + getDid(context));
        sb.append("\n国际通信识别码（IMEI） = " + getIMEI(context));
        sb.append("\n位置区域码（LAC） = " + getLAC(context));
        sb.append("\n基站编号（CID） = " + getCID(context));
        return sb.toString();
    }

    /**
     * 获取屏幕宽度
     * @param context
     * @return
     */
    public static float getScreenWidth(Context context){

        // getMetrics reports the default display's size in its current orientation, so width and
        // height swap when the device rotates. The int pixel count is widened to float on return.
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metric);

        return metric.widthPixels;
    }
    /**
     * 获取屏幕高度
     * @param context
     * @return
     */
    public static float getScreenHeight(Context context){

        DisplayMetrics metric = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metric);

        return metric.heightPixels;
    }
    public static String getModel() {
        return Build.MODEL;
    }

    public static  String getOSName(){
        // Build.ID is the build identifier string, so the result is a build label and not a system
        // name.
        return Build.ID;
    }

    public static String getOSVersion(){
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidId(Context context) {
        return  Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Same name as Constants.SP_NAME, so the id is kept in that same preferences file.
     */
    private static final String CACHENAME = "duliao-data";
    /**
     * 获取设备识别码
     *
     * @return
     */
    public static String getDid(Context context) {

        // A cached id that is present and non-empty is returned as is. Only when it is missing or
        // empty is a new one derived and written.
        SharedPreferences sp = context.getSharedPreferences(CACHENAME, Context.MODE_PRIVATE);

        if (sp.contains("did")) {
            String guid = sp.getString("did", "");
            if (guid != null && !guid.equals("")) {
                return guid;
            }
        }

        String guid = sp.getString("did", "");

        if (guid.equals("")) {

            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);


            // Used to guarantee device uniqueness across multiple installations of
            // the app
            UUID androidIdUuid;
            try {
                if (androidId != null && !androidId.isEmpty()) {
                    // nameUUIDFromBytes is deterministic (type 3, MD5-based), so the same Android
                    // ID yields the same id again after the preferences are cleared. Without an
                    // Android ID a random UUID is used, and it lasts only as long as the stored
                    // value does.
                    androidIdUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                } else {
                    androidIdUuid = UUID.randomUUID();
                }
            } catch (UnsupportedEncodingException e) {
                // This will never happen because UTF-8 encoding must be supported
                // in Android.
                throw new RuntimeException(e);
            }

            // Removing the four hyphens from the 8-4-4-4-12 form leaves 32 hex digits. commit
            // writes synchronously, so the value is stored before the method returns.
            guid = androidIdUuid.toString().replace("-", "");
            sp.edit().putString("did", guid).commit();
        }

        // 全为0的识别码无效，改用随机值
        if (Pattern.compile("^0{1,}$").matcher(guid).matches()) {
            // The replacement is random, so unlike an id derived from the Android ID it will
            // differ if it ever has to be regenerated.
            guid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("did", guid).commit();
        }
        return guid;
    }
    /**
     * 获取MAC地址
     *
     * 读取 /sys/class/net/wlan0/address
     *
     * @return mac
     */
    public static String getMac() {
        String str = "";
        try {
            // Runs cat on the wlan0 sysfs file in a child process and keeps only the first line of
            // its output, trimmed. If the file cannot be read or the process fails, the result is
            // an empty string.
            Process process = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            String line = "";
            // The loop ends at the first non-null line, so a stream that ends at once leaves str
            // empty.
            for (; null != line; ) {
                line = input.readLine();
                if (line != null) {
                    str = line.trim();// 去空格
                    break;
                }
            }
            input.close();
            process.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return str;
    }

    /**
     * 联网方式
     *
     * @param context
     */
    @SuppressLint("MissingPermission")
    public static String GetNetworkType(Context context) {
        String strNetworkType = "";
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active or connected network the result stays an empty string. A connected
        // network that is neither WiFi nor mobile also returns empty.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {//wifi
                strNetworkType = "WIFI";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                String strSubTypeName = networkInfo.getSubtypeName();
                Log.d("Unity", "Network getSubtypeName : " + strSubTypeName);
                int nSubType = networkInfo.getSubtype();
                // Mobile subtypes map to fixed labels: for example NETWORK_TYPE_HSPAP gives "3G"
                // and NETWORK_TYPE_LTE gives "4G". Any subtype not listed here, NR included, falls
                // through to default.
                switch (nSubType) {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        strNetworkType = "4G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS: // 2G
                    case TelephonyManager.NETWORK_TYPE_EDGE: // 2G 2g 1 2 4 7 11
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        strNetworkType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:// 3G 3g 3 5 6 8 9 10 12 14 15
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        strNetworkType = "3G";
                        break;
                    default:
                        // 未知子类型按名称判断，否则返回子类型名称
                        strNetworkType = strSubTypeName;
                        // A subtype name of TD-SCDMA, WCDMA or CDMA2000 is labelled 3G. Any other
                        // unknown name is returned unchanged as the network type.
                        if (strSubTypeName.equalsIgnoreCase("TD-SCDMA") || strSubTypeName.equalsIgnoreCase("WCDMA") || strSubTypeName.equalsIgnoreCase("CDMA2000")) {
                            strNetworkType = "3G";
                        }
                        break;
                }
                Log.d("Unity", "Network getSubtype : " + Integer.valueOf(nSubType).toString());
            }
        }

        Log.d("Unity", "Network Type : " + strNetworkType);

        return strNetworkType;
    }

    /**
     * 运营商
     *
     * @param context
     * @return
     */
    public static String getOP(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator gives the SIM's MCC+MNC digits. An empty result, for example when there
        // is no SIM, becomes "-1".
        @SuppressLint("MissingPermission") String op = telephonyManager.getSimOperator();
        if (!op.isEmpty())
            return op;
        return "-1";
    }

    /**
     * 得到ImeiCard
     *
     * @param context
     * @return
     */
    public static String getIMEI(Context context) {
        return "";
    }
    /**
     * 获取基站LAC
     *
     * @param context
     * @return
     */
    public static int getLAC(Context context) {
        return -1;
    }

    /**
     * 获取基站信息CID
     *
     * @param context
     * @return
     */
    public static int getCID(Context context) {
        return -1;
    }

    /**
     * A fixed string that does not depend on the manifest value read by getManifestVersion.
     */
    public static String getVersionName() {
        return "3.0.7.1";
    }
    public static long getSDCardSize() {
        // Only a mounted external store is measured; in every other state the method returns 0.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        long blockSize;
        // 获取可用的block数目
        long availableBlocks;
        if (sdCardExist) {
            // 取得sdcard文件路径
            File pathFile = Environment.getExternalStorageDirectory();
            // Free space is available blocks times block size, reduced to MiB by two integer
            // divisions. For example, 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which
            // becomes 4,000,000 KB and then 3906 MiB after truncation.
            StatFs statfs = new StatFs(pathFile.getPath());
            // 获取block的SIZE
            blockSize = statfs.getBlockSize();
            // 获取BLOCK数量
            long totalBlocks = statfs.getBlockCount();
            // 获取可使用的block的数量
            availableBlocks = statfs.getAvailableBlocks();
            // 计算总空间大小
            long total = totalBlocks * blockSize;
            Log.d("", "block大小:" + blockSize + ",block数目:" + totalBlocks + ",总大小:" + total/1024 + "KB");
            // 计算剩余空间大小
            long availSize = availableBlocks * blockSize;
            Log.d("", "可用的block数目:" + availableBlocks + ",剩余空间:" + availSize/1024 + "KB");
            return availSize/1024/1024;
        }
        return 0;
    }

    /**
     * Measures the system root partition the same way as getSDCardSize and returns its free space
     * in whole MiB.
     */
    public static long getSystemSize() {
        File root = Environment.getRootDirectory();
        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        long availCount = sf.getAvailableBlocks();
        Log.d("", "block大小:" + blockSize + ",block数目:" + blockCount + ",总大小:" + blockSize * blockCount / 1024 + "KB");
        Log.d("", "可用的block数目:" + availCount + ",可用大小:" + availCount * blockSize / 1024 + "KB");
        return blockSize * availCount / 1024 / 1024;
    }

    public static String getManifestVersion(Context context) {
        String versionName = "";
        try {
            // versionName comes from the installed package. On any failure the empty default is
            // returned.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
           Log.e(TAG, "getManifestVersion: " + e.getMessage());
        }
        return versionName;
    }

    public static Integer getManifestCode(Context context) {
        // The int versionCode is boxed into the Integer result, and 0 is kept when the lookup
        // fails.
        Integer versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            Log.e(TAG, "getManifestCode: " + e.getMessage());
        }
        return versionCode;
    }

    /**
     * Returns the string stored under key in the application's manifest meta-data, or null when
     * the package lookup fails. Bundle.getString also gives null when the key is absent or its
     * value is not a string.
     */
    public static String getMeta(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return  appInfo.metaData.getString(key);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMeta: " + e.getMessage());
            e.printStackTrace();
        }
        return  null;
    }



}
