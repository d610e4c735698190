/*
 * Copies id resources from the generated R class into static constants. They can be matched
 * against menu item ids or passed to findViewById. They can also be used as keys for
 * View.setTag(int, Object), which rejects keys that are not ids defined as app resources.
 */
package app.resources;

/** Plain ids: action and filter ids, view ids and view tag keys. */
public final class MenuIds {

    private MenuIds() {
    }

    public static final int action = mark.via.R.id.action;
    /**
     * action_add and actionAdd below are distinct ids, as are the other snake_case and camelCase
     * action pairs, so a menu built with one will not match a switch on the other.
     */
    public static final int action_add = mark.via.R.id.action_add;
    public static final int action_delete = mark.via.R.id.action_delete;
    public static final int action_select = mark.via.R.id.action_select;
    public static final int action_select_all = mark.via.R.id.action_select_all;
    public static final int actionAdd = mark.via.R.id.actionAdd;
    public static final int actionDelete = mark.via.R.id.actionDelete;
    public static final int actionSelect = mark.via.R.id.actionSelect;
    public static final int actionSelectAll = mark.via.R.id.actionSelectAll;
    public static final int check = mark.via.R.id.check;
    /**
     * R keeps the case of resource names, so CLEAR_ACTION, SETTINGS_ACTION and the OPEN_APP ids
     * are defined in upper case in the res folder too.
     */
    public static final int CLEAR_ACTION = mark.via.R.id.CLEAR_ACTION;
    public static final int closeButton = mark.via.R.id.closeButton;
    public static final int delete = mark.via.R.id.delete;
    public static final int detail = mark.via.R.id.detail;
    public static final int empty = mark.via.R.id.empty;
    public static final int emptyText = mark.via.R.id.emptyText;
    /**
     * Two distinct sets of filter ids follow: snake_case ones here and camelCase ones from
     * filterAll onwards, with names that also differ, such as filter_archives versus
     * filterCompress. An id from one set never equals one from the other, so a view and its
     * handler must use the same set.
     */
    public static final int filter_all = mark.via.R.id.filter_all;
    public static final int filter_apps = mark.via.R.id.filter_apps;
    public static final int filter_archives = mark.via.R.id.filter_archives;
    public static final int filter_audio = mark.via.R.id.filter_audio;
    public static final int filter_documents = mark.via.R.id.filter_documents;
    public static final int filter_images = mark.via.R.id.filter_images;
    public static final int filter_other = mark.via.R.id.filter_other;
    public static final int filter_videos = mark.via.R.id.filter_videos;
    public static final int filterAll = mark.via.R.id.filterAll;
    public static final int filterApk = mark.via.R.id.filterApk;
    public static final int filterAudio = mark.via.R.id.filterAudio;
    public static final int filterCompress = mark.via.R.id.filterCompress;
    public static final int filterImage = mark.via.R.id.filterImage;
    public static final int filterOthers = mark.via.R.id.filterOthers;
    public static final int filterText = mark.via.R.id.filterText;
    public static final int filterVideo = mark.via.R.id.filterVideo;
    /**
     * This shares its name with DrawableIds.icon, but it is a resource of a different type, so the
     * two int values differ and cannot be swapped.
     */
    public static final int icon = mark.via.R.id.icon;
    public static final int markerController = mark.via.R.id.markerController;
    public static final int OPEN_APP_ICON = mark.via.R.id.OPEN_APP_ICON;
    public static final int OPEN_APP_LABEL = mark.via.R.id.OPEN_APP_LABEL;
    public static final int progress = mark.via.R.id.progress;
    public static final int search_button = mark.via.R.id.search_button;
    public static final int search_input = mark.via.R.id.search_input;
    public static final int select = mark.via.R.id.select;
    public static final int selectAll = mark.via.R.id.selectAll;
    public static final int SETTINGS_ACTION = mark.via.R.id.SETTINGS_ACTION;
    public static final int title = mark.via.R.id.title;
    public static final int video_controller = mark.via.R.id.video_controller;
}
