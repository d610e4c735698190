/*
 * Collects the translator panel's UI strings as a JSON object and packs it into a base64 data URI.
 * The strings are localized to the app's language preference when one is set.
 * buildTranslatorI18nJson wraps that URI under the key translatorI18n, so it travels as one JSON
 * value.
 */
package mark.via.browser;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Base64;

import repository.AppRepository;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import app.resources.ResourceIds;

import app.util.LocaleUtils;

public abstract class TranslatorI18n {
    public static String buildTranslatorI18nUri(Context context) {
        String language = AppRepository.prefs().getLanguage();
        // With no language preference, strings come from the given context's own locale.
        Context localizedContext = context;

        if (!TextUtils.isEmpty(language)) {
            // A copy of the current configuration is changed and turned into a new context, so the
            // passed context's resources stay as they are.
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            LocaleUtils.applyLanguage(context, configuration, language);
            localizedContext = context.createConfigurationContext(configuration);
        }

        Map<String, String> values = new LinkedHashMap<>();
        values.put("panelTitle", localizedContext.getString(ResourceIds.PANEL_TITLE));
        values.put("targetLanguage", localizedContext.getString(ResourceIds.TARGET_LANGUAGE));
        values.put("provider", localizedContext.getString(ResourceIds.PROVIDER));
        values.put("autoTranslateSite", localizedContext.getString(ResourceIds.AUTO_TRANSLATE_SITE));
        values.put("translate", localizedContext.getString(ResourceIds.TRANSLATE));
        // cancel comes from the platform's android.R.string.cancel, yet it is still resolved
        // through the localized context.
        values.put("cancel", localizedContext.getString(android.R.string.cancel));
        values.put("restoreOriginal", localizedContext.getString(ResourceIds.RESTORE_ORIGINAL));
        values.put("translationStartFailed", localizedContext.getString(ResourceIds.TRANSLATION_START_FAILED));
        values.put("translationFailed", localizedContext.getString(ResourceIds.TRANSLATION_FAILED));
        values.put("translationPaused", localizedContext.getString(ResourceIds.TRANSLATION_PAUSED));
        values.put("openTranslationSettings", localizedContext.getString(ResourceIds.OPEN_TRANSLATION_SETTINGS));
        values.put("settingsDragHint", localizedContext.getString(ResourceIds.SETTINGS_DRAG_HINT));
        values.put("providerTestIdle", localizedContext.getString(ResourceIds.PROVIDER_TEST_IDLE));
        values.put("providerTestTesting", localizedContext.getString(ResourceIds.PROVIDER_TEST_TESTING));
        values.put("providerTestSuccess", localizedContext.getString(ResourceIds.PROVIDER_TEST_SUCCESS));
        values.put("providerTestError", localizedContext.getString(ResourceIds.PROVIDER_TEST_ERROR));
        String json = new JSONObject(values).toString();
        // NO_WRAP keeps the base64 on one line, and '+' is percent-encoded as %2B so URL decoding
        // can't read it as a space; '/' and '=' are left as they are.
        return "data:application/json;charset=utf-8;base64,"
                + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                .replace("+", "%2B");
    }

    public static String buildTranslatorI18nJson(Context context) {
        return new JSONObject(Collections.singletonMap(
                "translatorI18n", buildTranslatorI18nUri(context))).toString();
    }
}
