/*
 * Reads and caches this app's label, version name and version code from the PackageManager, and
 * inspects APK archives on disk. The version getters fill the shared static cache lazily through
 * loadPackageInfo, which sets all three fields together; if loading fails they keep their unset
 * values and the next call tries again. The archive checks parse a file path with
 * getPackageArchiveInfo and report false for any parse failure or exception.
 */
package com.alrotra.in.g;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class PackageUtils
{
    private static String appLabel = null;
    private static String versionName = null;
    private static int versionCode = -1;

    public static String getVersionName(Context context)
    {
        if(TextUtils.isEmpty(versionName))
        {
            loadPackageInfo(context);
        }

        return versionName;
    }

    public static int getVersionCode(Context context)
    {
        if(versionCode == -1)
        {
            loadPackageInfo(context);
        }

        return versionCode;
    }

    private static void loadPackageInfo(Context context)
    {
        try
        {
            String pn = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pn, 0);

            if(pi != null)
            {
                appLabel = "" + pi.applicationInfo.loadLabel(pm);
                // Concatenation turns a null versionName or label into the text "null", so the
                // cached value is non-empty and getVersionName will not reload it.
                versionName = "" + pi.versionName;
                versionCode = pi.versionCode;
            }
        }
        catch(Exception e)
        {
            Logger.error("ApkUtils", "retrieveAppPkgInfo", e);
        }
    }

    public static boolean isApkParsable(Context context, String path)
    {
        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageArchiveInfo(path, 0);
            return pi != null;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Matches the archive against packageName using the first identifier present: the package
     * name, then applicationInfo.packageName, then a prefix test on applicationInfo.className, so
     * className com.example.Main matches com.example. Empty arguments or no usable field give
     * false.
     */
    public static boolean isApkForPackage(Context context, String path, String packageName)
    {
        if(TextUtils.isEmpty(path) || TextUtils.isEmpty(packageName))
        {
            return false;
        }

        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageArchiveInfo(path, 0);

            if(pi != null)
            {
                if(!TextUtils.isEmpty(pi.packageName))
                {
                    return TextUtils.equals(pi.packageName, packageName);
                }

                ApplicationInfo appInfo = pi.applicationInfo;

                if(appInfo != null)
                {
                    if(!TextUtils.isEmpty(appInfo.packageName))
                    {
                        return TextUtils.equals(appInfo.packageName, packageName);
                    }
                    else if(!TextUtils.isEmpty(appInfo.className))
                    {
                        return appInfo.className.startsWith(packageName);
                    }
                }
            }
        }
        catch(Exception e)
        {
        }

        return false;
    }
}
