/*
 * Builds a two-row screen for the page shade. One row opens a dialog holding a live dim preview
 * and a seek bar. The other is a switch for scrim night mode, which writes to AppPrefs at once and
 * marks AppSettings changed. The seek bar is driven by DimSeekListener, which saves through
 * getSettings into this fragment's settings. buildSearchIndex lists both rows under the general
 * and shade section titles for the search screen.
 */
package app.settings;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import items.SettingItemBinder;
import items.SettingItem;
import items.SwitchBinder;
import items.SwitchItem;

import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.Toasts;
import com.valmeno.support.widget.TitleBar;

import builder.ViewBuilder;

import java.util.ArrayList;
import java.util.List;

import mark.via.settings.search.SearchIndexBuilder;
import mark.via.settings.search.SettingsSearchLocator;

import base.BaseListFragment;

import repository.AppRepository;

import prefs.AppPrefs;
import prefs.AppSettings;

import theme.ThemeColors;

import app.resources.ResourceIds;
import app.resources.StyleIds;
import app.resources.ThemeAttrIds;

import adapter.ListAdapter;

import app.util.DeviceHelper;
import util.ViewStyles;
import app.util.TitleHelper;

import dialog.DialogBuilder;

public class ShadeSettingFragment extends BaseListFragment {
    /**
     * Read once when the fragment is built and shared with DimSeekListener, so the switch and the
     * seek bar write to the same prefs object.
     */
    public final AppPrefs settings = AppRepository.prefs();
    public ListAdapter adapter;

    /**
     * The header is built once and reused each time the dialog opens, so the seek bar and preview
     * are created only once.
     */
    public View cachedHeader = null;

    public static AppPrefs getSettings(ShadeSettingFragment fragment) {
        return fragment.settings;
    }

    public static List buildSearchIndex(Context context) {
        SearchIndexBuilder builder = new SearchIndexBuilder(
                context,
                ShadeSettingFragment.class,
                new int[]{ResourceIds.setting_general, ResourceIds.setting_shade}
        );

        // The entry ids 1 and 2 match the row ids created in onViewCreated.
        builder.addEntry(1, ResourceIds.pref_title_header_shade);
        builder.addEntry(2, ResourceIds.pref_title_scrim_night_mode);
        return builder.build();
    }

    private void onSwitchToggled(View v, int position, SwitchItem item) {
        // Only id 2 is a switch. The item's state is flipped in place and the row is redrawn with
        // notifyItemChanged.
        if (item.getId() == 2) {
            item.setChecked(!item.isChecked());
            // The hint toast appears only when turning the option on, when the engine reports no
            // support, and below API 29. The setting is still saved in that case.
            if (item.isChecked() && !settings.getEngineInfo().isSupported() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Toasts.show(requireContext(), ResourceIds.option_feature_shade_scrim_nightmode_uiwebview);
            }
            settings.setScrimNightMode(item.isChecked());
            adapter.notifyItemChanged(position);
            AppSettings.getInstance().setChanged(true);
        }
    }

    private void onItemClicked(View v, int position, SettingItem item) {
        if (item.getId() == 1) {
            showHeaderDialog();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List dataList = new ArrayList<>();

        dataList.add(new SettingItem(1, getString(ResourceIds.pref_title_header_shade)));
        dataList.add(new SwitchItem(
                2,
                getString(ResourceIds.pref_title_scrim_night_mode),
                getString(ResourceIds.pref_summary_scrim_night_mode),
                settings.isScrimNightMode()
        ));

        adapter = new ListAdapter(dataList);
        adapter.register(SettingItem.class, new SettingItemBinder((v, position, item) -> onItemClicked(v, position, (SettingItem) item)));
        adapter.register(SwitchItem.class, new SwitchBinder((v, position, item) -> onSwitchToggled(v, position, (SwitchItem) item)));

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        SettingsSearchLocator.attach(this, recyclerView);
    }

    @Override
    public void onSetupTitleBar(TitleBar toolbar) {
        TitleHelper.setTitleFromRes(toolbar, ResourceIds.setting_shade);
    }

    public final View getHeaderView() {
        // The first call builds a vertical container with a preview frame holding the sample text,
        // followed by the seek bar.
        if (cachedHeader == null) {
            LinearLayout container = (LinearLayout) new ViewBuilder(new LinearLayout(requireContext()),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    .apply(v -> ((LinearLayout) v).setOrientation(LinearLayout.VERTICAL))
                    .build();

            FrameLayout preview = (FrameLayout) new ViewBuilder(new FrameLayout(requireContext()),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    .setMargins(1, 22, 16, 22, 16)
                    .build();

            container.addView(preview);

            TextView textView = (TextView) new ViewBuilder(new TextView(requireContext()),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    .setPaddings(1, 0, 32, 0, 32)
                    .apply(v -> {
                        TextView text = (TextView) v;
                        text.setText(DeviceHelper.getPreviewText());
                        text.setGravity(Gravity.CENTER);
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeColors.getTextSize(requireContext()));
                        text.setTextColor(ColorUtils.getAttrColor(requireContext(), ThemeAttrIds.text_color));
                    })
                    .build();

            preview.addView(textView);

            SeekBar seekBar = (SeekBar) new ViewBuilder(new SeekBar(new ContextThemeWrapper(requireActivity(), StyleIds.seekbar_static)),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    .setPaddings(1, 16, 0, 16, 0)
                    .setMargins(1, 16, 0, 16, 16)
                    .apply(v -> {
                        SeekBar bar = (SeekBar) v;
                        bar.setMax(154);
                        ViewStyles.styleSeekBar(bar);
                        bar.setMinimumHeight(ColorUtils2.dpToPx(requireContext(), 2.0f));
                        // The listener is attached before setProgress runs, so restoring a stored
                        // value such as 80 fires onProgressChanged and draws the initial shade. A
                        // stored 0 leaves the preview unshaded anyway.
                        bar.setOnSeekBarChangeListener(new DimSeekListener(this, preview));
                    })
                    .build();

            container.addView(seekBar);

            seekBar.setProgress(settings.getShadeAlpha());

            cachedHeader = container;
        } else {
            ((ViewGroup) cachedHeader.getParent()).removeView(cachedHeader);
        }

        // On later calls the cached view was first detached from the previous dialog's parent,
        // because an Android view can have only one parent.
        return cachedHeader;
    }

    public final void showHeaderDialog() {
        // Each click creates a new dialog that reuses the same cached header view.
        DialogBuilder.create(requireContext())
                .setView(getHeaderView())
                .show();
    }
}
