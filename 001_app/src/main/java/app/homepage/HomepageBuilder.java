package app.homepage;

import android.content.Context;
import android.util.Pair;

import app.url.BookmarkItem;
import app.url.HomepageFile;
import app.url.PageConfig;
import app.url.SearchPageRenderer;

import app.resources.ResourceIds;

import app.util.CertificateFormatter;
import app.util.CoverResolver;
import app.util.UrlScheme;

import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.DeviceUtils;
import com.valmeno.support.utils.SortKeys;

import executor.TaskExecutor;

import appearance.ColumnSettings;
import appearance.FontSettings;
import appearance.PageSettings;
import appearance.ReaderSettings;
import appearance.ToggleSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.BackupEntry;

import repository.AppRepository;

import prefs.AppPrefs;
import prefs.RenderState;

import io.reactivex.rxjava3.core.Single;

public abstract class HomepageBuilder {
    /**
     * 创建首页
     */
    public static Single createHomepage(Context context) {
        PageConfig renderConfig = createRenderConfig(context);

        String cssPath = new File(context.getFilesDir(), "homepage.css").getAbsolutePath();
        String htmlPath = new File(context.getFilesDir(), "homepage2.html").getAbsolutePath();
        Single<String> cssOb = createCssObservable(cssPath, renderConfig);
        Single<String> homePageOb = createHomepageAsync(context, htmlPath, cssPath, renderConfig);
        return Single.zip(cssOb, homePageOb,
                (css, name) -> "file://" + name);
    }


    /**
     * fromCallable defers rendering until subscription and repeats it for each subscriber, each
     * time subject to the dirty and exists check.
     */
    public static Single<String> createHomepageAsync(Context context, String htmlPath, String cssPath, PageConfig renderConfig) {
        return Single.fromCallable(
                () -> generateHomepageHtml(context, htmlPath, cssPath, renderConfig)).subscribeOn(TaskExecutor.background()
        );
    }

    /**
     * Renders CSS and then HTML on the caller's thread, blocking until both files are written if
     * they need rendering.
     */
    public static String prepareHomepageUrl(Context context) {
        PageConfig renderConfig = createRenderConfig(context);

        String cssPath = new File(context.getFilesDir(), "homepage.css").getAbsolutePath();
        String htmlPath = new File(context.getFilesDir(), "homepage2.html").getAbsolutePath();
        generateCss(cssPath, renderConfig);
        generateHomepageHtml(context, htmlPath, cssPath, renderConfig);
        return "file://" + htmlPath;
    }

    /**
     * The config and path are captured when the Single is built; generateCss itself runs on the
     * background executor in map.
     */
    public static Single<String> createCssObservable(String cssPath, PageConfig renderConfig) {
        return Single
                .just(new Pair<>(renderConfig, cssPath))
                .map(param -> generateCss(param.second, param.first))
                .subscribeOn(TaskExecutor.background());
    }

    public static String generateHomepageHtml(
            Context context,
            String homeHtmlPath, String cssPath, PageConfig renderConfig) {
        if (RenderState.getInstance().isHtmlDirty()
                || !new File(homeHtmlPath).exists()) {
            // Runs when the HTML flag is dirty or the file is missing; otherwise the existing file
            // path is returned without reading bookmarks.
            List<BackupEntry> articleList = AppRepository.getInstance().database().getBookmarks();
            List<app.url.BookmarkItem> items = new ArrayList<>();
            for (BackupEntry article : articleList) {
                // The lazy pattern strips each tag separately, so "<b>News</b>" becomes "News";
                // trimming happens before the tags are removed.
                String site = article.getTitle().trim().replaceAll("<.*?>", "");
                String url = article.getUrl();
                // Double quotes become &quot; so the URL can sit inside a double-quoted HTML
                // attribute.
                String escapedUrl = UrlScheme.normalize(url).replace("\"", "&quot;");
                // Color and icon are derived from the raw URL, not the normalized and escaped one.
                String color = toHexColor(url);
                String icon = CoverResolver.resolveIcon(url);

                items.add(
                        new app.url.BookmarkItem(escapedUrl, site, SortKeys.of(site), icon, color)
                );
            }

            String js = AppRepository.prefs().getHomepageScript();
            String searchHint = context.getString(ResourceIds.search_hint);
            String searchButton = context.getString(ResourceIds.search_button);
            String pinButton = context.getString(ResourceIds.pin_button);
            app.url.SearchPageRenderer.INSTANCE.renderSearchPage(
                    new HomepageFile(homeHtmlPath), renderConfig, cssPath, js, items, searchButton, pinButton, searchHint);
            // The flag is cleared only after rendering returns, so if rendering throws, the page
            // stays dirty and is rebuilt on the next call.
            RenderState.getInstance().setHtmlDirty(false);
        }
        return homeHtmlPath;
    }


    public static String generateCss(String cssPath, PageConfig config) {
        if (RenderState.getInstance().isCssDirty()
                || !new File(cssPath).exists()
        ) {
            app.url.SearchPageRenderer.INSTANCE.renderStyles(
                    new HomepageFile(cssPath), config);
            RenderState.getInstance().setCssDirty(false);
        }
        return cssPath;
    }

    /**
     * Sets the alpha byte to 0xFF, giving an opaque ARGB int, e.g. 0x5A64C8 becomes 0xFF5A64C8.
     */
    public static int toOpaqueColor(String url) {
        int color = hashColor(url);
        return color | 0xFF000000;
    }

    /**
     * Each component is at least 90 (0x5A), so the value always has six hex digits, e.g. r=90,
     * g=100, b=200 gives "#5a64c8".
     */
    public static String toHexColor(String url) {
        int color = hashColor(url);
        return "#" + Integer.toHexString(color);
    }


    public static app.url.PageConfig createRenderConfig(Context context) {
        AppPrefs appPrefs = AppRepository.prefs();
        app.url.PageConfig config = new app.url.PageConfig();

        config.setBackgroundColor(appPrefs.getBackgroundColor());
        config.setDark(DeviceUtils.isDarkMode(context));
        config.setBackgroundImage(appPrefs.getWallpaper());
        config.setLogoImage(appPrefs.getLogo());

        PageSettings pageSettings = appPrefs.getPageSettings();
        int width = pageSettings.getWidth();
        int height = pageSettings.getHeight();

        // Missing box sizes fall back to each other: 0x0 becomes 54x54, width 0 with height 40
        // becomes 40x40, and width 60 with height 0 becomes 60x60.
        if (width == 0) width = (height == 0) ? 54 : height;
        if (height == 0) height = width;

        config.setBoxWidth(width);
        config.setBoxHeight(height);
        // The radius is a percentage of half the shorter side, e.g. 54x54 at 50% gives 27 * 0.5 =
        // 13.5, truncated to 13.
        config.setBoxRadius((int) (Math.min(height, width) / 2F * (pageSettings.getRadiusPercent() / 100F)));
        config.setIconShadow(pageSettings.getShadow());
        config.setIconBorder(pageSettings.getBorder());
        ColumnSettings colSettings = appPrefs.getColumnSettings();
        config.setCellWidth(colSettings.getWidth());
        config.setCellHeight(colSettings.getHeight());
        // When both cell sizes are 0 only the width gets 72, and the height stays 0.
        if (config.getCellHeight() == 0 && config.getCellWidth() == 0) {
            config.setCellWidth(72);
        }
        // Unlike the box radius, this uses the longer cell side, e.g. width 72 at 50% gives 36 *
        // 0.5 = 18.
        config.setCellRadius((int) (Math.max(config.getCellWidth(), config.getCellHeight()) / 2F * (colSettings.getRadiusPercent() / 100F)));
        config.setCellBackground(colSettings.getBackground());
        config.setCellBorder(colSettings.getBorder());
        config.setCellShadow(colSettings.getShadow());
        ReaderSettings readerSettings = appPrefs.getReaderSettings();

        config.setTextHidden(readerSettings.isTextHidden());
        config.setTextSpacing(config.isTextHidden() ? 0 : (readerSettings.getSpacingPercent() / 100F));

        config.setTextScale((readerSettings.getScalePercent() / 100F));
        config.setTextColor(readerSettings.getTextColor());
        // Hidden text gets no offset; otherwise the offset is a percentage of the text size plus
        // 23, e.g. a size of 13 at 50% gives 36 * 0.5 = 18.
        config.setTextOffset(config.isTextHidden() ? 0 : (int) ((readerSettings.getOffsetPercent() / 100F) * (config.getTextSize() + 23)));

        ToggleSettings toggleSettings = appPrefs.getToggleSettings();
        config.setLabelsVisible(!toggleSettings.isHidden());
        config.setCompact(toggleSettings.isCompact());

        FontSettings fontSettings = appPrefs.getFontSettings();
        // Without a custom font color, the color is chosen to contrast with the background.
        config.setFontColor(fontSettings.isCustomColor() ? fontSettings.getColor()
                : ColorUtils2.contrastColor(config.getBackgroundColor()));
        // Opacity is capped at 0.8, so 100% gives 0.8 and 50% gives 0.5.
        config.setFontOpacity(Math.min(0.8f, fontSettings.getOpacityPercent() / 100F));
        config.setSearchBarStyle(appPrefs.getSearchBarStyle());
        return config;
    }

    /**
     * Expects a hex digest of at least six characters. Each three-digit slice, at most 0xFFF, is
     * reduced modulo 128 and shifted up by 90, so every component lies in 90..217; for example
     * "abc" is 2748, 2748 % 128 = 60, and the component is 150.
     */
    public static int hashColor(String url) {
        String hexDigest = CertificateFormatter.hexDigest(url);
        String redHex = hexDigest.substring(0, 3);
        String greenHex =
                hexDigest.substring(hexDigest.length() / 2 - 3, hexDigest.length() / 2);
        String blueHex = hexDigest.substring(hexDigest.length() - 3);

        // 由摘要的首、中、尾三段各取一个颜色分量
        int r = Integer.parseInt(redHex, 16) % 128 + 90;
        int g = Integer.parseInt(greenHex, 16) % 128 + 90;
        int b = Integer.parseInt(blueHex, 16) % 128 + 90;

        // Packs red into bits 16 to 23, green into bits 8 to 15 and blue into bits 0 to 7, with no
        // alpha.
        return (r << 16) | (g << 8) | b;
    }

}
