package mark.via.browser;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.suggest.SearchSuggestController;
import app.suggest.SearchSuggestion;
import app.url.UrlHelper;
import app.util.SearchEngines;
import io.reactivex.rxjava3.disposables.Disposable;
import mainthread.UiSchedulers;
import search.SearchEngine;
import suggestion.SuggestionManager;

/**
 * The address field above the page: typed text becomes a URL (UrlHelper) or a search on the
 * engine, and the suggestions for the text are listed under the field while typing.
 */
public class AddressBar {
    public final BrowserFragment fragment;
    public final SuggestionManager remote = new SuggestionManager();
    public final SearchSuggestController suggestController =
            new SearchSuggestController(null, remote, null, 0x10);
    public EditText input;
    public LinearLayout suggestions;
    /**
     * Holds the one suggestion request in flight. It is replaced on each edit and disposed by
     * cancel, so results for an older text cannot add rows.
     */
    private Disposable pending;

    public AddressBar(BrowserFragment fragment) {
        this.fragment = fragment;
        remote.setProviderType(1);
    }

    /**
     * The field and its suggestion rows on top, the page below.
     */
    public View wrap(Context context, View page) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        // Any editor action submits, not only Go; returning true consumes it.
        input.setOnEditorActionListener((v, actionId, event) -> {
            submit(v.getText().toString());
            return true;
        });
        input.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                // Only while focused, so the setText in showUrl after a page load does not start a
                // suggestion request.
                if (input.hasFocus()) {
                    suggest(s.toString());
                }
            }
        });
        suggestions = new LinearLayout(context);
        suggestions.setOrientation(LinearLayout.VERTICAL);
        column.addView(input, new LinearLayout.LayoutParams(-1, -2));
        column.addView(suggestions, new LinearLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the page fill all the space left below the field and the
        // rows.
        column.addView(page, new LinearLayout.LayoutParams(-1, 0, 1f));
        return column;
    }

    /**
     * A URL opens as typed (normalized); other text is searched on the engine.
     */
    public String toUrl(String text) {
        // The engine is looked up on each call, so a changed default engine applies from the next
        // submit on.
        return UrlHelper.instance.normalizeUrl(text.trim(), engine().getUrl());
    }

    /**
     * The chosen engine: SearchEngines' default, which the remote app config picks.
     */
    public SearchEngine engine() {
        return SearchEngines.createEngine(SearchEngines.getDefaultEngineId(), null);
    }

    public void submit(String text) {
        // Blank or whitespace-only text does nothing: no page loads and the rows stay.
        if (text.trim().isEmpty()) return;
        cancel();
        suggestions.removeAllViews();
        fragment.loadTyped(toUrl(text));
    }

    /**
     * The home page's search box sends its words as via://search?q=...; they go where typed
     * words go.
     */
    public boolean handleSearchUrl(String url) {
        if (url == null || !url.startsWith("via://search")) return false;
        String query = UrlHelper.instance.getQueryParam(url, "q=", true);
        if (query != null) submit(query);
        return true;
    }

    public void suggest(String text) {
        // Cancels before clearing, so a result that is still pending cannot add rows after the
        // clear.
        cancel();
        suggestions.removeAllViews();
        // The result is observed on the main thread because addRows creates views; an error is
        // only logged and leaves the list empty.
        pending = suggestController.suggest(text)
                .observeOn(UiSchedulers.mainThread())
                .subscribe(this::addRows, e -> logging.Logger.error(e));
    }

    private void addRows(List<SearchSuggestion> rows) {
        for (SearchSuggestion row : rows) {
            TextView view = new TextView(suggestions.getContext());
            view.setText(row.getDisplayText());
            view.setPadding(24, 16, 24, 16);
            // A tapped row submits its display text, which goes through toUrl the same way typed
            // text does.
            view.setOnClickListener(v -> submit(row.getDisplayText()));
            suggestions.addView(view);
        }
    }

    public void showUrl(String url) {
        // Skipped while the user is typing, so a finished page load does not overwrite the typed
        // text; input is still null before wrap.
        if (input != null && !input.hasFocus()) {
            input.setText(url);
        }
    }

    /**
     * Can be called more than once; BrowserFragment.onDestroyView calls it to drop a pending
     * request.
     */
    public void cancel() {
        if (pending != null) {
            pending.dispose();
            pending = null;
        }
    }
}
