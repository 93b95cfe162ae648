/*
 * One topic entry: an id, a name, a target url and an icon url.
 */
package com.alrotra.in.model;

/**
 * 一个专题<br>
 */
public class SectionItem {

    public int id;
    public String name;
    public String url;
    public String iconUrl;

}
