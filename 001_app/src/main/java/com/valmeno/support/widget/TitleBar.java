/*
 * Builds a horizontal bar in code. Child 0 is a back button, hidden until setIcon gets a drawable,
 * and child 1 is the weighted title. Every later child is an action button added by addAction,
 * which keeps these buttons sorted by order. Clicking the back button walks the context chain up
 * to the Activity and asks it to go back. Sizes are given in dp and turned into pixels by dp().
 */
package com.valmeno.support.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

/**
 * A screen's title bar: a navigation icon (MENU_BUTTON_ID) that goes back, the title, and action
 * buttons at the end in the order of their Action.order. An action with an icon shows the icon,
 * one without shows its title as text.
 */
public class TitleBar extends LinearLayout {

    /**
     * This is generated once when the class loads, so the back button of every TitleBar has the
     * same id.
     */
    public static final int MENU_BUTTON_ID = View.generateViewId();

    /** A title bar button: id, order, icon (may be null) and title. */
    public static class Action {
        public final int id;
        public final int order;
        public final Drawable icon;
        public final String title;

        public Action(int id, int order, Drawable icon, String title) {
            this.id = id;
            this.order = order;
            this.icon = icon;
            this.title = title;
        }

        public static Action of(Drawable icon, String title) {
            // Such actions get a freshly generated id and order 0, so they stay in the order they
            // were added.
            return new Action(View.generateViewId(), 0, icon, title);
        }

        public static Action create(Drawable icon, String title) {
            return of(icon, title);
        }

        public int getId() {
            return id;
        }
    }

    /** An action added through addMenuItem/addItem. */
    public static class MenuItem extends Action {
        public MenuItem(int id, int order, Drawable icon, String title) {
            super(id, order, icon, title);
        }
    }

    private final ImageButton iconButton;
    private final TextView titleView;

    public TitleBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(dp(56));
        setPadding(dp(4), 0, dp(4), 0);

        iconButton = new ImageButton(context);
        iconButton.setId(MENU_BUTTON_ID);
        iconButton.setBackground(null);
        iconButton.setVisibility(GONE);
        iconButton.setOnClickListener(v -> goBack());
        addView(iconButton, new LayoutParams(dp(48), dp(48)));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(dp(12), 0, dp(12), 0);
        // Width 0 with weight 1 lets the title take all the space the icon and the actions leave,
        // ellipsized at the end when too long.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setIcon(Drawable icon, String description) {
        iconButton.setImageDrawable(icon);
        iconButton.setContentDescription(description);
        iconButton.setVisibility(icon == null ? GONE : VISIBLE);
    }

    public View addAction(Action action, View.OnClickListener listener) {
        View button;
        // An icon wins over the title, which then serves only as the content description.
        if (action.icon != null) {
            ImageButton image = new ImageButton(getContext());
            image.setImageDrawable(action.icon);
            image.setBackground(null);
            image.setContentDescription(action.title);
            button = image;
        } else {
            Button text = new Button(getContext());
            text.setText(action.title);
            text.setAllCaps(false);
            text.setBackground(null);
            button = text;
        }
        button.setId(action.id);
        // The tag holds the Action so that later calls can read its order when placing new
        // buttons.
        button.setTag(action);
        button.setOnClickListener(listener);
        int index = getChildCount();
        // Walks back from the end past buttons whose order is greater, and index > 2 keeps the
        // back button and the title in front. Equal orders stay in the order they were added. For
        // example, with orders 1 and 3 shown as children 2 and 3, adding order 2 moves index from
        // 4 to 3 because 3 > 2, stops at order 1, and places the new button between them.
        while (index > 2 && ((Action) getChildAt(index - 1).getTag()).order > action.order) {
            index--;
        }
        // Icon buttons are a 48dp square; text buttons take the width of their text at a height of
        // 48dp.
        addView(button, index, new LayoutParams(action.icon != null ? dp(48) : LayoutParams.WRAP_CONTENT, dp(48)));
        return button;
    }

    public View addMenuItem(MenuItem item, View.OnClickListener listener) {
        return addAction(item, listener);
    }

    public View addItem(MenuItem item, View.OnClickListener listener) {
        return addAction(item, listener);
    }

    /** The navigation icon goes back through the activity, so the screen's back handling runs. */
    private void goBack() {
        Context context = getContext();
        // Unwraps ContextWrapper layers until an Activity or a non-wrapper context is reached;
        // when no Activity is found, the click does nothing.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // A ComponentActivity goes through its OnBackPressedDispatcher, so back callbacks
        // registered there run before the default back handling.
        if (context instanceof ComponentActivity) {
            ((ComponentActivity) context).getOnBackPressedDispatcher().onBackPressed();
        } else if (context instanceof Activity) {
            ((Activity) context).onBackPressed();
        }
    }

    private int dp(int value) {
        // Rounds dp times the screen density; 56dp at density 2.75 becomes 154px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
