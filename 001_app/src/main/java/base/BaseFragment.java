package base;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmeno.support.widget.SwipeBackLayout;
import com.valmeno.support.widget.TitleBar;

import mark.via.R;
import mark.via.common.widget.ListRecyclerView;

/**
 * A screen: a title bar set up by onSetupTitleBar over the content from onCreateContentView (a
 * list with an empty text by default), inside a layout that can be swiped back. Back goes to
 * onBackPressed, which closes the screen.
 */
public class BaseFragment extends Fragment {

    public RecyclerView recyclerView;
    private TextView emptyView;
    private SwipeBackLayout swipeBackLayout;

    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (shouldInterceptBack()) {
                onBackPressed();
            } else {
                // Hand the press on to the next handler below this screen.
                setEnabled(false);
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
                setEnabled(!isHidden());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TypedArray a = requireContext().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        root.setBackground(a.getDrawable(0));
        a.recycle();
        root.setClickable(true);
        TitleBar titleBar = new TitleBar(requireContext());
        onSetupTitleBar(titleBar);
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(onCreateContentView(inflater, root), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return wrapContentView(root);
    }

    /** The content under the title bar: by default the list in recyclerView and an empty text. */
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        FrameLayout frame = new FrameLayout(requireContext());
        recyclerView = new ListRecyclerView(requireContext());
        recyclerView.setId(android.R.id.list);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView = new TextView(requireContext());
        emptyView.setText(R.string.lists_empty);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        frame.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    /** Runs before the content is made; subclasses set the title and actions here. */
    public void onSetupTitleBar(TitleBar titleBar) {
    }

    /** Puts the view in a swipe-back layout (id R.id.swipe_back_layout) and sets its gesture up. */
    public View wrapContentView(View view) {
        swipeBackLayout = new SwipeBackLayout(requireContext());
        swipeBackLayout.setId(R.id.swipe_back_layout);
        swipeBackLayout.addView(view);
        swipeBackLayout.setOnSwipeBackListener(new SwipeBackLayout.OnSwipeBackListener() {
            @Override
            public boolean canSwipeBack() {
                return isDismissible() && canExit();
            }

            @Override
            public void onSwipeBack() {
                close();
            }
        });
        setupSwipeBack();
        return swipeBackLayout;
    }

    public void setupSwipeBack() {
        if (swipeBackLayout != null) {
            swipeBackLayout.setGestureEnabled(isDraggable());
        }
    }

    public boolean isDraggable() {
        return true;
    }

    public boolean isDismissible() {
        return true;
    }

    public boolean canExit() {
        return !hasUnsavedChanges();
    }

    public boolean hasUnsavedChanges() {
        return false;
    }

    public boolean shouldInterceptBack() {
        return true;
    }

    /** Back closes the screen by default. */
    public void onBackPressed() {
        close();
    }

    public void setEmpty(boolean empty) {
        if (emptyView != null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        backPressedCallback.setEnabled(!hidden);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        swipeBackLayout = null;
        emptyView = null;
    }

    private void close() {
        if (!isAdded()) {
            return;
        }
        FragmentManager manager = getParentFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            requireActivity().finish();
        }
    }
}
