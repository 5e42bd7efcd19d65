/*
 * Answers whether a string has at least one Han character or CJK-style punctuation mark. It walks
 * the string by code point, so characters outside the BMP are tested whole.
 */
package com.calnelor.apollo.client.utils;

/**
 * Finds Chinese characters (Han ideographs and CJK punctuation) in a text.
 */
public final class ChineseUtil {

    private ChineseUtil() {
    }

    public static boolean hasChinese(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        return text.codePoints().anyMatch(ChineseUtil::isChinese);
    }

    private static boolean isChinese(int codePoint) {
        if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) {
            return true;
        }
        Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
        // && binds before ||, so the 0x2018 to 0x201D range limits only general punctuation: “
        // (U+201C) counts and — (U+2014) does not. Every full-width form counts, Ａ included.
        return block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION && codePoint >= 0x2018 && codePoint <= 0x201D;
    }
}
