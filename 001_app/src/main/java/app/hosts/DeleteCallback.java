package app.hosts;

import android.content.Context;

import com.valmeno.support.utils.Toasts;

import dialogs.ConfirmCallback;

import executor.TaskExecutor;

import io.reactivex.rxjava3.core.Single;

import logging.Logger;

import mainthread.UiSchedulers;

import rx.LifecycleScopes;

import app.resources.ResourceIds;

/**
 * Confirm action that copies the captured entry's user name.
 */
public class DeleteCallback extends ConfirmCallback {
    private final String entryId;
    private final SearchFragment fragment;

    public DeleteCallback(SearchFragment fragment, Context context, String entryId) {
        super(context);
        this.fragment = fragment;
        this.entryId = entryId;
    }

    @Override
    public void onSuccess() {
        // Loads the entry on the io executor. Its name is then copied on the main thread, and
        // errors are only logged.
        Single.fromCallable(() -> fragment.repository.loadEntry(entryId))
                .subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(fragment.getViewLifecycleOwner()))
                .subscribe(entry -> Toasts.copyTextWithMessage(fragment.requireContext(), entry.getName(), true, fragment.getString(ResourceIds.copied)),
                        e -> Logger.error(e));
    }
}
