/*
 * Self-upgrade details parsed from a server JSON object and carried between components as a
 * Parcelable Intent extra. attachTo and fromIntent share the class's simple name as the extra key.
 * The parcel constructor mirrors writeToParcel field by field, so a new field must be added to
 * both at the same position.
 */
package com.alrotra.in.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 应用自升级模型<br>
 */
public class UpdateInfo implements Parcelable {
    /**
     * The extra key used by both attachTo and fromIntent.
     */
    private static final String tag = UpdateInfo.class.getSimpleName();

    private String apkUrl;
    private String gpUrl;
    private boolean update;
    private String updateContent;
    private String appName;
    private String appVersion;
    private String checkTimestamp;
    private long apkSize;
    private String level;
    private int versionCode;
    private String iconAddr;

    public UpdateInfo() {
    }

    /**
     * A null object leaves all fields at their Java defaults. Missing keys become empty strings,
     * false or zero. The version code is read from the key "appVersioncode".
     */
    public UpdateInfo(JSONObject resultObj) {
        if (resultObj != null) {
            apkUrl = resultObj.optString("apkUrl");
            gpUrl = resultObj.optString("gpUrl");
            update = resultObj.optBoolean("update");
            updateContent = resultObj.optString("updateContent");
            appName = resultObj.optString("appName");
            appVersion = resultObj.optString("appVersion");
            checkTimestamp = resultObj.optString("checkTimestamp");
            apkSize = resultObj.optLong("apkSize");
            level = resultObj.optString("level");
            versionCode = resultObj.optInt("appVersioncode");
            iconAddr = resultObj.optString("iconAddr");
        }
    }

    /**
     * Private so that parcels are rebuilt only through CREATOR. The read order here must match
     * writeToParcel exactly.
     */
    private UpdateInfo(Parcel in) {
        apkUrl = in.readString();
        gpUrl = in.readString();
        // The flag travels as a byte, and any nonzero byte reads as true.
        update = in.readByte() != 0;
        updateContent = in.readString();
        appName = in.readString();
        appVersion = in.readString();
        checkTimestamp = in.readString();
        apkSize = in.readLong();
        level = in.readString();
        versionCode = in.readInt();
        iconAddr = in.readString();
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getGpUrl() {
        return gpUrl;
    }

    public boolean isUpdate() {
        return update;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public long getApkSize() {
        return apkSize;
    }

    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apkUrl);
        dest.writeString(gpUrl);
        // Written as 1 or 0 because the constructor restores the flag with readByte.
        dest.writeByte((byte) (update ? 1 : 0));
        dest.writeString(updateContent);
        dest.writeString(appName);
        dest.writeString(appVersion);
        dest.writeString(checkTimestamp);
        dest.writeLong(apkSize);
        dest.writeString(level);
        dest.writeInt(versionCode);
        dest.writeString(iconAddr);
    }

    /**
     * Rebuilds single instances and arrays from a parcel through the private constructor.
     */
    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            return new UpdateInfo(in);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };

    public void attachTo(Intent intent) {
        if (intent != null) {
            intent.putExtra(tag, this);
        }
    }

    /**
     * Returns null when the intent is null, has no extras, or holds no upgrade info under the key.
     */
    public static UpdateInfo fromIntent(Intent intent) {
        UpdateInfo upgradeInfo = null;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                upgradeInfo = bundle.getParcelable(tag);
            }
        }
        return upgradeInfo;
    }
}
