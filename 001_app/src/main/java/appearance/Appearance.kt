package appearance

// The home page's appearance settings, read from AppPrefs.

/** The tiles' icons: size in dp (0 = default), corner radius in percent of half the side. */
class PageSettings(val width: Int, val height: Int, val radiusPercent: Int, val shadow: Boolean, val border: Boolean)

/** The tiles' cells. */
class ColumnSettings(
    val width: Int,
    val height: Int,
    val radiusPercent: Int,
    val background: Int,
    val border: Boolean,
    val shadow: Boolean,
)

/** The tiles' labels. */
class ReaderSettings(
    val isTextHidden: Boolean,
    val spacingPercent: Int,
    val scalePercent: Int,
    val textColor: Int,
    val offsetPercent: Int,
)

class ToggleSettings(val isHidden: Boolean, val isCompact: Boolean)

class FontSettings(val isCustomColor: Boolean, val color: Int, val opacityPercent: Int)
