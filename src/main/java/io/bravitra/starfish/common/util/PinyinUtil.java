/*
 * Converts Chinese text to toneless lowercase pinyin and derives sort keys from it. getPinyin
 * converts character by character. getNamePinYin applies it to at most the first five characters,
 * and converterToFirstSpell keeps only the first letter, upper-cased. ContactComparator orders
 * PinyinComparatorInterface items by the group name they report, breaking ties with their pinyin.
 */
package io.bravitra.starfish.common.util;

import io.bravitra.starfish.common.log.Logger;

import java.io.Serializable;
import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 中文转首字母拼音
 */
public class PinyinUtil {

    /**
     * Names longer than this are cut to this many characters before conversion.
     */
    private static final int MAX_NAME_LENGTH = 5;

    public static String getPinyin(String chinese) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        // The input is trimmed first; tones are dropped and ü is written as v, so each ideograph
        // becomes plain lowercase ASCII.
        char[] input = chinese.trim().toCharArray();
        StringBuilder output = new StringBuilder("");
        try {
            for (char curchar : input) {
                // Only characters in this ideograph range are converted; anything else, such as
                // "A1", is copied unchanged.
                if (java.lang.Character.toString(curchar).matches("[\\u4E00-\\u9FA5]+")) {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(curchar, format);
                    // When a character has several readings, the first returned is used, and
                    // syllables are joined with no separator.
                    output.append(temp[0]);
                } else {
                    output.append(java.lang.Character.toString(curchar));
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // If the format combination is rejected, the text converted so far is returned.
            Logger.logException(e);
        }
        return output.toString();
    }

    /**
     * 获取名字
     */
    public static String getNamePinYin(String name) {
        String namePinyin = "";

        // A null name throws here. Names shorter than five characters are used whole, and longer
        // ones keep only characters 0 to 4. getPinyin then trims, so spaces at either end of that
        // slice are dropped.
        if(name.length() < MAX_NAME_LENGTH) {
            namePinyin = getPinyin(name.substring(0, name.length()));
        } else {
            namePinyin = getPinyin(name.substring(0, MAX_NAME_LENGTH));
        }

        return namePinyin;
    }

    /**
     * 提取每个汉字的首字母
     */
    public static String converterToFirstSpell(String str) {
        if (str == null)
            return "";
        if (str.trim().length() == 0)
            return "";

        String pinyin = getPinyin(str);
        // Takes the first character of the converted text and upper-cases it. A whitespace-only
        // input returns "" above.
        String result = pinyin.substring(0, 1);
        // For example, " abc" is trimmed to "abc" inside getPinyin and gives "A"; a leading
        // ideograph gives its pinyin initial in upper case.
        result = result.toUpperCase();

        return result;
    }

    public static class ContactComparator implements Serializable, Comparator<PinyinComparatorInterface> {
        @Override
        public int compare(PinyinComparatorInterface lhs, PinyinComparatorInterface rhs) {
            // A null argument on either side compares as equal.
            if (lhs == null || rhs == null) {
                return 0;
            }

            int result = 0;
            if (lhs.getTopName().equals(rhs.getTopName())) {
                // Items in the same group are ordered by their pinyin strings.
                result = lhs.getPinYin().compareTo(rhs.getPinYin());
            } else {
                // A group named "#" always sorts after any other group, so "A" against "#" gives
                // -1 and "A" comes first. Other groups use plain string order.
                if(rhs.getTopName().equals("#")) {
                    result = -1;
                }  else if(lhs.getTopName().equals("#")) {
                    result = 1;
                } else {
                    result = lhs.getTopName().compareTo(rhs.getTopName());
                }
            }

            return result;
        }
    }

    public interface PinyinComparatorInterface {
        String getTopName();

        String getPinYin();
    }
}
