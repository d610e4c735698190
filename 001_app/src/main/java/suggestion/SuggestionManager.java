/*
 * Holds the currently selected suggestion provider and routes queries to it, gated by bit 0x10 of
 * a strategy value, and builds providers from integer ids 1 to 4 through createProvider. search
 * always passes 0x10, so it fails only when no provider is set.
 */
package suggestion;

import java.util.List;

import app.suggest.SearchSuggestion;
import app.suggest.SuggestionSource;

/**
 * 搜索提示管理者
 */
public class SuggestionManager implements SuggestionSource {
    public SuggestionProvider provider = null;

    // The controller asks only when its remote bit (0x10) is set
    @Override
    public List<SearchSuggestion> search(String query, int limit) {
        return suggest(query, limit, 0x10);
    }

    public List suggest(String keyword, int max, int strategy) {
        // Reading the field once means a concurrent setProvider cannot swap it between the null
        // check and the call.
        SuggestionProvider provider = this.provider;
        // 0x10 位表示需要搜索提示
        if (provider == null || (strategy & 0x10) == 0) {
            return null;
        }
        return provider.suggest(keyword, max);
    }

    /**
     * Builds a fresh provider from the id for this call alone, leaving the stored provider
     * untouched.
     */
    public List querySuggestions(String keyword, int max, int strategy, int provider) {
        SuggestionProvider sp = createProvider(provider);
        if (sp == null || (strategy & 0x10) == 0) {
            return null;
        }
        return sp.suggest(keyword, max);
    }

    public final SuggestionProvider createProvider(int provider) {
        switch (provider) {
            case 1:
                return new GoogleSuggestionProvider();
            case 2:
                return new BaiduSuggestionProvider();
            case 3:
                return new SogouSuggestionProvider();
            case 4:
                return new So360SuggestionProvider();
        }
        return null;
    }

    /**
     * An unknown id stores null, after which suggest returns null.
     */
    public void setProviderType(int type) {
        SuggestionProvider p = createProvider(type);

        setProvider(p);
    }

    public void setProvider(SuggestionProvider provider) {
        this.provider = provider;
    }
}
