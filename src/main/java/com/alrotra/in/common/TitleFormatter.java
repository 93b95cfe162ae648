/*
 * Replaces the {0} placeholder in a title pattern with the fixed app name, using MessageFormat.
 */
package com.alrotra.in.common;

import java.text.MessageFormat;

/**
 * 页面标题格式化器
 */
public final class TitleFormatter {

    private static String appName = "APPShot";

    public static String formatTitle(String title) {
        return MessageFormat.format(title, appName);
    }
}
