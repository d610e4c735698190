package com.valmeno.support.widget;

import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows a page's loading progress: the bar is visible while loading and hides at 100.
 */
public class ProgressUpdater {
    private final ProgressBar progressBar;

    public ProgressUpdater(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        progressBar.setVisibility(progress > 0 && progress < 100 ? View.VISIBLE : View.GONE);
    }
}
