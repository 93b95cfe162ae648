/*
 * Notification data read from a JSON object and passed between components as a Parcelable extra on
 * an Intent. attachTo stores the notice under the class's simple name, and fromIntent reads it
 * back under that same key, so the two must stay in step. The parcel constructor reads fields in
 * exactly the order that writeToParcel writes them.
 */
package com.alrotra.in.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 通知模型<br>
 */
public class Notice implements Parcelable {
    /**
     * Used as the Intent extra key, so renaming the class changes the key.
     */
    private static final String tag = Notice.class.getSimpleName();

    private String mainTitle;
    private String content;
    private long serverDate;
    private String bizInfo;
    private String linkAddress;
    private long validityDate;
    private String subTitle;
    private String icon;
    private int id;
    private String type;

    public Notice() {
    }

    /**
     * A null object leaves every field null or zero. Missing keys give empty strings and zero
     * numbers through the opt readers.
     */
    public Notice(JSONObject noticeObj) {
        if (noticeObj != null) {
            mainTitle = noticeObj.optString("mainTitle");
            content = noticeObj.optString("content");
            serverDate = noticeObj.optLong("serverDate");
            bizInfo = noticeObj.optString("bizInfo");
            linkAddress = noticeObj.optString("linkAddress");
            validityDate = noticeObj.optLong("validityDate");
            subTitle = noticeObj.optString("subTitle");
            icon = noticeObj.optString("icon");
            id = noticeObj.optInt("id");
            type = noticeObj.optString("type");
        }
    }

    /**
     * Must read the same types in the same order as writeToParcel, or every later field shifts.
     */
    protected Notice(Parcel in) {
        mainTitle = in.readString();
        content = in.readString();
        serverDate = in.readLong();
        bizInfo = in.readString();
        linkAddress = in.readString();
        validityDate = in.readLong();
        subTitle = in.readString();
        icon = in.readString();
        id = in.readInt();
        type = in.readString();
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getContent() {
        return content;
    }

    public String getLinkAddress() {
        return linkAddress;
    }

    public String getIcon() {
        return icon;
    }

    public String getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mainTitle);
        dest.writeString(content);
        dest.writeLong(serverDate);
        dest.writeString(bizInfo);
        dest.writeString(linkAddress);
        dest.writeLong(validityDate);
        dest.writeString(subTitle);
        dest.writeString(icon);
        dest.writeInt(id);
        dest.writeString(type);
    }

    /**
     * Lets Android rebuild single notices and arrays of them from a parcel.
     */
    public static final Creator<Notice> CREATOR = new Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel in) {
            return new Notice(in);
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };

    public void attachTo(Intent intent) {
        if (intent != null) {
            intent.putExtra(tag, this);
        }
    }

    /**
     * Returns null when the intent is null, has no extras, or holds no notice under the key.
     */
    public static Notice fromIntent(Intent intent) {
        Notice notice = null;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                notice = bundle.getParcelable(tag);
            }
        }
        return notice;
    }
}
