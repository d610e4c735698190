package mark.via.browser;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import adblock.PageFilter;

import app.homepage.HomepageBuilder;
import app.resources.ResourceIds;
import app.userscript.PageScriptRunner;
import app.webview.client.FileChooserHandler;
import app.webview.client.SslErrorPrompt;
import app.webview.client.UserScriptHandler;

import browser.tab.BundleTab;

import com.valmeno.support.utils.FragmentUtils;

import dialog.DialogBuilder;

import java.util.Arrays;

import io.reactivex.rxjava3.core.Single;
import logging.Logger;
import mainthread.UiSchedulers;
import mark.via.R;
import mark.via.download.DownloadListFragment;

import network.NetworkMonitor;

import repository.AppRepository;
import rx.LifecycleScopes;

import unnamed.BrowserWebView;
import unnamed.IntentHandler;
import unnamed.NightModeAware;
import unnamed.ScriptCallback;
import unnamed.SystemBars;
import unnamed.TabManager;

/**
 * The browser's main screen: the page of the current tab in a WebView. In a Custom Tab
 * (CUSTOM_TAB) it shows the one page of KEY_URL and leaves the tab session alone.
 */
public class BrowserFragment extends Fragment implements IntentHandler, NightModeAware, TabManager.Listener {
    public static final String KEY_URL = "KEY_URL";
    public static final String CUSTOM_TAB = "CUSTOM_TAB";
    public static final String BLANK_URL = "about:blank";
    /**
     * The action of the download notifications' intent: open the downloads screen.
     */
    public static final String ACTION_DOWNLOADER = "mark.via.DOWNLOADER";

    public BrowserWebView webView;
    /**
     * Routes the page's messages to the controllers that register for them.
     */
    public PageBridge pageBridge;
    public DownloadController downloadController;
    public TabManager tabManager;
    /**
     * Passwords: the password bar, and saving and filling logins on the page.
     */
    final PassController passController = new PassController(this, () -> webView);
    public boolean customTab;
    public ClosedTabsController closedTabs;
    // Job: typed text to a page, suggestions while typing (search)
    public AddressBar addressBar;
    // User scripts: run matching scripts on pages, offer .user.js links for install.
    public UserScriptHandler userScripts;
    // Home page: a new tab (no URL yet) shows the page HomepageBuilder writes from the bookmarks.
    public String homepageUrl;
    // Engine chips: on a search result page, re-run its query on another engine.
    public EngineChips engineChips;
    /**
     * Page tools: read aloud, reader mode, videos and picture-in-picture.
     */
    PageTools pageTools;
    // Job: page tools 2 (the page's root view, page scripts, SSL errors, file upload, image actions,
    // free text selection, the element marker)
    public BrowserBackgroundView rootView;
    public KeyboardInsetsHelper keyboardInsets;
    public SslErrorPrompt sslPrompt;
    public FileChooserHandler fileChooser;
    public PageImageActions imageActions;
    public FreeSelectController freeSelect;
    public WebMarkerController marker;
    // Job: the built-in translator (its panel on pages, the translate link in a tab)
    PageTranslator translator;
    // Ad-block: the saved rules block the page's requests and hide its elements.
    public PageFilter adBlock;
    private float touchX, touchY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var context = inflater.getContext();
        var root = rootView = new BrowserBackgroundView(context);
        webView = new BrowserWebView(context);
        webView.setId(R.id.browser_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        pageBridge = new PageBridge(webView);
        // Passwords: the login-form watcher's messages go to the password controller.
        pageBridge.register(109, passController::handleMessage);
        pageBridge.register(110, passController::handleMessage);
        userScripts = new UserScriptHandler(new PageScriptRunner(this, pageBridge));
        // Downloads: the WebView's downloads and the page's download links.
        downloadController = new DownloadController(this, webView);
        pageBridge.register(104, downloadController::onDownloadMessage);
        translator = new PageTranslator(this, pageBridge);
        adBlock = new PageFilter(AppRepository.getInstance().filterStore(), AppRepository.prefs());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                passController.reset();
                userScripts.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                view.evaluateJavascript(AutoFillScripts.buildFormWatcherScript(context, pageBridge.getSecret()), null);
                adBlock.hide(view, url);
                pageTools.onPageShown();
                userScripts.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                var tab = customTab ? null : tabManager.getCurrent();
                if (tab instanceof BundleTab && url != null && !BLANK_URL.equals(url) && !url.equals(homepageUrl)) {
                    ((BundleTab) tab).update(url, view.getTitle());
                }
                addressBar.showUrl(url);
                engineChips.onPage(url);
                // Page tools: the scripts the settings give pages
                view.evaluateJavascript(String.join("\n", ScriptBuilders.buildPageScripts(context, AppRepository.prefs(), pageBridge.getSecret())), null);
                translator.onPageFinished(view, pageBridge.getSecret());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return adBlock.intercept(request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Home page: its search box sends the words as via://search?q=
                return addressBar.handleSearchUrl(url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                sslPrompt.onReceivedSslError(webView, handler, error);
            }
        });
        addressBar = new AddressBar(this);
        // Settings: a plain bar with the menu button between the address field and the page.
        var column = (ViewGroup) addressBar.wrap(context, BrowserMenu.wrap(this, webView));
        // Engine chips: under the address bar.
        engineChips = new EngineChips(this, column);
        root.contentFrame.addView(column, new FrameLayout.LayoutParams(-1, -1));
        passController.attachPassView((ViewGroup) webView.getParent(), webView);
        pageTools = new PageTools(this, root);
        createPageTools(context);
        // Network changes: the page's navigator.onLine follows the device's connection.
        networkListener = NetworkMonitor.create();
        networkListener.setCallback(() -> root.post(this::onNetworkChanged));
        networkListener.register(context);
        return root;
    }

    public network.NetworkListener networkListener;

    void onNetworkChanged() {
        if (webView != null) {
            var manager = (ConnectivityManager) webView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            webView.setNetworkAvailable(manager.getActiveNetwork() != null);
        }
    }

    // Page tools, started by the user (the browser menu calls these).
    public void readAloud() {
        pageTools.readAloud.startReadAloud(webView);
    }

    /**
     * Reader mode on, or off when it is on.
     */
    public void toggleReadMode() {
        pageTools.readMode.queryModeOfCurrent();
    }

    /**
     * Edits the reader's own style, which the page then gets.
     */
    public void editReadModeStyle() {
        pageTools.readMode.showEditTextDialog();
    }

    public boolean enterPictureInPicture() {
        return pageTools.enterPictureInPicture();
    }

    /**
     * Leaving the app while the page's video plays in the fullscreen player enters
     * picture-in-picture.
     */
    public void onUserLeaveHint() {
        if (pageTools.fullscreen != null && VideoController.of(webView).getPaused() != 2) {
            enterPictureInPicture();
        }
    }

    /**
     * Page tools: the SSL prompt, file upload (camera permission and chooser as activity
     * results), image actions (action 119) and free selection (action 111) from a long press,
     * and the element marker.
     */
    private void createPageTools(android.content.Context context) {
        sslPrompt = new SslErrorPrompt(AppRepository.prefs());
        var results = new ScriptCallback[2];
        var permission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> results[0].onResult(granted));
        var chooser = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> results[1].onResult(result));
        fileChooser = new FileChooserHandler(context, new FileChooserHandler.ChooserListener() {
            @Override
            public void onPrepare(ScriptCallback callback) {
                results[0] = callback;
                permission.launch(Manifest.permission.CAMERA);
            }

            @Override
            public void onLaunch(Intent intent, ScriptCallback callback) {
                results[1] = callback;
                chooser.launch(intent);
            }
        });
        // One chrome client: the fullscreen player (PageTools), progress and file upload.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                pageTools.showFullscreen(rootView, view, callback);
            }

            @Override
            public void onHideCustomView() {
                pageTools.hideFullscreen();
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                rootView.setProgress(progress);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<android.net.Uri[]> callback, FileChooserParams params) {
                return fileChooser.onShowFileChooser(webView, callback, params);
            }
        });
        imageActions = new PageImageActions(this, this, addressBar, () -> webView, pageBridge::getSecret);
        pageBridge.register(119, (data, frame) -> imageActions.downloadIfNeeded(data.optString("url"), data.optString("data")));
        freeSelect = new FreeSelectController(this);
        pageBridge.register(111, (data, frame) -> freeSelect.onSelectionResult(data.optInt("from"), data.optString("token"), data.optBoolean("selected")));
        webView.setOnTouchListener((v, event) -> {
            touchX = event.getRawX();
            touchY = event.getRawY();
            freeSelect.onTouchIntercept(v, event);
            return false;
        });
        webView.setOnLongClickListener(v -> onLongPress());
        marker = (WebMarkerController) WebMarkerController.FACTORY.create(webView);
        marker.attach(this);
        var webViewPackage = WebView.getCurrentWebViewPackage();
        var major = webViewPackage == null ? "0" : webViewPackage.versionName.replaceAll("\\..*", "");
        keyboardInsets = new KeyboardInsetsHelper(rootView, major.matches("\\d+") ? Integer.parseInt(major) : 0, visible -> {
        });
    }

    /**
     * A long press on an image offers the image actions; elsewhere the page gets a context menu
     * event at the point and the text there is selected.
     */
    boolean onLongPress() {
        if (freeSelect.isLongPressing()) {
            return false; // the selection's own press, for the page to select at
        }
        var hit = webView.getHitTestResult();
        var type = hit == null ? WebView.HitTestResult.UNKNOWN_TYPE : hit.getType();
        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            var url = hit.getExtra();
            var titles = Arrays.asList(getString(ResourceIds.image_view), getString(ResourceIds.image_scan_qr),
                    getString(ResourceIds.image_save), getString(ResourceIds.image_copy), getString(ResourceIds.image_search));
            DialogBuilder.create(requireContext()).setItems(titles.toArray(new String[0]), (view, position, id) -> {
                switch (position) {
                    case 0 -> imageActions.viewImage(url);
                    case 1 -> imageActions.scanQrCode(url);
                    case 2 -> imageActions.saveImage(url);
                    case 3 -> imageActions.copyImage(url);
                    default -> imageActions.showSearchMenu(url, (int) touchX, (int) touchY);
                }
            }).show();
            return true;
        }
        if (type != WebView.HitTestResult.UNKNOWN_TYPE) {
            return false;
        }
        int[] at = new int[2];
        webView.getLocationOnScreen(at);
        webView.loadUrl(ScriptBuilders.buildContextMenuScript(requireContext(),
                (touchX - at[0]) / webView.getWidth(), (touchY - at[1]) / webView.getHeight()));
        freeSelect.startSelection(webView, (int) touchX, (int) touchY, pageBridge.getSecret());
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        keyboardInsets.start();
        var args = getArguments();
        customTab = args != null && args.getBoolean(CUSTOM_TAB, false);
        var url = args == null ? null : args.getString(KEY_URL);
        if (customTab) {
            webView.loadUrl(url == null ? BLANK_URL : url);
            return;
        }
        tabManager = AppRepository.getInstance().tabManager();
        tabManager.setListener(this);
        // Closed tabs: the close-tab and closed-tabs entries.
        closedTabs = new ClosedTabsController(this, tabManager);
        closedTabs.attach((ViewGroup) view);
        if (savedInstanceState == null) {
            var intent = requireActivity().getIntent();
            // Downloads: started from a download notification.
            if (intent != null && ACTION_DOWNLOADER.equals(intent.getAction())) {
                handleIntent(intent);
            }
            if (url == null && intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                url = intent.getDataString();
            }
            if (url != null) {
                tabManager.open(url);
                return;
            }
        }
        onTabsChanged();
    }

    /**
     * Loads the current tab, or the home page while no tab is open.
     */
    @Override
    public void onTabsChanged() {
        if (webView == null) {
            return;
        }
        var tab = tabManager.getCurrent();
        if (tab == null || tab.getUrl() == null) {
            loadHomepage();
            return;
        }
        var url = tab.getUrl();
        if (!url.equals(webView.getUrl())) {
            webView.loadUrl(url);
        }
    }

    /**
     * Loads the home page that General's home page row chooses: about:blank or an address as it
     * is; for about:home and about:bookmarks, writes the built-in page (when its files are stale)
     * in the background, then loads it unless a page was opened meanwhile.
     */
    public void loadHomepage() {
        var choice = AppRepository.prefs().getHomepageUrl();
        if (!"about:home".equals(choice) && !"about:bookmarks".equals(choice)) {
            webView.loadUrl(choice);
            return;
        }
        Single<String> page = HomepageBuilder.createHomepage(requireContext());
        page.observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(url -> {
                    homepageUrl = url;
                    var tab = tabManager.getCurrent();
                    if (tab == null || tab.getUrl() == null) {
                        webView.loadUrl(url);
                    }
                }, Logger::error);
    }

    public void loadUrl(String url) {
        if (customTab) {
            webView.loadUrl(url);
        } else {
            tabManager.open(url);
        }
    }

    /**
     * An address typed or searched loads in the current tab (a new one while none is open).
     */
    public void loadTyped(String url) {
        var tab = customTab ? null : tabManager.getCurrent();
        if (tab instanceof BundleTab) {
            ((BundleTab) tab).update(url, null);
            webView.loadUrl(url);
        } else {
            loadUrl(url);
        }
    }

    /**
     * A VIEW intent opens its URL in a new tab; the downloads intent opens the downloads screen.
     */
    @Override
    public boolean handleIntent(Intent intent) {
        if (ACTION_DOWNLOADER.equals(intent.getAction())) {
            FragmentUtils.open(this, DownloadListFragment.class, DownloadListFragment.createArguments(true));
            return true;
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getDataString() != null) {
            loadUrl(intent.getDataString());
            return true;
        }
        return false;
    }

    /**
     * Back goes back in the page's history while it has one.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                webView.goBack();
            }
            return true;
        }
        return false;
    }

    /**
     * Regaining focus after a dialog or another window puts the system bars back in this
     * screen's colours.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && isAdded()) {
            SystemBars.setup(requireActivity());
        }
    }

    @Override
    public void onNightModeChanged(boolean night) {
        if (webView != null) {
            webView.setBackgroundColor(night ? Color.BLACK : Color.WHITE);
        }
        SystemBars.setup(requireActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings: the shade setting dims the page, also when the page shows again
        // after a settings screen over it closes.
        BrowserMenu.applyShade(webView, AppRepository.prefs().getShadeAlpha());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            BrowserMenu.applyShade(webView, AppRepository.prefs().getShadeAlpha());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!customTab) {
            tabManager.save();
        }
    }

    @Override
    public void onDestroyView() {
        if (tabManager != null) {
            tabManager.setListener(null);
        }
        pageTools.destroy();
        networkListener.unregister(webView.getContext());
        addressBar.cancel();
        keyboardInsets.stop();
        freeSelect.cancelSelection();
        fileChooser.cancelPending();
        downloadController.release();
        webView.destroy();
        webView = null;
        super.onDestroyView();
    }
}
