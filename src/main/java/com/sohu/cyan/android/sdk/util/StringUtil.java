/*
 * Treats a string as blank when it is null, empty, or made only of characters that trim() removes,
 * such as spaces and tabs.
 */
package com.sohu.cyan.android.sdk.util;

public class StringUtil {
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
