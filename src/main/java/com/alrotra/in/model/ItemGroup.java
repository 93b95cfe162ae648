/*
 * A titled group of apps with a selection flag. Equality and hashing use title, subtitle, count
 * and selected, and ignore the app list.
 */
package com.alrotra.in.model;

import android.text.TextUtils;

import java.util.List;

/**
 * 组合列表项<br>
 */
public class ItemGroup {

    public String title;
    public String subtitle;
    public int count;
    public boolean selected;
    public List<AppInfo> items;

    public boolean hasItems() {
        return items != null && items.size() > 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = this == o;
        if (!equal && o instanceof ItemGroup) {
            ItemGroup other = (ItemGroup) o;
            equal = TextUtils.equals(title, other.title)
                    && TextUtils.equals(subtitle, other.subtitle)
                    && count == other.count
                    && selected == other.selected;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields that equals compares, so equal groups get equal hashes.
        int result = 0;
        result = 31 * result + (selected ? 1 : 0);
        // For a non-negative count this equals the count. For a negative count every bit is
        // flipped, so -3 becomes 2.
        result = 31 * result + (count ^ (count >> 31));
        result = 31 * result + (title == null ? 0 : title.hashCode());
        result = 31 * result + (subtitle == null ? 0 : subtitle.hashCode());
        return result;
    }
}
