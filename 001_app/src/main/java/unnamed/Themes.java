/*
 * Day and night theme style ids as constants; never instantiated.
 */
package unnamed;

import mark.via.R;

public final class Themes {
    public static final int DAY = R.style.Theme_Day;
    public static final int NIGHT = R.style.Theme_Night;

    private Themes() {
    }
}
