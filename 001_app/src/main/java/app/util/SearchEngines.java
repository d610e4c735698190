/*
 * Builds the built-in search engine menu in an order set by the device locale, turns engine IDs
 * into SearchEngine instances, and looks up engine names and the default ID. Built-in engines use
 * negative IDs from -1 to -12, and getEngineList and createEngine share these values. Positive IDs
 * refer to menu items stored in AppRepository with type 2. getDefaultEngineId maps a short
 * settings key to one of the negative IDs. createEngine falls back to that default when an ID is
 * unknown and no URL prefix is given.
 */
package app.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.features.SettingsProvider;

import app.resources.ResourceIds;

import app.settings2.MenuItem;

import repository.AppRepository;

import search.BaiduSearch;
import search.BingSearch;
import search.CustomSearch;
import search.DuckDuckGoSearch;
import search.GoogleSearch;
import search.HaosouSearch;
import search.MetasoSearch;
import search.SearchEngine;
import search.ShenmaSearch;
import search.SogouSearch;
import search.StartpageSearch;
import search.ToutiaoSearch;
import search.YahooSearch;
import search.YandexSearch;

/**
 * 搜索引擎注册表与工厂。
 * 统一提供引擎列表、ID 映射、创建实例。
 */
public abstract class SearchEngines {

    // ---- 引擎列表 ----

    /** 根据地区生成内置引擎列表 */
    public static List getEngineList(Context context) {
        List list = new ArrayList();
        Locale locale = Locale.getDefault();
        // Upper-casing with Locale.ROOT keeps the "CN" and "RU" comparisons independent of the
        // current locale's casing rules.
        String country = locale.getCountry().toUpperCase(Locale.ROOT);
        String language = locale.getLanguage().toUpperCase(Locale.ROOT);

        // Example orders: with country CN, the list is Baidu, Google, Bing, Metaso (unless
        // hidden), Sogou, Toutiao, Shenma, Haosou, DuckDuckGo. With language RU outside China, it
        // is Google, Yandex, Baidu, Bing, Yahoo, Startpage, DuckDuckGo.
        boolean isChina = "CN".equals(country);
        if (isChina) {
            list.add(MenuItem.create(-2, context.getString(ResourceIds.search_engine_baidu)));
        }
        list.add(MenuItem.create(-1, context.getString(ResourceIds.search_engine_google)));
        // Yandex depends on the language, not the country, so a Russian-language device in China
        // also gets it, right after Google.
        if ("RU".equals(language)) {
            list.add(MenuItem.create(-7, context.getString(ResourceIds.search_engine_yandex)));
        }
        if (!isChina) {
            list.add(MenuItem.create(-2, context.getString(ResourceIds.search_engine_baidu)));
        }
        list.add(MenuItem.create(-3, context.getString(ResourceIds.search_engine_bing)));

        // The China-only engines come after Bing. Metaso can also be switched off by a feature
        // flag.
        if (isChina) {
            if (!FeatureFlags.hidesMetasoSearch()) {
                list.add(MenuItem.create(-12, context.getString(ResourceIds.search_engine_metaso)));
            }
            list.add(MenuItem.create(-6, context.getString(ResourceIds.search_engine_sogou)));
            list.add(MenuItem.create(-11, context.getString(ResourceIds.search_engine_toutiao)));
            list.add(MenuItem.create(-4, context.getString(ResourceIds.search_engine_shenma)));
            list.add(MenuItem.create(-5, context.getString(ResourceIds.search_engine_haosou)));
        }
        if (!isChina) {
            list.add(MenuItem.create(-8, context.getString(ResourceIds.search_engine_yahoo)));
            list.add(MenuItem.create(-9, context.getString(ResourceIds.search_engine_startpage)));
        }
        list.add(MenuItem.create(-10, context.getString(ResourceIds.search_engine_duckduckgo)));
        return list;
    }

    // ---- 引擎实例创建 ----

    /** 根据引擎 ID 创建搜索引擎实例，无匹配则返回自定义引擎 */
    public static SearchEngine createEngine(int engineId, String urlPrefix) {
        switch (engineId) {
            case -1:
                return new GoogleSearch();
            case -2:
                return new BaiduSearch();
            case -3:
                return new BingSearch();
            case -10:
                return new DuckDuckGoSearch();
            case -8:
                return new YahooSearch();
            case -7:
                return new YandexSearch();
            case -6:
                return new SogouSearch();
            case -5:
                return new HaosouSearch();
            case -4:
                return new ShenmaSearch();
            case -9:
                return new StartpageSearch();
            case -11:
                return new ToutiaoSearch();
            case -12:
                return new MetasoSearch();
            default:
                if (urlPrefix != null && !urlPrefix.isEmpty()) {
                    return new CustomSearch(urlPrefix);
                }
                // Every ID that getDefaultEngineId can return (-1, -2, -3, -4, -5, -6, -8, -11,
                // -12) has a case above. The recursive call therefore ends after one level, and
                // its URL prefix argument is never reached.
                return createEngine(getDefaultEngineId(), "https://www.google.com/search?q=");
        }
    }

    // ---- 引擎查询 ----

    /** 获取引擎 ID 对应的文本，不存在返回空字符串 */
    public static String getEngineKeyword(Context context, int engineId) {
        // ID 0 maps to neither a built-in nor a stored engine, so it returns the empty string
        // directly.
        if (engineId == 0) return "";
        if (engineId < 0) {
            // 内置引擎：从列表中查找
            List builtIn = getEngineList(context);
            for (int i = 0; i < builtIn.size(); i++) {
                Object obj = builtIn.get(i);
                if (((MenuItem) obj).getId() == engineId) return ((MenuItem) obj).getTitle();
            }
            return "";
        }
        // 自定义引擎：从仓库查询
        MenuItem item = AppRepository.getInstance().menuItemDao().getById(engineId);
        // A stored row that exists but has a type other than 2 is treated as no engine.
        return (item != null && item.getType() == 2) ? item.getTitle() : "";
    }

    /** 合并内置引擎和自定义引擎列表 */
    public static List getAllEngines(Context context) {
        List list = getEngineList(context);
        List customList = AppRepository.getInstance().menuItemDao().listByType(2);
        // Custom engines are appended after the built-in ones. getEngineList returns a new list on
        // every call, so this addAll changes no shared state.
        list.addAll(customList);
        return list;
    }

    /** 将部分内置引擎 ID 映射为序号，其余返回 currentPosition */
    public static int toSpinnerPosition(int defaultEngineId, int currentPosition) {
        // Example: -3 maps to position 3, while -4, -10 or a custom ID keeps the caller's
        // currentPosition.
        switch (defaultEngineId) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 3;
            case -5:
                return 4;
            default:
                return currentPosition;
        }
    }

    /** 引擎 ID 为正数或 <= -999 时返回 true */
    public static boolean isValidEngineId(int engineId) {
        // Every ID from -998 to 0 is rejected, including all the built-in IDs -1 to -12.
        return engineId > 0 || engineId <= -999;
    }

    // ---- 默认引擎 ----

    /** 获取当前默认搜索引擎 ID */
    public static int getDefaultEngineId() {
        // The global settings key is used only when the global-version flag is set and the device
        // is not detected as a China device. Otherwise the regular key is read.
        boolean isGlobal = FeatureFlags.isGlobalVersion() && !DeviceHelper.isChinaDevice();
        String engineKey;
        if (isGlobal) {
            engineKey = SettingsProvider.getSettings().getGlobalSearchEngineKey();
        } else {
            engineKey = SettingsProvider.getSettings().getSearchEngineKey();
        }
        // Example: key "sg" gives -6. A null, empty or unrecognised key falls through to the
        // locale default: -1 (Google) for global, -2 (Baidu) otherwise.
        if (engineKey != null && !engineKey.isEmpty()) {
            switch (engineKey) {
                case "bd": return -2;
                case "bn": return -3;
                case "sm": return -4;
                case "mt": return -12;
                case "tt": return -11;
                case "sg": return -6;
                case "hs": return -5;
                case "yh": return -8;
                case "gg": return -1;
                default: break;
            }
        }
        return isGlobal ? -1 : -2;
    }
}
