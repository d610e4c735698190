/*
 * Fetches suggestions from the 360 search JSON endpoint, reading the word field of each object in
 * the result array, up to max entries.
 */
package suggestion;

import java.util.ArrayList;
import java.util.List;

import app.suggest.SearchSuggestion;
import app.suggest.SuggestionUtils;
import app.util.UrlCodec;

import org.json.JSONArray;
import org.json.JSONObject;

public class So360SuggestionProvider implements SuggestionProvider {
    @Override
    public List suggest(String q, int max) {
        if (max <= 0 || q == null || q.isEmpty()) {
            return null;
        }

        String query = UrlCodec.encode(q);

        String response = SuggestionUtils.fetchText("https://sug.so.360.cn/suggest?encodein=utf-8&encodeout=utf-8&format=json&word=" + query, "UTF-8");
        if (response == null || response.length() < 10) {
            return null;
        }

        List result = new ArrayList();

        try {
            JSONObject json = new JSONObject(response);
            JSONArray SUGGESTION_ARRAY = json.optJSONArray("result");
            // A missing or empty result array returns the empty list itself, so this path gives an
            // empty list while the other failures give null.
            if (SUGGESTION_ARRAY == null || SUGGESTION_ARRAY.length() < 1)
                return result;

            final int suggestionSize = Math.min(max, SUGGESTION_ARRAY.length());

            for (int i = 0; i < suggestionSize; i++) {
                JSONObject suggestionObject = SUGGESTION_ARRAY.optJSONObject(i);
                if (suggestionObject != null) {
                    // optString yields an empty string for a missing word, which the check below
                    // drops.
                    String item = suggestionObject.optString("word");
                    if (!item.isEmpty()) {
                        result.add(SearchSuggestion.createSearch(item));
                    }
                }
            }

        } catch (Exception e) {
            // Parse errors are printed and fall through, returning null unless items were already
            // collected.
            e.printStackTrace();
        }
        return result.size() > 0 ? result : null;
    }
}
