/*
 * Constants hold string resource ids used by the image actions: the entries of the image search
 * list, the titles of the search and QR result dialogs, and the messages shown when an image
 * loads, is copied or saved, or an action fails.
 */
package unnamed;

/** String ids of the image actions. */
public final class ImageActionStrings {

    private ImageActionStrings() {
    }

    public static final int qrResultTitle = mark.via.R.string.oh2_ab;
    /**
     * Each search field from here to searchBing names one image search entry.
     */
    public static final int searchTraceMoe = mark.via.R.string.oh2_Ci;
    public static final int imageUnavailable = mark.via.R.string.oh2_f2;
    public static final int searchYandex = mark.via.R.string.oh2_Gi;
    public static final int searchGoogleLens = mark.via.R.string.oh2_m6;
    public static final int imageCopied = mark.via.R.string.oh2_Mg;
    public static final int searchAscii2d = mark.via.R.string.oh2_n1;
    /**
     * Shown when saving needs storage access that was refused.
     */
    public static final int storagePermissionDenied = mark.via.R.string.oh2_Na;
    public static final int searchImageTitle = mark.via.R.string.oh2_nc;
    public static final int textCopied = mark.via.R.string.oh2_Ng;
    public static final int searchTinEye = mark.via.R.string.oh2_ng;
    public static final int imageSaved = mark.via.R.string.oh2_O6;
    public static final int searchText = mark.via.R.string.oh2_pc;
    public static final int search360 = mark.via.R.string.oh2_q6;
    public static final int searchSauceNao = mark.via.R.string.oh2_Sb;
    public static final int imageClipLabel = mark.via.R.string.oh2_t;
    public static final int viewImage = mark.via.R.string.oh2_ti;
    public static final int search3dIqdb = mark.via.R.string.oh2_v7;
    public static final int imageActionFailed = mark.via.R.string.oh2_Vg;
    public static final int openUrl = mark.via.R.string.oh2_W;
    public static final int searchIqdb = mark.via.R.string.oh2_w7;
    public static final int searchBaidu = mark.via.R.string.oh2_x1;
    public static final int imageLoading = mark.via.R.string.oh2_xi;
    public static final int searchBing = mark.via.R.string.oh2_y1;
    /**
     * Shown when no QR code is found in the image.
     */
    public static final int qrNotFound = mark.via.R.string.oh2_Za;
}
