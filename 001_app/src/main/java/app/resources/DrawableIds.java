/*
 * Copies drawable ids from the generated R class into static constants, so code that sets icons
 * and backgrounds can refer to them through one class. One constant is taken from R.attr rather
 * than R.drawable, and several constants use a different case from their resource.
 */
package app.resources;

/** Drawable resource ids. */
public final class DrawableIds {

    private DrawableIds() {
    }

    /**
     * Unlike the rest, this is a theme attribute id taken from R.attr, so it must be resolved
     * against a theme, for example with resolveAttribute; it cannot be passed where a drawable id
     * is expected.
     */
    public static final int actionIconTint = mark.via.R.attr.actionIconTint;
    /**
     * This is the resource action_item_background. Several constants here use a camelCase or
     * upper-case name for a snake_case resource, so search the res folder by the name after
     * R.drawable.
     */
    public static final int actionItemBackground = mark.via.R.drawable.action_item_background;
    /**
     * This is a separate resource from ic_add, so swapping one constant for the other changes the
     * image shown.
     */
    public static final int add = mark.via.R.drawable.add;
    public static final int addIcon = mark.via.R.drawable.add_icon;
    public static final int bg_action_item = mark.via.R.drawable.bg_action_item;
    public static final int bg_toolbar_icon = mark.via.R.drawable.bg_toolbar_icon;
    public static final int bg_toolbar_title = mark.via.R.drawable.bg_toolbar_title;
    public static final int edit_background = mark.via.R.drawable.edit_background;
    public static final int fab_background = mark.via.R.drawable.fab_background;
    public static final int failure = mark.via.R.drawable.failure;
    /**
     * This upper-case constant is the favicon_placeholder resource.
     */
    public static final int FAVICON_PLACEHOLDER = mark.via.R.drawable.favicon_placeholder;
    public static final int ic_add = mark.via.R.drawable.ic_add;
    public static final int ic_close = mark.via.R.drawable.ic_close;
    public static final int ic_copy = mark.via.R.drawable.ic_copy;
    public static final int ic_delete = mark.via.R.drawable.ic_delete;
    public static final int ic_done = mark.via.R.drawable.ic_done;
    public static final int ic_error = mark.via.R.drawable.ic_error;
    public static final int ic_file = mark.via.R.drawable.ic_file;
    public static final int ic_file_apk = mark.via.R.drawable.ic_file_apk;
    public static final int ic_file_archive = mark.via.R.drawable.ic_file_archive;
    public static final int ic_file_audio = mark.via.R.drawable.ic_file_audio;
    public static final int ic_file_document = mark.via.R.drawable.ic_file_document;
    public static final int ic_file_image = mark.via.R.drawable.ic_file_image;
    public static final int ic_file_video = mark.via.R.drawable.ic_file_video;
    public static final int ic_highlight = mark.via.R.drawable.ic_highlight;
    public static final int ic_insecure = mark.via.R.drawable.ic_insecure;
    public static final int ic_open_with = mark.via.R.drawable.ic_open_with;
    public static final int ic_pause = mark.via.R.drawable.ic_pause;
    public static final int ic_qr_code = mark.via.R.drawable.ic_qr_code;
    public static final int ic_read_aloud = mark.via.R.drawable.ic_read_aloud;
    public static final int ic_redownload = mark.via.R.drawable.ic_redownload;
    public static final int ic_rename = mark.via.R.drawable.ic_rename;
    public static final int ic_resume = mark.via.R.drawable.ic_resume;
    public static final int ic_search = mark.via.R.drawable.ic_search;
    public static final int ic_secure = mark.via.R.drawable.ic_secure;
    public static final int ic_secure_incognito = mark.via.R.drawable.ic_secure_incognito;
    public static final int ic_share = mark.via.R.drawable.ic_share;
    public static final int ic_start = mark.via.R.drawable.ic_start;
    public static final int ic_status = mark.via.R.drawable.ic_status;
    public static final int ic_success = mark.via.R.drawable.ic_success;
    public static final int ic_toolbar_secondary = mark.via.R.drawable.ic_toolbar_secondary;
    public static final int ic_warning = mark.via.R.drawable.ic_warning;
    public static final int icon = mark.via.R.drawable.icon;
    public static final int ICON_TYPE_TEXT = mark.via.R.drawable.icon_type_text;
    /**
     * Maps to the resource j0; L0, P and Z0 below likewise map to l0, p and z0.
     */
    public static final int J0 = mark.via.R.drawable.j0;
    public static final int L0 = mark.via.R.drawable.l0;
    public static final int P = mark.via.R.drawable.p;
    public static final int popupItemBackground = mark.via.R.drawable.popup_item_background;
    /**
     * This is distinct from ic_search, and both ids refer to separate drawable entries.
     */
    public static final int search = mark.via.R.drawable.search;
    /**
     * This is distinct from ic_success above, and failure is likewise distinct from ic_error.
     */
    public static final int success = mark.via.R.drawable.success;
    public static final int tip_icon = mark.via.R.drawable.tip_icon;
    public static final int title_bar_icon = mark.via.R.drawable.title_bar_icon;
    /**
     * This is the resource version_icon.
     */
    public static final int versionIcon = mark.via.R.drawable.version_icon;
    public static final int Z0 = mark.via.R.drawable.z0;
}
