package com.alrotra.in.g;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    private static final String PREFS_KEY =  "AndroidMPermission";

    /**
     * Returns true if any of the given permissions is not granted, was requested
     * before and the system no longer shows a rationale for it.
     *
     * @param activity  the {@link Activity} to use.
     * @param permissions the permissions(s) to check for
     * @return true if at least one permission is in {@link #getDeniedPermissions}.
     */

    public static boolean hasDenied(Activity activity, String... permissions) {
        String[] refuseList = getDeniedPermissions(activity,permissions);
        return refuseList.length > 0;
    }

    public static boolean hasStoragePermission(Context context){
        return hasAnyPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns the given permissions that are not granted, were requested before
     * and for which the system no longer shows a rationale.
     *
     * @param activity  the {@link Activity} to use.
     * @param permissions the permissions(s) to check for
     * @return the permissions that should not be requested again.
     */
    public static String[] getDeniedPermissions(Activity activity, String... permissions) {
        List<String> needsPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission  = permissions[i];
            if (!shouldRequestPermission(activity, permission) && !hasAllPermissions(activity, permission)) {
                needsPermissions.add(permission);
                continue;
            }

        }
        return needsPermissions.toArray(new String[needsPermissions.size()]);
    }

    public static void markRequested(Context context, String... permissions) {
        for(int i=0;i<=permissions.length-1;i++){
            markRequested(context,permissions[i]);
        }
    }

    @TargetApi(23)
    private static boolean shouldRequestPermission(Activity activity, String permission) {
        return  activity.shouldShowRequestPermissionRationale(permission)||!isPermissionRequested(activity,permission);
    }

    private static  boolean isPermissionRequested(Context context,String permission){
        return getPrefs(context).getBoolean(permission, false);
    }

    private static void markRequested(Context context,String permission){
        getPrefs(context).edit().putBoolean(permission, true).commit();
    }

    private static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences(
                PREFS_KEY, Context.MODE_PRIVATE);
    }



    private static boolean hasAnyPermission(Context context,String... permissions){
        boolean granted=false;
        for(int i=0;i<permissions.length;i++){
            if(PackageManager.PERMISSION_GRANTED==context.checkCallingOrSelfPermission(permissions[i])){
                granted=true;
                break;
            }
        }
        return granted;
    }

    public static boolean hasAllPermissions(Context context,String... permissions){
        for(int i=0;i<permissions.length;i++){
            if(PackageManager.PERMISSION_DENIED==context.checkCallingOrSelfPermission(permissions[i])){
                return false;
            }
        }
        return true;
    }

    public static boolean isAllGranted(int[] grantResults){
        for(int i=0;i<grantResults.length;i++){
            if(PackageManager.PERMISSION_DENIED==grantResults[i]){
                return false;
            }
        }
        return true;
    }
}
