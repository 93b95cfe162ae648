/*
 * Plain data holder for one carousel entry, with public fields and no behavior.
 */
package com.alrotra.in.model;

/**
 * 轮播条<br>
 */
public class Banner {

    public String title;
    public String iconUrl;
    public String url;
    public int count;
    public String description;

}
