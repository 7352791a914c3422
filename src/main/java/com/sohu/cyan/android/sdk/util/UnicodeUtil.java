/*
 * Walks the text one code point at a time and copies each code point unchanged or as a reference,
 * depending on its plane.
 */
package com.sohu.cyan.android.sdk.util;

public class UnicodeUtil {
    /**
     * 把基本多文种平面以外的字符（emoji）掩码为 &amp;#码点; 的形式，其余字符保持不变
     */
    public static String maskEmoji(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            if (Character.isSupplementaryCodePoint(codePoint)) {
                sb.append("&#").append(codePoint).append(';');
            } else {
                sb.appendCodePoint(codePoint);
            }
            // Advances 2 chars past a pair and 1 otherwise. A lone surrogate is not supplementary
            // and is copied as it is, and a null text throws NullPointerException at
            // text.length().
            i += Character.charCount(codePoint);
        }
        return sb.toString();
    }
}
