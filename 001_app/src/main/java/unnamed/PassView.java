/*
 * Builds the password bar in code: a horizontally scrolling row of login buttons takes the spare
 * width, and fixed "more" and "manage" buttons sit at the right. setPassList fills the row with
 * one clickable button per entry, while setPassDetail replaces the row with a single selectable
 * text. Every click goes through the callback, so clicks do nothing until setCallback has been
 * called.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmeno.support.utils.ColorUtils2;

import java.util.List;

import mark.via.R;

import storage.PasswordEntry;

/**
 * The password bar shown over a page's login form: one button per saved login of the page's
 * host, then "more" (every saved login) and "manage" (the password settings).
 */
public class PassView extends LinearLayout {
    public interface Callback {
        void onSelect(PasswordEntry entry);

        void onMore();

        void onManage();
    }

    private final LinearLayout list;
    private Callback callback;

    public PassView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        var scroll = new HorizontalScrollView(context);
        list = new LinearLayout(context);
        list.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(list);
        // Width 0 with weight 1 lets the scroll row take whatever width the two fixed buttons
        // leave, and -1 height matches the bar.
        addView(scroll, new LayoutParams(0, -1, 1));
        addView(button(context.getString(R.string.pass_more), () -> callback.onMore()));
        addView(button(context.getString(R.string.pass_manage), () -> callback.onManage()));
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setPassList(List<PasswordEntry> entries) {
        // Clearing first keeps the previous page's logins from piling up when the bar is refilled.
        list.removeAllViews();
        for (var entry : entries) {
            list.addView(button(entry.getUsername(), () -> callback.onSelect(entry)));
        }
    }

    /**
     * Shows a login that could not be filled, so the user can type it in.
     */
    public void setPassDetail(PasswordEntry entry) {
        list.removeAllViews();
        // With no action the text gets no click listener; it is made selectable instead so the
        // user can copy the username and password.
        var text = button(entry.getUsername() + "  " + entry.getPassword(), null);
        text.setTextIsSelectable(true);
        list.addView(text);
    }

    private TextView button(String text, Runnable action) {
        var view = new TextView(getContext());
        view.setText(TextUtils.isEmpty(text) ? "-" : text);
        view.setSingleLine();
        view.setGravity(Gravity.CENTER);
        int pad = ColorUtils2.dpToPx(getContext(), 12);
        view.setPadding(pad, 0, pad, 0);
        view.setLayoutParams(new LayoutParams(-2, -1));
        if (action != null) {
            // Checking here lets buttons be built before setCallback is called; a click while no
            // callback is set does nothing.
            view.setOnClickListener(v -> {
                if (callback != null) {
                    action.run();
                }
            });
        }
        return view;
    }
}
