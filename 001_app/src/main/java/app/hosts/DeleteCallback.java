package app.hosts;

import android.content.Context;

import com.valmeno.support.utils.DialogUtils;

import g7.TaskExecutor;

import sc.Logger;

import u8.LifecycleBinder;

import va.ConfirmAction;

import w6.SchedulerProvider;

import x6.BackgroundTasks;

import app.resources.ResourceIds;

/**
 * Confirm action for the captured entry id.
 */
public class DeleteCallback extends ConfirmAction {
    private final String entryId;
    private final SearchFragment fragment;

    public DeleteCallback(SearchFragment fragment, Context context, String entryId) {
        super(context);
        this.fragment = fragment;
        this.entryId = entryId;
    }

    @Override
    public void onSuccess() {
        // Runs the repository delete on the io executor. The returned entry's name is then copied
        // on the main thread, and errors are only logged.
        BackgroundTasks.create(() -> fragment.repository.delete(entryId))
                .subscribeOn(TaskExecutor.io())
                .observeOn(SchedulerProvider.main())
                .to(LifecycleBinder.bind(fragment.b1()))
                .subscribe(entry -> DialogUtils.copyTextWithMessage(fragment.G(), entry.getName(), true, fragment.X0(ResourceIds.copied)),
                        e -> Logger.error(e));
    }
}
