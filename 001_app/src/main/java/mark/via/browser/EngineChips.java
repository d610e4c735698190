package mark.via.browser;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valmeno.support.utils.ColorUtils2;

import app.settings2.MenuItem;
import app.url.UrlParser;
import app.util.SearchEngines;
import mark.via.common.widget.ChipStripView;

/**
 * The engine chips under the address bar: shown on a search result page with the engine that made
 * it selected; another chip runs the page's query on its engine.
 */
public class EngineChips implements ChipStripView.SelectionListener {
    public final BrowserFragment fragment;
    public final ChipStripView view;

    public EngineChips(BrowserFragment fragment, ViewGroup column) {
        this.fragment = fragment;
        view = new ChipStripView(column.getContext());
        view.setVisibility(View.GONE);
        view.setCallback(this);
        column.addView(view, 1, new LinearLayout.LayoutParams(-1, ColorUtils2.dpToPx(column.getContext(), 40)));
    }

    /**
     * A finished page: the strip shows while one of the engines made its URL. selectUrl leaves
     * the selection alone on pages where user scripts run, so it doesn't decide the showing.
     */
    public void onPage(String url) {
        if (view.items.isEmpty()) {
            view.setItems(SearchEngines.getAllEngines(view.getContext()), url);
        } else {
            view.selectUrl(url);
        }
        view.setVisibility(view.findItemForUrl(url) != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onItemSelected(MenuItem item) {
        var match = view.findItemForUrl(fragment.webView.getUrl());
        if (match == null) {
            return false;
        }
        String template = SearchEngines.createEngine(item.getId(), item.getUrl()).getUrl();
        fragment.loadUrl(UrlParser.INSTANCE.fillTemplate(template, (String) match.second));
        return true;
    }

    @Override
    public void onAddClicked() {
    }
}
