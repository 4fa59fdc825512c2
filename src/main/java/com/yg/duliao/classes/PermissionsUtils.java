/*
 * Manages runtime permission requests for an Activity through a singleton created on first use.
 * chekPermissions collects the permissions not yet granted. If any of them was refused before,
 * recorded in PrefUtils as "dis-agree", it shows a settings dialog or a toast and stops; otherwise
 * it asks the system for the whole array. The Activity must forward its onRequestPermissionsResult
 * here, where refusals are recorded and the stored IPermissionsResult is called. The callback and
 * the dialog are instance fields, so overlapping requests share them.
 */
package com.yg.duliao.classes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionsUtils {
    private static PermissionsUtils permissionsUtils;
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private final int mRequestCode = 100;
    private IPermissionsResult mPermissionsResult;
    private boolean showSystemSetting = true;//是否支持显示系统设置权限设置对话框
    /**
     * Static map keyed by permission name and filled by the private constructor. An entry decides
     * whether a previously refused permission gets the settings dialog (true) or only a toast
     * (false). A permission with no entry gets no message at all.
     */
    private static Map<String, PermissionDesc> permissionDeclare = new HashMap<>();

    class PermissionDesc{
        boolean showSystemSetting;
        String desc;
        public PermissionDesc(boolean showSystemSetting, String desc){
            this.showSystemSetting = showSystemSetting;
            this.desc = desc;
        }
    }

    private PermissionsUtils() {
        permissionDeclare.put(Manifest.permission.ACCESS_COARSE_LOCATION, new PermissionDesc(false, "定位权限已被拒绝"));
        permissionDeclare.put(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionDesc(false, "定位权限已被拒绝"));
        permissionDeclare.put(Manifest.permission.CALL_PHONE, new PermissionDesc(true, "您需要开启 [拨打电话] 权限后才能拨打电话"));
    }

    /**
     * The first call creates the instance, which is also when permissionDeclare is filled.
     */
    public static PermissionsUtils getInstance() {
        if (permissionsUtils == null) {
            permissionsUtils = new PermissionsUtils();
        }
        return permissionsUtils;
    }

    public boolean isShowSystemSetting() {
        return showSystemSetting;
    }

    public void setShowSystemSetting(boolean showSystemSetting) {
        this.showSystemSetting = showSystemSetting;
    }

    public interface IPermissionsResult {
        void passPermissions();

        void forbidPermissions();
    }

    /**
     * Stores the callback first so that the dialog buttons and onRequestPermissionsResult can
     * reach it later. Example: with CALL_PHONE already granted and CAMERA not granted and never
     * refused, mPermissionList holds only CAMERA, but requestPermissions is still sent both
     * permissions.
     */
    public void chekPermissions(Activity context, String[] permissions,
                                IPermissionsResult permissionsResult) {
        mPermissionsResult = permissionsResult;
        //6.0才用动态权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionsResult.passPermissions();
            return;
        }
        //创建一个mPermissionList，逐个判断哪些权限未授予，未授予的权限存储到mPerrrmissionList中
        List<String> mPermissionList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissions[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }

        // PrefUtils is given this Activity before the lookups below, and
        // onRequestPermissionsResult does the same before it writes.
        PrefUtils.setContext(context);

        for(int i = 0; i < mPermissionList.size(); i++){
            String permission = mPermissionList.get(i);
            // A single earlier refusal blocks the whole request: the first ungranted permission
            // marked "dis-agree" ends the method and nothing is sent to the system. This class
            // only writes that mark and never removes it.
            if(PrefUtils.getString(permission).equals("dis-agree")){
                if(permissionDeclare.containsKey(permission)){
                    PermissionDesc permissionDesc = permissionDeclare.get(permission);
                    if(permissionDesc.showSystemSetting){
                        showSystemPermissionsSettingDialog(context, permissionDesc.desc);
                    }else{
                        Toast.makeText(context, permissionDesc.desc, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
        }

        //判断是否为空
        if (mPermissionList.size() > 0) {
            //请求权限方法
            ActivityCompat.requestPermissions(context, permissions, mRequestCode);
        } else {
            //说明权限都已经通过，可以做你想做的事情去
            permissionsResult.passPermissions();
        }
    }


    public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        if (mRequestCode != requestCode) {
            return;
        }
        boolean hasPermissionDismiss = false;//有权限没有通过
        PrefUtils.setContext(context);
        // permissions and grantResults are parallel arrays, so index i pairs each name with its
        // result. Each denial is recorded so that the next chekPermissions call sees it.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                PrefUtils.putString(permissions[i], "dis-agree");
                hasPermissionDismiss = true;
            }
        }
        // An empty grantResults array means the request was interrupted and counts as refused.
        if (!hasPermissionDismiss && grantResults.length > 0) {
            mPermissionsResult.passPermissions();
        } else {
            mPermissionsResult.forbidPermissions();
        }
    }

    /**
     * Kept so that repeat calls show the same dialog rather than building a new one. It is set
     * back to null on dismissal, so the next dialog is built with the current message and
     * Activity.
     */
    AlertDialog mPermissionDialog;

    private void showSystemPermissionsSettingDialog(final Activity context, String declare) {
        // With showSystemSetting off, nothing is shown and no callback fires, because
        // chekPermissions returns right after this call.
        if(!showSystemSetting) return;
        if(declare==null) declare = "";
        final String mPackName = context.getPackageName();
        if (mPermissionDialog == null) {
            mPermissionDialog = new AlertDialog.Builder(context)
                    .setMessage(declare + "\n\n已禁用权限，请手动授予")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();

                            Uri packageURI = Uri.parse("package:" + mPackName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            context.startActivity(intent);
                            // The Activity is finished after the app's settings page is opened,
                            // and neither callback is called on this path.
                            context.finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                            mPermissionsResult.forbidPermissions();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back key or a touch outside: cleared and reported like "取消".
                            cancelPermissionDialog();
                            mPermissionsResult.forbidPermissions();
                        }
                    }).create();
        }
        mPermissionDialog.show();
    }
    //关闭对话框
    private void cancelPermissionDialog() {
        if (mPermissionDialog != null) {
            mPermissionDialog.dismiss();
            mPermissionDialog = null;
        }
    }
}
