/*
 * Wraps whatever view a subclass builds in onSubCreateView inside a SwipeRefreshLayout subclass.
 * Pull-to-refresh then starts only when the RecyclerView with id course_recycler_view is at its
 * top or is not visible. onCreateView is final, so every subclass goes through this wrapping. The
 * refresh accessors all delegate to mSwipeRefreshLayout, which is null until onCreateView has run.
 */
package com.landeto.cedmobile.view.fragment.template;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landeto.cedmobile.R;

import roboguice.fragment.RoboFragment;

public abstract class SwipeRefreshRoboListFragment extends RoboFragment {

    /**
     * Created in onCreateView, so any accessor called before that dereferences null.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        View view = onSubCreateView(inflater, container, savedInstanceState);
        // The container must be non-null, because its context is used to build the layout.
        mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        // A width and height of -1 are MATCH_PARENT, so the content fills the refresh layout.
        mSwipeRefreshLayout.addView(view, -1, -1);
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        return mSwipeRefreshLayout;
    }

    protected abstract View onSubCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
        mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);
    }

    public boolean isRefreshing() {
        return mSwipeRefreshLayout.isRefreshing();
    }

    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    public void setColorScheme(int color1, int color2, int color3, int color4) {
        mSwipeRefreshLayout.setColorSchemeColors(color1, color2, color3, color4);
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    /**
     * Returns whether the recyclerView will be allowed to scroll up or not.
     *
     * @param recyclerView The recyclerView to check.
     * @return Whether the recyclerView can scroll up or not.
     */
    private static boolean canRecyclerViewScrollUp(RecyclerView recyclerView) {
        // The layout manager must be a LinearLayoutManager or the cast throws. The first visible
        // position is only read in the fallback branch.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
        // A direction of -1 asks whether the view can still scroll toward its top.
        if (Build.VERSION.SDK_INT >= 14) {
            return ViewCompat.canScrollVertically(recyclerView, -1);
        } else {
            // It can scroll up if the first visible item is past position 0, or if its top sits
            // above the top padding. For example, position 0 with top -10 and padding 0 gives
            // true.
            return recyclerView.getChildCount() > 0 &&
                    (firstVisibleItemPosition > 0 || recyclerView.getChildAt(0).getTop() < recyclerView.getPaddingTop());

        }
    }

    public RecyclerView getRecyclerView() {
        // The view is looked up on every call. findViewById returns null when no view has this id.
        return (RecyclerView) mSwipeRefreshLayout.findViewById(R.id.course_recycler_view);
    }

    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            RecyclerView recyclerView = getRecyclerView();
            // A hidden or gone list reports false, so the refresh gesture stays available.
            if (recyclerView.getVisibility() == View.VISIBLE) {
                return canRecyclerViewScrollUp(recyclerView);
            } else {
                return false;
            }
        }
    }
}
