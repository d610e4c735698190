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
        var a = Calendar.getInstance(context.getResources().getConfiguration().getLocales().get(0));
        var b = (Calendar) a.clone();
        a.setTimeInMillis(previous);
        b.setTimeInMillis(next);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
