package listener;

import android.os.SystemClock;
import android.view.View;

/** A click listener that drops a click coming sooner than the interval after the last one. */
public abstract class ViewClickListener implements View.OnClickListener {

    private final long interval;
    private long lastClickTime;

    public ViewClickListener() {
        this(300L);
    }

    public ViewClickListener(long interval) {
        this.interval = interval;
    }

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < interval) {
            return;
        }
        lastClickTime = now;
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
