/*
 * Labels a time with a relative day name when it falls today or yesterday, and with a full date
 * and year otherwise.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * A day's heading: "Today", "Yesterday" or the date.
 */
public class DateFormatter {
    private final Context context;

    public DateFormatter(Context context) {
        this.context = context;
    }

    public String format(long millis) {
        var now = System.currentTimeMillis();
        // Adding a day makes a time from yesterday test as today, so both days take the relative
        // label.
        if (DateUtils.isToday(millis) || DateUtils.isToday(millis + DateUtils.DAY_IN_MILLIS)) {
            // With day resolution, the span names the day rather than the hours.
            return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.DAY_IN_MILLIS).toString();
        }
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }
}
