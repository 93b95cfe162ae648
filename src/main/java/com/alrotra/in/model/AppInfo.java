/*
 * Holds one app's catalogue data in public fields and formats raw size strings for display.
 */
package com.alrotra.in.model;

import com.alrotra.in.g.StringUtils;

import java.util.Locale;

/**
 * app信息实体类<br>
 */
public class AppInfo {

    private static final String tag = AppInfo.class.getSimpleName();

    public int id;
    public String name;
    public String packageName;
    public String downloadUrl;
    public String iconUrl;
    public double rating;
    public String updateTime;
    public String category;
    public String summary;
    public String description;
    public String version;
    public int downloadCount;
    public String screenshot;
    public String developer;

    //eg.  "89110127", "94867033M", "0.5M"
    public static String formatSize(String size) {
        // Null or empty input yields a single space. A string containing M or K, such as "0.5M",
        // is returned unchanged. Anything else is read as a byte count, so "89110127" / 1048576
        // gives "84.98M".
        if (StringUtils.isEmptyOrNull(size)) {
            size = " ";
        } else {
            if (!size.contains("M") && !size.contains("K")) {
                int intValue = 0;
                try {
                    // A value that is not an int, such as one beyond int range, stays 0.
                    intValue = Integer.parseInt(size);
                } catch (Exception e) {
                }
                String sizeF = String.format(Locale.getDefault(), "%.2f", (intValue * 1.0) / (1024 * 1024));
                // A size that rounds to zero in the default locale, such as "1000", is shown as
                // "0.01M" instead.
                if (String.format(Locale.getDefault(), "%.2f", 0d).equals(sizeF)) {
                    sizeF = "0.01";
                }
                size = sizeF + "M";
            }
        }
        return size;
    }

}
