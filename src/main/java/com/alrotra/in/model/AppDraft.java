/*
 * Serializable draft record whose fields all start non-null. Only title and rank have getters
 * here, while subtitle and timestamp can be set but not read back.
 */
package com.alrotra.in.model;

/**
 * 详情 AppDraft
 */
public class AppDraft extends SerialModel{
    private String title = "";
    private String subtitle = "";
    private long timestamp = 0;
    private int status = 0;
    private String author = "";
    private String url = "";
    private int rank = 0;
    private String tag = "";
    /**
     * Score and source are kept as strings, and both start at "0".
     */
    private String score = "0";
    private String source = "0";
    private int level = 0;
    private String note = "";

    public AppDraft() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTimestamp(long timeStamp) {
        this.timestamp = timeStamp;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
