/*
 * Builds the About settings screen and the search entries that point into it. buildSearchEntries
 * gives the settings search index the same entry ids and labels as the rows onViewCreated puts in
 * the list, under the same build and region conditions. onViewCreated fills a RecyclerView with a
 * version header followed by SettingItem rows, registers one binder per item class and attaches
 * the search locator. Row taps reach onItemClick, which switches on the numeric item id to open a
 * link, show a dialog, start an email chooser or ask the hosting Shell to reload settings.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import items.SettingItemBinder;
import items.SettingItem;

import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.utils.Toasts;
import com.valmeno.support.widget.TitleBar;

import downloadview.DownloadItemBinder;
import about.VersionItem;

import java.util.ArrayList;
import java.util.List;

import mark.via.Shell;
import mark.via.settings.search.SearchIndexBuilder;
import mark.via.settings.search.SettingsSearchLocator;

import base.BaseFragment;

import repository.AppRepository;

import dialog.DialogBuilder;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

import adapter.ListAdapter;

import app.util.BuildInfo;
import app.util.CertificateFormatter;
import app.util.DeviceHelper;
import util.IntentUtils;
import util.ViewStyles;
import app.util.TitleHelper;

public class AboutFragment extends BaseFragment {

    /**
     * Every condition here mirrors one in onViewCreated, so a row added or gated there needs the
     * same change here, or search will offer an entry with no matching row; for example, on a
     * debug build the entry with id 12 is left out of both.
     */
    public static List buildSearchEntries(Context context) {
        // The path holds only this screen's title resource, and every entry below is filed under
        // it.
        int[] path = {ResourceIds.aboutTitle};
        SearchIndexBuilder builder = new SearchIndexBuilder(context, AboutFragment.class, path);
        if (!BuildInfo.isDebugVersion()) {
            builder.addEntry(12, ResourceIds.loadSettingsLabel);
        }
        if (BuildInfo.isDebugVersion() || BuildInfo.isBetaVersion() || BuildInfo.isPreviewVersion()) {
            builder.addEntry(5, ResourceIds.telegramLabel);
        }
        if (DeviceHelper.isChina()) {
            builder.addEntry(6, ResourceIds.qqGroupLabel);
        }
        builder.addEntry(13, ResourceIds.emailLabel);
        if (DeviceHelper.isChina()) {
            builder.addEntry(14, ResourceIds.wechatLabel);
        }
        builder.addEntry(4, ResourceIds.sourceCodeLabel);
        builder.addEntry(2, ResourceIds.primaryLinkLabel);
        builder.addEntry(3, ResourceIds.secondaryLinkLabel);
        builder.addEntry(1, ResourceIds.subPageLabel);
        if (DeviceHelper.isChina()) {
            // Unlike the other entries, this one has a string key and a literal label instead of a
            // label resource id.
            builder.addTextEntry("about.filing", 16, "\u5907\u6848\u53f7");
        }
        return builder.build();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // A null animator turns off item animations for this list.
        recyclerView.setItemAnimator(null);
        ViewStyles.styleRecyclerView(recyclerView);

        // Both flags are read once here and then reused for every conditional row below.
        boolean china = DeviceHelper.isChina();
        boolean debugVersion = BuildInfo.isDebugVersion();
        List<Object> items = new ArrayList<>();

        // The version header is added first, so it sits at adapter position 0 ahead of all
        // SettingItem rows.
        items.add(new VersionItem(getString(ResourceIds.versionTitle), "7.4.1", DeviceHelper.getBuildLabel(), getString(ResourceIds.versionSummary), DrawableIds.versionIcon));

        // Same condition as the id 12 entry in buildSearchEntries.
        if (!debugVersion) {
            items.add(new SettingItem(12, getString(ResourceIds.loadSettingsLabel)));
        }

        if (debugVersion || BuildInfo.isBetaVersion() || BuildInfo.isPreviewVersion()) {
            items.add(new SettingItem(5, getString(ResourceIds.telegramLabel)));
        }
        if (china) {
            items.add(new SettingItem(6, getString(ResourceIds.qqGroupLabel)));
        }
        items.add(new SettingItem(13, getString(ResourceIds.emailLabel)));
        if (china) {
            items.add(new SettingItem(14, getString(ResourceIds.wechatLabel)));
        }
        items.add(new SettingItem(4, getString(ResourceIds.sourceCodeLabel)));
        items.add(new SettingItem(2, getString(ResourceIds.primaryLinkLabel)));
        items.add(new SettingItem(3, getString(ResourceIds.secondaryLinkLabel)));
        items.add(new SettingItem(1, getString(ResourceIds.subPageLabel)));
        if (china) {
            // This is the only row built with a summary, using the three-argument constructor with
            // literal strings.
            items.add(new SettingItem(16, "\u5907\u6848\u53f7", "\u6caaICP\u59070000000000\u53f7-0A"));
        }

        ListAdapter adapter = new ListAdapter(items);
        DownloadItemBinder versionBinder = new DownloadItemBinder();
        versionBinder.setClickListener(v -> openSubPage());
        // Returning true marks the long press as consumed.
        versionBinder.setLongClickListener(v -> {
            // 打开 webview devtools
            openWebViewDevTools();
            return true;
        });
        adapter.register(VersionItem.class, versionBinder);

        // The binder hands back a plain item, which is cast to SettingItem before it reaches
        // onItemClick along with its position.
        adapter.register(SettingItem.class, new SettingItemBinder((v, position, item) -> onItemClick(v, position, (SettingItem) item)));
        recyclerView.setAdapter(adapter);
        // This runs last, once the adapter holding every row is in place.
        SettingsSearchLocator.attach(this, recyclerView);
    }

    @Override
    public void onSetupTitleBar(TitleBar builder) {
        super.onSetupTitleBar(builder);
        TitleHelper.setTitleFromRes(builder, ResourceIds.aboutTitle);
    }

    private void onItemClick(View v, int position, SettingItem item) {
        // Ids are the numbers given to SettingItem in onViewCreated and to buildSearchEntries; an
        // id without a matching case does nothing.
        switch (item.getId()) {
            case 1:
                // MISSING screen (no SubPageFragment in this version): FragmentUtils.open(this, SubPageFragment.class);
                break;
            case 2:
                openUrl(AppRepository.getInstance().getLinks().getPrimaryLink());
                break;
            case 3:
                openUrl(AppRepository.getInstance().getLinks().getSecondaryLink());
                break;
            case 4:
                openUrl("https://github.com/example-dev/browser");
                break;
            case 5:
                // The first link is used only on a debug build where DeviceHelper.isChina() is
                // false; beta, preview or isChina() builds get the second.
                if (BuildInfo.isDebugVersion() && !DeviceHelper.isChina()) {
                    openUrl("http://browser.example/contact/telegram/");
                } else {
                    openUrl("http://browser.example/contact/telegram-zh/");
                }
                break;
            case 6:
                openUrl("http://browser.example/contact/qqgroup/");
                break;
            case 7:
                showInfoDialog();
                break;
            case 9:
                openUrl("https://twitter.com/example_dev");
                break;
            case 10:
                openUrl("https://weibo.com/u/0000000000");
                break;
            case 12:
                // getActivity() can return null, and instanceof is false for null, so a host that
                // is absent or not a Shell leaves the tap without effect; the toast is shown
                // before loadSettings runs.
                FragmentActivity activity = getActivity();
                if (activity instanceof Shell) {
                    Toasts.show(requireContext(), ResourceIds.loadSettingsMessage);
                    ((Shell) activity).loadSettings();
                }
                break;
            case 13:
                // The email intent is wrapped in a chooser titled with the same label the row
                // shows.
                startActivity(Intent.createChooser(IntentUtils.createEmailIntent("dev@mail.example","","",""), getString(ResourceIds.emailLabel)));
                break;
            case 14:
                openUrl("http://browser.example/contact/wechat/");
                break;
            case 15:
                openUrl("https://support.qq.com/product/000000");
                break;
            case 16:
                openUrl("https://beian.miit.gov.cn/");
                break;
        }
    }

    public final void openUrl(final String url) {
        // TextUtils.isEmpty is true for both null and "", so a link the repository leaves unset is
        // ignored here.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        CertificateFormatter.openUrl(requireContext(), url);
    }

    public final void openSubPage() {
        // MISSING screen (no SubPageListFragment in this version): FragmentUtils.open(this, SubPageListFragment.class);
    }

    public final void showInfoDialog() {
        // The OK button has a null listener, so it only dismisses the dialog.
        DialogBuilder.with(requireContext())
                .setTitle(ResourceIds.infoDialogTitle)
                .setMessage(ResourceIds.infoDialogMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public final void openWebViewDevTools() {
        // If no activity handles this action, startActivity throws; the catch turns the long press
        // into a no-op instead of a crash.
        Intent intent = new Intent("com.android.webview.SHOW_DEV_UI");
        try {
            startActivity(intent);
        } catch (Exception e) {
            // ignored
        }
    }
}
