package llm;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;
import java.util.Objects;

/** The provider presets offered when adding a config, and text helpers for the editor. */
public final class ProviderHelper {
    private ProviderHelper() {
    }

    // key, name, base URL, website, models
    private static final String[][] PRESETS = {
            {"openai", "OpenAI", "https://api.openai.com/v1", "https://platform.openai.com", "gpt-4o-mini"},
            {"deepseek", "DeepSeek", "https://api.deepseek.com", "https://platform.deepseek.com", "deepseek-chat"},
    };

    public static String[] keys() {
        String[] keys = new String[PRESETS.length];
        for (int i = 0; i < PRESETS.length; i++) keys[i] = PRESETS[i][0];
        return keys;
    }

    /** A new config filled from the preset with this key (it has no id), or null. */
    public static ProviderConfig findPreset(String key) {
        for (String[] p : PRESETS) {
            if (p[0].equals(key)) {
                ProviderConfig config = new ProviderConfig();
                config.setName(p[1]);
                config.setBaseUrl(p[2]);
                config.setApiKey("");
                config.setModels(Arrays.asList(p[4].split(",")));
                return config;
            }
        }
        return null;
    }

    /** The website of the preset whose base URL has the same host, or null. */
    public static String siteUrl(String baseUrl) {
        String host = Uri.parse(baseUrl == null ? "" : baseUrl.trim()).getHost();
        if (host == null) return null;
        for (String[] p : PRESETS) {
            if (Objects.equals(Uri.parse(p[2]).getHost(), host)) return p[3];
        }
        return null;
    }

    /** The text shown for a test result: the error text, or else the answer. */
    public static String describe(Context context, ChatResult result) {
        return result.error != null ? result.error : result.content;
    }
}
