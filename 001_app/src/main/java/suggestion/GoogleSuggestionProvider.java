/*
 * Queries Google's toolbar-format completion service in the device locale's language and pulls
 * suggestions out of the XML reply by plain string scanning rather than an XML parser. Each data
 * attribute value is entity-decoded through Html and wrapped as a search suggestion, and null
 * comes back when nothing is found.
 */
package suggestion;

import android.os.Build;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;

import app.suggest.SearchSuggestion;
import app.suggest.SuggestionUtils;
import app.util.LocaleUtils;
import app.util.UrlCodec;

/**
 * Google搜索提示数据源
 */
public class GoogleSuggestionProvider implements SuggestionProvider {
    @Override
    public List suggest(String q, int max) {
        if (max <= 0 || q == null || q.isEmpty()) {
            return null;
        }

        String language = toGoogleLanguage(LocaleUtils.getLocaleTag());
        String query = UrlCodec.encode(q);
        String url = "https://clients1.google.com/complete/search?hl=" + language + "&output=toolbar&q=" + query;

        String response = SuggestionUtils.fetchText(url, "UTF-8");
        int length;
        if (response == null || (length = response.length()) < 20) {
            return null;
        }

        List result = new ArrayList<>();
        int index = 0;
        int count = 0;
        String tagStart = "<suggestion data=\"";
        String tagEnd = "\"/>";
        // Each pass finds the next <suggestion data=" tag, moves index past it and takes the text
        // up to the following "/>; the loop ends when no tag or closing remains or max items have
        // been collected.
        do {
            index = response.indexOf(tagStart, index);
            if (index < 0) {
                break;
            }
            index += tagStart.length();
            int end = response.indexOf(tagEnd, index);
            if (end < 0) {
                break;
            }
            // An empty attribute, where end equals index, is skipped and does not count toward
            // max.
            if (end > index) {
                String item = response.substring(index, end);
                // Html.fromHtml decodes entities such as &amp; in the attribute value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    item = Html.fromHtml(item, Html.FROM_HTML_MODE_LEGACY).toString();
                } else {
                    item = Html.fromHtml(item).toString();
                }
                result.add(SearchSuggestion.createSearch(item));
                ++count;
            }
        } while (index >= 0 && index < length && count < max);

        return result.size() > 0 ? result : null;
    }

    public final String toGoogleLanguage(String locale) {
        String language = LocaleUtils.getLanguage(locale);
        // Only Chinese is refined: a tag ending in TW or HK, such as zh-TW, becomes zh-hant, and
        // any other Chinese locale stays zh.
        if ("zh".equals(language)) {
            if (locale.endsWith("TW") || locale.endsWith("HK")) {
                language = "zh-hant";
            } else {
                language = "zh";
            }
        }
        return language;
    }
}
