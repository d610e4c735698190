/*
 * Copies plural string ids from the generated R class; each is passed to getQuantityString, which
 * chooses the form for the given count, so a count of 1 and a count of 5 can give different
 * wordings.
 */
package app.resources;

/** Plural string resource ids. */
public final class PluralIds {

    private PluralIds() {
    }

    public static final int hours_left = mark.via.R.plurals.hours_left;
    public static final int hours_remaining = mark.via.R.plurals.hours_remaining;
    public static final int minutes_left = mark.via.R.plurals.minutes_left;
    public static final int minutes_remaining = mark.via.R.plurals.minutes_remaining;
    public static final int seconds_left = mark.via.R.plurals.seconds_left;
    public static final int seconds_remaining = mark.via.R.plurals.seconds_remaining;
}
