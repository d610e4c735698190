/*
 * Collects settings into fields through chained setters. buildContent then turns them into one
 * vertical LinearLayout holding the title, the message row, the inputs, the item list, the
 * checkbox, a custom view and the button bar. show() wraps that layout in a Dialog built on the
 * first call and reused afterwards. showAsPopup and showAsDropDown build fresh content into a
 * PopupWindow on every call. Button and list clicks read the created views through result() and
 * the adapter, and dismiss() closes whichever window is showing.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Builds and shows a dialog (android.app.Dialog) with an optional title, message, inputs,
 * checkbox, item list and up to three buttons; item lists can also be shown as a popup at a view.
 */
public class DialogBuilder {

    /** A list entry; id is handed to the item listeners. */
    public static class Item {
        public final int id;
        public final String title;
        public final int icon;
        public final boolean destructive;

        public Item(int id, String title) {
            this(id, title, 0, false);
        }

        public Item(int id, String title, int icon) {
            this(id, title, icon, false);
        }

        public Item(int id, String title, int icon, boolean destructive) {
            this.id = id;
            this.title = title;
            this.icon = icon;
            this.destructive = destructive;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows an item through its toString, so this is the row text.
            return title;
        }
    }

    /** A popup menu entry. */
    public static class MenuItem extends Item {
        public MenuItem(int id, String title) {
            super(id, title);
        }
    }

    /** What a button listener gets: the input texts, the checkbox state and the checked items. */
    public static class Result {
        public String[] inputs;
        /**
         * values refers to the same array as inputs.
         */
        public String[] values;
        public boolean checked;
        public int[] checkedItems;
    }

    public interface OnButtonClickListener extends View.OnClickListener {
        void onClick(View view, Result result);

        @Override
        default void onClick(View view) {
            // This runs only when the listener is called as a plain View.OnClickListener, and it
            // then passes an empty Result whose fields are null or false; onButton calls the
            // two-argument form with the real result.
            onClick(view, new Result());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, long id);
    }

    private static final class Input {
        final int id;
        final String text;
        final CharSequence hint;
        final int inputType;
        Consumer<View> configurer;
        /**
         * This stays null until buildContent creates the field; until then result() falls back to
         * text.
         */
        EditText view;

        Input(int id, String text, CharSequence hint, int inputType) {
            this.id = id;
            this.text = text;
            this.hint = hint;
            this.inputType = inputType;
        }
    }

    private final Context context;
    private CharSequence title;
    private CharSequence message;
    private final List<Input> inputs = new ArrayList<>();
    private CharSequence checkBoxText;
    private boolean checkBoxChecked;
    private CheckBox checkBox;
    private List<Item> items;
    private AdapterView.OnItemClickListener itemListener;
    private int choiceMode = ListView.CHOICE_MODE_NONE;
    /**
     * A value of -1 means no item starts checked in single-choice mode.
     */
    private int checkedItem = -1;
    private int[] checkedItems;
    private ArrayAdapter<Item> adapter;
    private ListView listView;
    private View customView;
    /**
     * Slots are indexed 0 for positive, 1 for negative and 2 for neutral; a null text leaves that
     * button out.
     */
    private final CharSequence[] buttonTexts = new CharSequence[3];
    private final View.OnClickListener[] buttonListeners = new View.OnClickListener[3];
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;
    /**
     * Only the positive button obeys this; negative and neutral always dismiss.
     */
    private boolean autoDismiss = true;
    private boolean progress;
    /**
     * A value of 0 keeps the dialog's own width and gives popups 220dp.
     */
    private int width;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * The dialog is created on the first show() and reused afterwards, so setters called after
     * that don't change it.
     */
    private Dialog dialog;
    private PopupWindow popup;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * with, create and from each just construct a new builder.
     */
    public static DialogBuilder with(Context context) {
        return new DialogBuilder(context);
    }

    public static DialogBuilder create(Context context) {
        return new DialogBuilder(context);
    }

    public static DialogBuilder from(Context context) {
        return new DialogBuilder(context);
    }

    // Title and message

    public DialogBuilder setTitle(int res) {
        return setTitle(context.getString(res));
    }

    public DialogBuilder setTitle(CharSequence text) {
        title = text;
        return this;
    }

    public DialogBuilder setTitleRes(int res) {
        return setTitle(res);
    }

    public DialogBuilder setTitleText(CharSequence text) {
        return setTitle(text);
    }

    public DialogBuilder title(int res) {
        return setTitle(res);
    }

    public DialogBuilder titleText(CharSequence text) {
        return setTitle(text);
    }

    public DialogBuilder setMessage(int res) {
        return setMessage(context.getString(res));
    }

    public DialogBuilder setMessage(CharSequence text) {
        message = text;
        return this;
    }

    public DialogBuilder setMessageRes(int res) {
        return setMessage(res);
    }

    public DialogBuilder setMessageText(CharSequence text) {
        return setMessage(text);
    }

    public DialogBuilder message(int res) {
        return setMessage(res);
    }

    public DialogBuilder message(CharSequence text) {
        return setMessage(text);
    }

    public DialogBuilder messageText(CharSequence text) {
        return setMessage(text);
    }

    /** A message shown beside a spinning progress bar. */
    public DialogBuilder setProgressMessage(int res) {
        // The flag stays on for any message set later on this builder.
        progress = true;
        return setMessage(res);
    }

    // Inputs

    public DialogBuilder addInput(int id, String text, String hint, int inputType) {
        inputs.add(new Input(id, text, hint, inputType));
        return this;
    }

    public DialogBuilder addInput(int id, String text, int hintRes, int inputType) {
        return addInput(id, text, context.getString(hintRes), inputType);
    }

    public DialogBuilder addInput(String text, String hint, int inputType) {
        // The id is the number of inputs already added, so the first input gets 0 when none came
        // before it.
        return addInput(inputs.size(), text, hint, inputType);
    }

    public DialogBuilder addInputRes(int id, String text, int hintRes, int inputType) {
        return addInput(id, text, hintRes, inputType);
    }

    public DialogBuilder addInputWithHint(int id, String text, String hint, int inputType) {
        return addInput(id, text, hint, inputType);
    }

    public DialogBuilder withInput(String text, String hint, int inputType) {
        return addInput(text, hint, inputType);
    }

    /** Runs the consumer on the EditText of the input with this id once it is created. */
    public DialogBuilder configureInput(int id, Consumer<View> configurer) {
        // Only inputs already added are matched, so this must come after addInput; every input
        // with this id gets the consumer.
        for (Input input : inputs) {
            if (input.id == id) {
                input.configurer = configurer;
            }
        }
        return this;
    }

    /** A null text shows no checkbox. */
    public DialogBuilder setCheckBox(CharSequence text, boolean checked) {
        checkBoxText = text;
        checkBoxChecked = checked;
        return this;
    }

    public DialogBuilder setCheckBox(int res, boolean checked) {
        return setCheckBox(context.getString(res), checked);
    }

    // Lists

    private static List<Item> toItems(String[] texts) {
        List<Item> list = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            // Each item's id is its index in the array.
            list.add(new Item(i, texts[i]));
        }
        return list;
    }

    private static AdapterView.OnItemClickListener wrap(OnItemClickListener listener) {
        // Adapts the short listener to AdapterView's form and drops the parent argument.
        return listener == null ? null : (parent, view, position, id) -> listener.onItemClick(view, position, id);
    }

    public DialogBuilder setItems(String[] texts, AdapterView.OnItemClickListener listener) {
        return setItems(toItems(texts), listener);
    }

    public DialogBuilder setItems(String[] texts, OnItemClickListener listener) {
        return setItems(toItems(texts), wrap(listener));
    }

    public DialogBuilder setItems(List<Item> list, AdapterView.OnItemClickListener listener) {
        // The list is copied, so later changes to the caller's list don't reach the dialog.
        items = new ArrayList<>(list);
        itemListener = listener;
        // Resets the mode; setSingleChoiceItems sets SINGLE only after calling this, so the order
        // of those two steps matters there.
        choiceMode = ListView.CHOICE_MODE_NONE;
        return this;
    }

    public DialogBuilder setItems(List<Item> list, OnItemClickListener listener) {
        return setItems(list, wrap(listener));
    }

    public DialogBuilder items(String[] texts, OnItemClickListener listener) {
        return setItems(texts, listener);
    }

    public DialogBuilder setMenu(List<? extends Item> list, AdapterView.OnItemClickListener listener) {
        // Copies any Item subtype into a list of Item; otherwise this is plain setItems.
        return setItems(new ArrayList<Item>(list), listener);
    }

    public DialogBuilder setSingleChoiceItems(String[] texts, int checked, AdapterView.OnItemClickListener listener) {
        setItems(texts, listener);
        choiceMode = ListView.CHOICE_MODE_SINGLE;
        // checked is a position in texts.
        checkedItem = checked;
        return this;
    }

    public DialogBuilder setSingleChoiceItems(int arrayRes, int checked, AdapterView.OnItemClickListener listener) {
        return setSingleChoiceItems(context.getResources().getStringArray(arrayRes), checked, listener);
    }

    public DialogBuilder setSingleChoiceArray(int arrayRes, int checked, AdapterView.OnItemClickListener listener) {
        return setSingleChoiceItems(arrayRes, checked, listener);
    }

    /** checked holds the positions that start checked; the result's checkedItems the final ones. */
    public DialogBuilder setMultiChoiceItems(String[] texts, int[] checked) {
        items = toItems(texts);
        // Multi-choice rows have no click listener: clicks only toggle the checks, and a button
        // reads the checked set through Result.checkedItems.
        itemListener = null;
        choiceMode = ListView.CHOICE_MODE_MULTIPLE;
        // Kept as passed and read only when the list is built.
        checkedItems = checked;
        return this;
    }

    public DialogBuilder setMultiChoiceItems(int arrayRes, int[] checked) {
        return setMultiChoiceItems(context.getResources().getStringArray(arrayRes), checked);
    }

    /** Replaces the shown items in place. */
    public DialogBuilder updateItems(List<? extends Item> list) {
        items = new ArrayList<>(list);
        // If the list is already built, the adapter is refilled now; otherwise the new items
        // appear at the next build.
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(items);
        }
        return this;
    }

    // Buttons: 0 positive, 1 negative, 2 neutral

    private DialogBuilder button(int which, int textRes, View.OnClickListener listener) {
        // Takes resource ids only, and the text is resolved now with the builder's context.
        buttonTexts[which] = context.getString(textRes);
        buttonListeners[which] = listener;
        return this;
    }

    /**
     * The positive slot takes only an OnButtonClickListener, so it always receives a Result.
     */
    public DialogBuilder setPositiveButton(int textRes, OnButtonClickListener listener) {
        return button(0, textRes, listener);
    }

    public DialogBuilder positiveButton(int textRes, OnButtonClickListener listener) {
        return setPositiveButton(textRes, listener);
    }

    public DialogBuilder setNegativeButton(int textRes, View.OnClickListener listener) {
        return button(1, textRes, listener);
    }

    public DialogBuilder setNegativeButton(int textRes, OnButtonClickListener listener) {
        return button(1, textRes, listener);
    }

    public DialogBuilder negativeButton(int textRes, View.OnClickListener listener) {
        return setNegativeButton(textRes, listener);
    }

    public DialogBuilder setNeutralButton(int textRes, View.OnClickListener listener) {
        return button(2, textRes, listener);
    }

    // Options

    public DialogBuilder setView(View view) {
        // The view is added below the checkbox and above the buttons.
        customView = view;
        return this;
    }

    public DialogBuilder setCancelable(boolean value) {
        cancelable = value;
        return this;
    }

    public DialogBuilder cancelable(boolean value) {
        return setCancelable(value);
    }

    public DialogBuilder setCanceledOnTouchOutside(boolean value) {
        canceledOnTouchOutside = value;
        return this;
    }

    /** With false, the positive button leaves the dialog open. */
    public DialogBuilder setAutoDismiss(boolean value) {
        autoDismiss = value;
        return this;
    }

    /** Window width in pixels. */
    public DialogBuilder width(int px) {
        width = px;
        return this;
    }

    public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        return this;
    }

    // Content

    private int dp(float value) {
        // Rounds the pixel size; 20dp at density 2.625 is 52.5 and becomes 53.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    private ListView buildList() {
        listView = new ListView(context);
        // Picks the framework row layout that matches the choice mode, so single-choice and
        // multi-choice lists show their check marks.
        int layout = choiceMode == ListView.CHOICE_MODE_SINGLE ? android.R.layout.simple_list_item_single_choice
                : choiceMode == ListView.CHOICE_MODE_MULTIPLE ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1;
        // The adapter gets its own copy, so adapter.clear() in updateItems never empties items.
        adapter = new ArrayAdapter<>(context, layout, new ArrayList<>(items));
        listView.setAdapter(adapter);
        listView.setChoiceMode(choiceMode);
        // This runs after setChoiceMode because ListView ignores setItemChecked while the mode is
        // none.
        if (choiceMode == ListView.CHOICE_MODE_SINGLE && checkedItem >= 0) {
            listView.setItemChecked(checkedItem, true);
        }
        if (choiceMode == ListView.CHOICE_MODE_MULTIPLE && checkedItems != null) {
            for (int position : checkedItems) {
                listView.setItemChecked(position, true);
            }
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // In multi-choice mode a click only toggles its row and leaves the dialog open.
            if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
                return;
            }
            Item item = adapter.getItem(position);
            // The window closes before itemListener runs. The listener gets the Item's id, or the
            // position when the adapter returns no item.
            dismiss();
            if (itemListener != null) {
                itemListener.onItemClick(parent, view, position, item == null ? position : item.id);
            }
        });
        return listView;
    }

    private View buildContent() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // pad is 20dp; the root gets half of it above and a quarter of it below.
        int pad = dp(20);
        root.setPadding(0, pad / 2, 0, pad / 4);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setPadding(pad, pad / 2, pad, pad / 2);
            root.addView(titleView);
        }
        if (message != null) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, 0, pad, pad / 2);
            if (progress) {
                row.addView(new android.widget.ProgressBar(context));
            }
            // The text sits directly in a ScrollView, so long and clickable messages scroll.
            ScrollView scroll = new ScrollView(context);
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // With a spinner present, the text starts one pad away from it.
            messageView.setPadding(progress ? pad : 0, 0, 0, 0);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            scroll.addView(messageView);
            row.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            root.addView(row);
        }
        for (Input input : inputs) {
            EditText edit = new EditText(context);
            edit.setText(input.text);
            edit.setHint(input.hint);
            edit.setInputType(input.inputType);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad, 0, pad, 0);
            root.addView(edit, lp);
            // Kept so that result() can read the typed text later.
            input.view = edit;
            if (input.configurer != null) {
                // The configurer runs after the text, hint and input type are set, so it can
                // override them.
                input.configurer.accept(edit);
            }
        }
        if (items != null) {
            // Height 0 with weight 1 lets the list fill the space the other rows leave and scroll
            // within it.
            root.addView(buildList(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        if (checkBoxText != null) {
            checkBox = new CheckBox(context);
            checkBox.setText(checkBoxText);
            checkBox.setChecked(checkBoxChecked);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad, 0, pad, 0);
            root.addView(checkBox, lp);
        } else {
            // Cleared on each build so that result() never reads a checkbox from earlier content.
            checkBox = null;
        }
        if (customView != null) {
            // A view can have only one parent, and a popup builds its content again on each call,
            // so the view is first taken out of its old parent.
            if (customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            root.addView(customView);
        }
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.END);
        bar.setPadding(pad / 2, 0, pad / 2, 0);
        // Neutral at the start, then negative and positive.
        int[] order = {2, 1, 0};
        // Buttons without text are skipped, and each lambda captures its own which, so every
        // button reports its own slot.
        for (int which : order) {
            if (buttonTexts[which] == null) {
                continue;
            }
            Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
            button.setText(buttonTexts[which]);
            button.setOnClickListener(v -> onButton(which, v));
            bar.addView(button);
        }
        // The bar is left out when no button has text.
        if (bar.getChildCount() > 0) {
            root.addView(bar);
        }
        return root;
    }

    private Result result() {
        Result result = new Result();
        String[] texts = new String[inputs.size()];
        for (int i = 0; i < texts.length; i++) {
            EditText edit = inputs.get(i).view;
            // Before buildContent has run, the input's initial text is used instead.
            texts[i] = edit == null ? inputs.get(i).text : edit.getText().toString();
        }
        result.inputs = texts;
        result.values = texts;
        // False when no checkbox was shown.
        result.checked = checkBox != null && checkBox.isChecked();
        if (listView != null && choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
            SparseArray<Boolean> positions = new SparseArray<>();
            // The returned array also holds positions that were unchecked again, with the value
            // false, so only true entries are kept; {0:true, 2:false, 3:true} gives [0, 3].
            android.util.SparseBooleanArray states = listView.getCheckedItemPositions();
            for (int i = 0; states != null && i < states.size(); i++) {
                if (states.valueAt(i)) {
                    positions.put(states.keyAt(i), true);
                }
            }
            int[] checked = new int[positions.size()];
            for (int i = 0; i < checked.length; i++) {
                checked[i] = positions.keyAt(i);
            }
            Arrays.sort(checked);
            result.checkedItems = checked;
        } else {
            // Any other mode, or a list that was never built, gives an empty array rather than
            // null.
            result.checkedItems = new int[0];
        }
        return result;
    }

    private void onButton(int which, View view) {
        View.OnClickListener listener = buttonListeners[which];
        // The result is collected from the current content before the window is dismissed.
        Result result = result();
        // Negative and neutral always close the window; positive closes it only when autoDismiss
        // is true.
        if (which != 0 || autoDismiss) {
            dismiss();
        }
        // An OnButtonClickListener gets the result; a plain listener gets only the view.
        if (listener instanceof OnButtonClickListener) {
            ((OnButtonClickListener) listener).onClick(view, result);
        } else if (listener != null) {
            listener.onClick(view);
        }
    }

    // Showing

    public DialogBuilder show() {
        if (dialog == null) {
            dialog = new Dialog(context);
            // The builder's own title view takes the place of the window title.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(buildContent());
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setOnDismissListener(dismissListener);
        }
        dialog.show();
        // On every call, the width is applied after show(), and only when it is set and a window
        // exists.
        if (width > 0 && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return this;
    }

    private DialogBuilder popupAt(View anchor, boolean dropDown) {
        // Content is built anew for each popup, replacing the listView, adapter and checkBox that
        // result() and updateItems use.
        View content = buildContent();
        // Popup content gets an opaque background resolved from the theme.
        content.setBackground(new ColorDrawable(resolveBackground()));
        // The last argument makes the popup focusable, so its inputs can take text and the back
        // key closes it.
        popup = new PopupWindow(content, width > 0 ? width : dp(220), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(canceledOnTouchOutside);
        popup.setElevation(dp(8));
        if (dismissListener != null) {
            // The dismiss listener gets null, since a popup has no DialogInterface.
            popup.setOnDismissListener(() -> dismissListener.onDismiss(null));
        }
        if (dropDown) {
            popup.showAsDropDown(anchor);
        } else {
            // NO_GRAVITY puts the popup's top-left corner at the anchor's centre in window
            // coordinates; an anchor at (100, 200) sized 80 by 40 gives (140, 220).
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, locationX(anchor), locationY(anchor));
        }
        return this;
    }

    private static int locationX(View anchor) {
        int[] at = new int[2];
        anchor.getLocationInWindow(at);
        return at[0] + anchor.getWidth() / 2;
    }

    private static int locationY(View anchor) {
        int[] at = new int[2];
        anchor.getLocationInWindow(at);
        return at[1] + anchor.getHeight() / 2;
    }

    private int resolveBackground() {
        TypedValue value = new TypedValue();
        // resolveAttribute follows references; a value that ends up as anything other than a
        // colour falls back to opaque white.
        if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0xFFFFFFFF;
    }

    /** Shows the content as a popup over the middle of the anchor. */
    public DialogBuilder showAsPopup(View anchor) {
        return popupAt(anchor, false);
    }

    /** Shows the content as a popup below the anchor. */
    public DialogBuilder showAsDropDown(View anchor) {
        return popupAt(anchor, true);
    }

    public void dismiss() {
        // Each window is closed only while it is showing, so with neither shown this does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    public boolean isShowing() {
        return (dialog != null && dialog.isShowing()) || (popup != null && popup.isShowing());
    }
}
