/*
 * Fetches search suggestions for a keyword from Sogou and turns up to max non-empty entries into
 * search suggestions, returning null when there are none or anything fails.
 */
package suggestion;

import java.util.ArrayList;
import java.util.List;

import app.suggest.SearchSuggestion;
import app.suggest.SuggestionUtils;
import app.util.UrlCodec;
import logging.Logger;

import org.json.JSONArray;

/**
 * 搜狗搜索提示数据源
 */
public class SogouSuggestionProvider implements SuggestionProvider {
    @Override
    public List suggest(String keyword, int max) {
        if (max <= 0 || keyword == null || keyword.isEmpty()) {
            return null;
        }

        // The reply is JSONP: window.sogou.sug(["query",["s1","s2"],...],-1); in GBK.
        String response = SuggestionUtils.fetchText("https://www.sogou.com/suggnew/ajajjson?type=web&key=" + UrlCodec.encode(keyword), "GBK");
        int start;
        int end;
        // start is the '(' before the outer array and end the last ']', so the substring from
        // start + 1 to end is exactly the bracketed array.
        if (response == null || (start = response.indexOf("([")) < 0 || (end = response.lastIndexOf(']')) <= start) {
            return null;
        }
        try {
            // Element 1 of the array holds the suggestion strings; element 0 is the echoed query.
            JSONArray array = new JSONArray(response.substring(start + 1, end + 1)).optJSONArray(1);
            if (array == null) {
                return null;
            }
            List result = new ArrayList<>();
            for (int i = 0; i < array.length() && result.size() < max; i++) {
                String item = array.optString(i);
                if (!item.isEmpty()) {
                    result.add(SearchSuggestion.createSearch(item));
                }
            }
            return result.isEmpty() ? null : result;
        } catch (Exception e) {
            Logger.warn(e);
        }
        return null;
    }
}
