/*
 * Puts two closed tabs in one section when both closing times fall on the same calendar day in the
 * device's default time zone.
 */
package selection;

import android.content.Context;

import java.util.Calendar;

/**
 * Puts closed tabs that were closed on the same day into one section.
 */
public class TabAdapterListener implements SelectionTracker.Listener<Long> {
    private final Context context;

    public TabAdapterListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean isSameSection(Long previous, Long next) {
        var previousDay = Calendar.getInstance(context.getResources().getConfiguration().getLocales().get(0));
        // The clone shares the locale and time zone, so both times are read in one calendar; 23:59
        // and 00:01 the next night land in different sections.
        var nextDay = (Calendar) previousDay.clone();
        previousDay.setTimeInMillis(previous);
        nextDay.setTimeInMillis(next);
        return previousDay.get(Calendar.YEAR) == nextDay.get(Calendar.YEAR)
                && previousDay.get(Calendar.DAY_OF_YEAR) == nextDay.get(Calendar.DAY_OF_YEAR);
    }
}
