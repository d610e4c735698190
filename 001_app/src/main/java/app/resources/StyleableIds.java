/*
 * Copies the styleable arrays and their index constants for the DrawableSizeTextView and
 * SegmentedControl attribute groups from the generated R class.
 */
package app.resources;

/** Styleable attribute arrays and their indices. */
public final class StyleableIds {

    private StyleableIds() {
    }

    /**
     * Pass this array to obtainStyledAttributes. The constants that share its prefix are indices
     * into the returned TypedArray, not attribute ids, so they only work with a TypedArray built
     * from this exact array.
     */
    public static final int[] DrawableSizeTextView = mark.via.R.styleable.DrawableSizeTextView;
    public static final int DrawableSizeTextView_drawableHeight = mark.via.R.styleable.DrawableSizeTextView_drawableHeight;
    public static final int DrawableSizeTextView_drawableTint = mark.via.R.styleable.DrawableSizeTextView_drawableTint;
    public static final int DrawableSizeTextView_drawableWidth = mark.via.R.styleable.DrawableSizeTextView_drawableWidth;
    /**
     * The same pattern applies here: read the SegmentedControl_ indices only from a TypedArray
     * obtained with this array, and recycle that TypedArray after reading.
     */
    public static final int[] SegmentedControl = mark.via.R.styleable.SegmentedControl;
    public static final int SegmentedControl_itemBackground = mark.via.R.styleable.SegmentedControl_itemBackground;
    public static final int SegmentedControl_itemDrawableHeight = mark.via.R.styleable.SegmentedControl_itemDrawableHeight;
    public static final int SegmentedControl_itemDrawableWidth = mark.via.R.styleable.SegmentedControl_itemDrawableWidth;
    public static final int SegmentedControl_itemHighlightColor = mark.via.R.styleable.SegmentedControl_itemHighlightColor;
    public static final int SegmentedControl_itemMargins = mark.via.R.styleable.SegmentedControl_itemMargins;
    public static final int SegmentedControl_itemPadding = mark.via.R.styleable.SegmentedControl_itemPadding;
    public static final int SegmentedControl_itemTextColor = mark.via.R.styleable.SegmentedControl_itemTextColor;
    public static final int SegmentedControl_itemTextSize = mark.via.R.styleable.SegmentedControl_itemTextSize;
    public static final int SegmentedControl_itemTintColor = mark.via.R.styleable.SegmentedControl_itemTintColor;
}
