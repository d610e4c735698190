/*
 * Fetches Baidu search suggestions for a keyword from a JSONP endpoint, strips the callback
 * wrapper, parses the "s" array and wraps each entry as a search suggestion after decoding a few
 * HTML entities. A failed fetch, malformed reply, empty array or parse error yields null rather
 * than an empty list.
 */
package suggestion;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;
import app.suggest.SearchSuggestion;
import app.suggest.SuggestionUtils;
import app.util.UrlCodec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 百度搜索提示数据源
 */
public class BaiduSuggestionProvider implements SuggestionProvider {
    @Override
    public List suggest(String keyword, int max) {
        if (max <= 0 || keyword == null || keyword.length() == 0) {
            return null;
        }

        String response = SuggestionUtils.fetchText("https://suggestion.baidu.com/su?wd=" + UrlCodec.encode(keyword) + "&cb=suggestion", "GB2312");
        int respLen;
        // Replies must begin with the callback name sent in the cb parameter, and a reply shorter
        // than 15 characters cannot hold a wrapped object.
        if (response == null || (respLen = response.length()) < 15 || !response.startsWith("suggestion({")) {
            return null;
        }

        // 去掉 JSONP 回调包装
        int end = response.lastIndexOf(')');
        if (end <= 0) {
            end = respLen;
        }
        // Index 11 skips the eleven characters of "suggestion(", so for suggestion({"s":["a"]});
        // the slice is {"s":["a"]}.
        String data = response.substring(11, end);
        try {
            JSONObject json = new JSONObject(data);
            JSONArray array = json.optJSONArray("s");
            if (array == null || array.length() == 0) {
                return null;
            }

            List result = new ArrayList<>();
            // Only the first max entries are read and blank ones are dropped, so the list can be
            // shorter than max.
            int length = Math.min(array.length(), max);
            for (int index = 0; index < length; ++index) {
                String item = array.optString(index);
                item = unescapeHtml(item);
                if (item != null && !item.isEmpty()) {
                    result.add(SearchSuggestion.createSearch(item));
                }
            }
            if (result.size() > 0) {
                return result;
            }
        } catch (Exception e) {
            Logger.warn(e);
        }

        return null;
    }

    public final String unescapeHtml(String value) {
        // Null and empty input both map to null, which the caller's check discards.
        if (value == null || value.isEmpty()) {
            return null;
        }
        return value.replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&#39;", "'");
    }
}
