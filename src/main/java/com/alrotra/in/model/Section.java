/*
 * A titled, numbered category that holds its topic items in a list which starts empty.
 */
package com.alrotra.in.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 专题所属的分类，一个分类，一般由多个专题组成<br>
 */
public class Section {

    public int id;
    public String title;
    public List<SectionItem> items = new ArrayList<SectionItem>();

}
