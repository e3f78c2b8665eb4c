/*
 * Orders local chapters by the number made from the digits in their names, through one shared
 * instance. Null chapters and chapters with empty names sort first, using the same -1/+1 scoring
 * as the download comparator.
 */
package cn.zenrevik.offprint.comparator;

import cn.zenrevik.offprint.entity.ChapterBean;
import cn.zenrevik.offprint.util.StringUtil;

import java.util.Comparator;

public class LocalChapterComparator implements Comparator<ChapterBean> {
    private static LocalChapterComparator _ins = new LocalChapterComparator();

    public int compare(ChapterBean left, ChapterBean right) {
        int ret = 0;

        int isLeftNullOrEmpty = (left == null || StringUtil.isNullOrEmpty(left.mName)) ? -1 : 0;
        int isRightNullOrEmpty = (right == null || StringUtil.isNullOrEmpty(right.mName)) ? 1 : 0;

        if (isLeftNullOrEmpty == 0 && isRightNullOrEmpty == 0) {
            long leftNum = parseLong(left.mName);
            long rightNum = parseLong(right.mName);

            // If either name yields -1, the two names are compared as plain strings instead of by
            // number.
            if (leftNum == -1 || rightNum == -1) {
                ret = left.mName.compareTo(right.mName);
            } else {
                // Only the sign of the difference is used. For "10" against "9" it is 10 - 9 = 1,
                // so the order is numeric and "9" comes before "10", unlike string order.
                double sub = leftNum - rightNum;

                if (sub > 0)
                    ret = 1;
                else if (sub == 0)
                    ret = 0;
                else
                    ret = -1;
            }
        } else {
            ret = isLeftNullOrEmpty + isRightNullOrEmpty;
        }

        return ret;
    }

    /**
     * 取出字符串中所有数字拼成的数，空字符串返回-1
     */
    private long parseLong(String str) {
        // Joins every digit in order, skipping all other characters, so "第12集3" gives 123. A name
        // with no digits gives 0, and -1 is returned only for null or empty input.
        long ret = -1;

        if (StringUtil.isNullOrEmpty(str))
            return ret;

        char[] array = str.toCharArray();
        long curNum = 0;

        for (char ch : array) {
            if (Character.isDigit(ch)) {
                curNum *= 10;
                curNum += Character.digit(ch, 10);
            }
        }

        return curNum;
    }

    public static LocalChapterComparator getIns() {
        return _ins;
    }
}
