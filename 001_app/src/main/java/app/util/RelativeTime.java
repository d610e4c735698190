/*
 * Turns a past timestamp into text relative to now. Anything under one minute gets a fixed string,
 * and older times go to the platform relative-span formatter at minute granularity.
 */
package app.util;

import android.content.Context;
import android.text.format.DateUtils;

import app.resources.ResourceIds;

/**
 * 时间格式化工具。
 * 提供相对时间格式化。
 */
public abstract class RelativeTime {

    /** 格式化相对时间，不足一分钟时返回固定文本 */
    public static String formatRelativeTime(Context context, long timestamp) {
        long sec = (System.currentTimeMillis() - timestamp) / 1000;
        int min = (int) (sec / 60);
        // Integer division truncates, so 59 seconds gives min 0. Any timestamp in the future gives
        // zero or a negative count, so it also gets the fixed text.
        if (min < 1) {
            return context.getString(ResourceIds.just_now);
        }
        return DateUtils.getRelativeTimeSpanString(
                timestamp,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    }
}
