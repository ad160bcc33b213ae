/*
 * Builds its views in code: a three-column grid, an empty text and a centered progress spinner
 * stacked in one frame. The adapter, empty text and cancel flag live in fields, so they can be set
 * before or after the views exist; updateViews brings the views in line with them on each change
 * and once when the views are made. While no adapter is set and progress isn't cancelled, the
 * spinner shows and the empty text is hidden; otherwise the grid gets the adapter and shows the
 * empty text when it has no items.
 */
package com.welrerio.se.download.market;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A fragment with a grid: a progress spinner shows until an adapter is set or the progress is
 * cancelled, then the grid, or the empty text when the grid has nothing.
 */
public class GridFragment extends Fragment {
    /** The ordinal is the type column of the FileURLInfo and Theme tables. */
    public enum Category {
        /**
         * Adding or moving a constant shifts ordinals already written to rows, so new ones go at
         * the end.
         */
        OBJECT, THEME, DEFAULT_THEME
    }

    public enum Location {
        ONLINE, LOCAL
    }

    private GridView mGridView;
    private TextView mEmptyView;
    private ProgressBar mProgressBar;
    private ListAdapter mAdapter;
    private CharSequence mEmptyText;
    private boolean mProgressCancelled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        mGridView = new GridView(getActivity());
        mGridView.setNumColumns(3);
        mEmptyView = new TextView(getActivity());
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setText(mEmptyText);
        mProgressBar = new ProgressBar(getActivity());
        root.addView(mGridView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(mEmptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(mProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        updateViews();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the views dropped, updateViews and setEmptyText skip them until onCreateView builds
        // new ones; the adapter, text and flag survive.
        mGridView = null;
        mEmptyView = null;
        mProgressBar = null;
    }

    private void updateViews() {
        if (mGridView == null) {
            return;
        }
        // Example: before setGridAdapter or cancelProgress, loading is true; after cancelProgress
        // with no adapter, the grid gets a null adapter and the empty text shows.
        boolean loading = mAdapter == null && !mProgressCancelled;
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mGridView.setAdapter(mAdapter);
            mGridView.setEmptyView(mEmptyView);
        }
    }

    public void setGridAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        updateViews();
    }

    public GridView getGridView() {
        return mGridView;
    }

    public void setEmptyText(CharSequence text) {
        mEmptyText = text;
        if (mEmptyView != null) {
            mEmptyView.setText(text);
        }
    }

    public void cancelProgress() {
        mProgressCancelled = true;
        updateViews();
    }
}
