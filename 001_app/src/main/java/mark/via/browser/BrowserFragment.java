package mark.via.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.userscript.PageScriptRunner;
import app.webview.client.UserScriptHandler;

import browser.tab.BundleTab;

import mark.via.R;

import repository.AppRepository;

import unnamed.BrowserWebView;
import unnamed.IntentHandler;
import unnamed.NightModeAware;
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

    public BrowserWebView webView;
    /**
     * Routes the page's messages to the controllers that register for them.
     */
    public PageBridge pageBridge;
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
    /**
     * Page tools: read aloud, reader mode, videos and picture-in-picture.
     */
    PageTools pageTools;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var context = inflater.getContext();
        var root = new FrameLayout(context);
        webView = new BrowserWebView(context);
        webView.setId(R.id.browser_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        pageBridge = new PageBridge(webView);
        // Passwords: the login-form watcher's messages go to the password controller.
        pageBridge.register(109, passController::handleMessage);
        pageBridge.register(110, passController::handleMessage);
        userScripts = new UserScriptHandler(new PageScriptRunner(this, pageBridge));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                passController.reset();
                userScripts.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                view.evaluateJavascript(AutoFillScripts.buildFormWatcherScript(context, pageBridge.getSecret()), null);
                pageTools.onPageShown();
                userScripts.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                var tab = customTab ? null : tabManager.getCurrent();
                if (tab instanceof BundleTab && url != null && !BLANK_URL.equals(url)) {
                    ((BundleTab) tab).update(url, view.getTitle());
                }
                addressBar.showUrl(url);
            }
        });
        addressBar = new AddressBar(this);
        root.addView(addressBar.wrap(context, webView), new FrameLayout.LayoutParams(-1, -1));
        passController.attachPassView((ViewGroup) webView.getParent(), webView);
        pageTools = new PageTools(this, root);
        return root;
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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
     * Loads the current tab, or a blank page while no tab is open.
     */
    @Override
    public void onTabsChanged() {
        if (webView == null) {
            return;
        }
        var tab = tabManager.getCurrent();
        var url = tab == null ? BLANK_URL : tab.getUrl();
        if (!url.equals(webView.getUrl())) {
            webView.loadUrl(url);
        }
    }

    public void loadUrl(String url) {
        if (customTab) {
            webView.loadUrl(url);
        } else {
            tabManager.open(url);
        }
    }

    /**
     * A VIEW intent opens its URL in a new tab.
     */
    @Override
    public boolean handleIntent(Intent intent) {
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
        addressBar.cancel();
        webView.destroy();
        webView = null;
        super.onDestroyView();
    }
}
