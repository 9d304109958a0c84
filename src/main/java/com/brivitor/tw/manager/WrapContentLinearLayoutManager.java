/*
 * Wraps LinearLayoutManager's layout pass in a try block, so an IndexOutOfBoundsException is
 * logged instead of thrown. Everything else is inherited unchanged.
 */
package com.brivitor.tw.manager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * A LinearLayoutManager that survives a layout pass made while the adapter's list was changed
 * behind its back (the orders screen clears its list on a worker thread): the inconsistency is
 * logged instead of crashing, and the next notify lays the list out again.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("WrapContentLinearLayoutManager", "list changed during layout", e);
        }
    }
}
