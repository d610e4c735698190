/*
 * Lists the saved prompt rules in two sections, each under a header, and opens the rule editor on
 * a tap or after a type is picked from the add action. The list is rebuilt from the store on a
 * background thread when the view is created and again when the editor posts "sug_result". Rows
 * carry only a small index into ids, which the click listener turns back into the rule id for the
 * editor's arguments.
 */
package app.chat;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adapter.BaseBinder;
import adapter.ListAdapter;
import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.util.TitleHelper;
import base.BaseFragment;
import dialog.DialogBuilder;
import executor.TaskExecutor;
import icons.IconLoader;
import io.reactivex.rxjava3.core.Single;
import items.HeaderBinder;
import items.HeaderItem;
import items.SettingItem;
import items.SettingItemBinder;
import logging.Logger;
import mainthread.UiSchedulers;
import mark.via.R;
import prompt.PromptRule;
import prompt.RuleStore;
import repository.AppRepository;
import rx.LifecycleScopes;

/**
 * The chat page's "more settings": the prompt rules, page rules then input rules. A tap edits a
 * rule in RuleEditorFragment, "+" adds one of a chosen type, and the editor's "sug_result" reloads.
 */
public class MoreSettingsFragment extends BaseFragment {
    /**
     * Maps row index to rule id: a SettingItem's id is its position in this list, filled during
     * each load.
     */
    private final List<String> ids = new ArrayList<>();
    private RuleStore store;
    private ListAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        store = AppRepository.getRuleStore();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Starts empty so the list can be attached before the first load finishes.
        adapter = new ListAdapter(Collections.emptyList());
        adapter.register(HeaderItem.class, new HeaderBinder());
        BaseBinder binder = new SettingItemBinder();
        binder.setOnItemClickListener((v, i, item) -> openEditor(RuleEditorFragment.createIdArguments(ids.get(((SettingItem) item).getId()))));
        adapter.register(SettingItem.class, binder);
        recyclerView.setAdapter(adapter);
        // Registered before the first load and tied to the view's lifecycle, so the listener goes
        // away with the view.
        getParentFragmentManager().setFragmentResultListener("sug_result", getViewLifecycleOwner(), (key, result) -> load());
        load();
    }

    @Override
    public void onSetupTitleBar(TitleBar titleBar) {
        TitleHelper.setTitleFromRes(titleBar, ResourceIds.moreSettings);
        titleBar.addAction(new TitleBar.Action(1, 1, IconLoader.load(requireContext(), DrawableIds.add, ResourceIds.addIconTint), getString(ResourceIds.add)), v -> {
            String[] types = {getString(R.string.prompt_rules_page), getString(R.string.prompt_rules_input)};
            // Position 0 opens the editor for a new page rule, and any other position opens it for
            // a new input rule.
            DialogBuilder.with(requireContext()).setTitle(ResourceIds.add).setItems(types, (view, position, id) ->
                    openEditor(RuleEditorFragment.createTypeArguments(position == 0 ? PromptRule.TYPE_PAGE : PromptRule.TYPE_INPUT))).show();
        });
    }

    private void openEditor(Bundle args) {
        FragmentUtils.open(this, RuleEditorFragment.class, args);
    }

    private void load() {
        Single.fromCallable(() -> store.list())
                .subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(rules -> {
                    // ids is rebuilt together with the items, so an old index never points at a
                    // new rule.
                    ids.clear();
                    List<Object> items = new ArrayList<>();
                    for (int type : new int[]{PromptRule.TYPE_PAGE, PromptRule.TYPE_INPUT}) {
                        items.add(new HeaderItem(getString(type == PromptRule.TYPE_PAGE ? R.string.prompt_rules_page : R.string.prompt_rules_input)));
                        for (PromptRule rule : rules) {
                            // A rule goes under page if its type is TYPE_PAGE and under input
                            // otherwise, so each rule appears once. Example: rules [input A, page
                            // B] give header, B (index 0), header, A (index 1), and ids [B's id,
                            // A's id].
                            if ((rule.getType() == PromptRule.TYPE_PAGE) == (type == PromptRule.TYPE_PAGE)) {
                                items.add(new SettingItem(ids.size(), rule.getName(), rule.getDescription()));
                                ids.add(rule.getId());
                            }
                        }
                    }
                    adapter.setItems(items);
                    // The whole list is replaced, so a full refresh is used.
                    adapter.notifyDataSetChanged();
                }, Logger::error);
    }
}
