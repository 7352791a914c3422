/*
 * Turns face codes in text into inline pictures. getExpressionString finds every bracketed token,
 * looks it up in FACE_CODES, and covers each known token with an ImageSpan whose bitmap comes from
 * getFace. The characters themselves never change. Bitmaps load lazily into a static array shared
 * by every caller.
 */
package com.sohu.cyan.android.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.sohu.cyan.android.sdk.api.CyanSdk;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情：文字中的表情代码（如 [微笑]）显示为表情图片
 */
public class FaceConversionUtil {
    // 表情代码，第 i 个的图片是 assets/face/face(i+1).png；表情面板也读取这里
    public static final String[] FACE_CODES = {"[微笑]", "[大笑]", "[流泪]", "[生气]", "[惊讶]", "[害羞]", "[调皮]", "[再见]"};
    /**
     * Matches one bracket pair with no brackets inside, so in "[a[b]" only "[b]" matches.
     */
    private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");
    private static final Bitmap[] faces = new Bitmap[FACE_CODES.length];

    public static Bitmap getFace(Context context, int index) {
        // The first request for an index loads the asset, and later requests reuse it. An index
        // outside FACE_CODES throws ArrayIndexOutOfBoundsException.
        if (faces[index] == null) {
            faces[index] = CyanSdk.bitmap(context, "face/face" + (index + 1) + ".png");
        }
        return faces[index];
    }

    public static SpannableString getExpressionString(String text, Context context) {
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = FACE_PATTERN.matcher(text);
        while (matcher.find()) {
            // Tokens not in the list get no span and stay plain text. For example, in
            // "[大笑]你好[不是表情][再见]" the spans cover 0–4 and 12–16, and the middle token stays plain.
            int index = Arrays.asList(FACE_CODES).indexOf(matcher.group());
            if (index >= 0) {
                spannable.setSpan(new ImageSpan(context, getFace(context, index)), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
