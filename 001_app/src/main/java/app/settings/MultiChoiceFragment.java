/*
 * Shows six checkable options, each mapped to one bit of an integer flag set stored in AppPrefs.
 * onAttach has the repository inject prefs, onViewCreated then copies the stored bits into flags
 * and builds one CheckItem per bit. A tap toggles that bit, writes the whole integer back to prefs
 * and flips the row's check state.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import items.CheckItem;
import items.CheckItemBinder;

import java.util.ArrayList;
import java.util.List;

import base.BaseFragment;

import repository.AppRepository;

import dialog.DialogBuilder;

import prefs.AppPrefs;

import app.resources.ResourceIds;

import adapter.BaseBinder;
import adapter.ListAdapter;

import app.util.TitleHelper;

import com.valmeno.support.widget.TitleBar;

/**
 * 多项选择数据界面
 */
public class MultiChoiceFragment extends BaseFragment {

    /**
     * This stays null until injection in onAttach, which the fragment lifecycle runs before
     * onViewCreated reads it.
     */
    public AppPrefs prefs;

    public ListAdapter adapter;
    /**
     * The working copy of the stored bits; check states come from it and each toggle writes it
     * back.
     */
    public int flags = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must come before the createItem calls, which test bits of flags.
        flags = prefs.getFlags();

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        List<Object> items = new ArrayList<>();
        items.add(createItem(0, ResourceIds.optionBit0));
        items.add(createItem(1, ResourceIds.optionBit1));
        items.add(createItem(2, ResourceIds.optionBit2));
        items.add(createItem(3, ResourceIds.optionBit3));
        items.add(createItem(4, ResourceIds.optionBit4));
        items.add(createItem(5, ResourceIds.optionBit5));

        adapter = new ListAdapter(items);
        BaseBinder binder = new CheckItemBinder();
        // The toggle uses the item's id, which is the bit mask rather than the option index.
        binder.setListener((v, position, item) -> {
            CheckItem checkItem = (CheckItem) item;
            toggleFlag(checkItem.getId());
            // The stored bit and the row's check state are flipped together so they stay in step.
            checkItem.setChecked(!checkItem.isChecked());
            adapter.notifyItemChanged(position);
        });
        adapter.register(CheckItem.class, binder);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onSetupTitleBar(TitleBar builder) {
        super.onSetupTitleBar(builder);
        TitleHelper.applyTitle(builder, getString(ResourceIds.optionsTitle));
        builder.addAction(new TitleBar.Action(0, 0, null, getString(ResourceIds.helpLabel)), v -> DialogBuilder.with(requireContext())
                .setTitle(ResourceIds.optionsTitle)
                .setMessage(ResourceIds.optionsHelpMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    // 每个选项对应 flags 中的一位
    public final CheckItem createItem(int id, int resourceId) {
        // The index becomes a single-bit mask; for example, with flags 10 (binary 1010), index 1
        // gives mask 2, and 10 & 2 is nonzero, so the row starts checked.
        return new CheckItem(1 << id, getString(resourceId), (flags & (1 << id)) != 0);
    }

    public final void toggleFlag(int flag) {
        // For a single-bit mask, a set bit is cleared and a clear bit is set; for example, flags
        // 10 with flag 2 becomes 8.
        if ((flags & flag) == flag) {
            flags &= ~flag;
        } else {
            flags |= flag;
        }
        // The full integer is saved on every toggle, not just the changed bit.
        prefs.setFlags(flags);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injection happens here so prefs is ready before the view is created.
        AppRepository.from(context).inject(this);
    }
}
