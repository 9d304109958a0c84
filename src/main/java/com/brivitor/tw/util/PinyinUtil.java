/*
 * Turns text into pinyin one character at a time with pinyin4j, producing lower-case readings
 * without tones.
 */
package com.brivitor.tw.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese text in pinyin (lower case, no tones), to sort names by their sound.
 */
public class PinyinUtil {

    /**
     * Each Han character becomes its first pinyin reading; any other character is kept as it is.
     * For example "微信" gives "weixin" and "QQ音乐" gives "QQyinyue".
     */
    public static String toPinyin(String text) {
        // The format is rebuilt on every call; these settings are a valid combination, so the
        // catch below is not expected to run.
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder spelled = new StringBuilder();
        // Characters outside the BMP arrive as two surrogate chars, and each has no reading, so
        // both are copied as they are. A null text throws.
        for (char c : text.toCharArray()) {
            String[] readings = null;
            try {
                // Returns null for characters that are not Han, which sends them to the else
                // branch.
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            if (readings != null && readings.length > 0) {
                // For a character with several readings only the first is kept, so the result may
                // not match its reading in context.
                spelled.append(readings[0]);
            } else {
                spelled.append(c);
            }
        }
        return spelled.toString();
    }
}
