/*
 * Sorts downloaders by the mIndex of their beans, in ascending order, through one shared instance.
 * A downloader that is null, or has no bean, sorts ahead of the valid ones.
 */
package cn.zenrevik.offprint.comparator;

import cn.zenrevik.offprint.download.Downloader;

import java.util.Comparator;

/**
 * 下载列表的排序
 */
public class DownloadComparator implements Comparator<Downloader> {
    private static DownloadComparator _ins = new DownloadComparator();

    public int compare(Downloader left, Downloader right) {
        int ret = 0;

        // A missing left item scores -1 and a missing right item scores +1, so the sum at the else
        // branch gives the order.
        int isLeftNullOrEmpty = (left == null || left.getBean() == null) ? -1 : 0;
        int isRightNullOrEmpty = (right == null || right.getBean() == null) ? 1 : 0;

        if (isLeftNullOrEmpty == 0 && isRightNullOrEmpty == 0) {
            int leftIndex = left.getBean().mIndex;
            int rightIndex = right.getBean().mIndex;

            if (leftIndex > rightIndex)
                ret = 1;
            else if (leftIndex == rightIndex)
                ret = 0;
            else
                ret = -1;

        } else {
            // Only the left missing gives -1, so it sorts first. Only the right missing gives +1,
            // so the valid left item sorts after it. Both missing gives 0.
            ret = isLeftNullOrEmpty + isRightNullOrEmpty;
        }

        return ret;
    }

    public static DownloadComparator getIns() {
        return _ins;
    }
}
