// Part of a small working replacement for SmartRefreshLayout 1.0.x (not served by any registry
// here), under the library's real names, with only what the app and its header use.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;

/**
 * A pull-to-refresh header. The layout adds getView() above its content, tells the header how far
 * it is pulled and each change of state, and asks it how long to stay open once refreshing ends.
 */
public interface RefreshHeader {
    /** The view shown above the content; the layout gives it the header height. */
    View getView();

    /**
     * Called while the header is pulled into sight.
     *
     * @param percent      offset / headerHeight (1 or more means a release starts refreshing)
     * @param offset       pixels of the header in sight
     * @param headerHeight the header height in pixels
     * @param extendHeight how far beyond the header height it may still be pulled
     */
    void onPullingDown(float percent, int offset, int headerHeight, int extendHeight);

    /** Called on every change of state (pulled, ready to release, refreshing, finished, none). */
    void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState);

    /**
     * Called when refreshing ends.
     *
     * @return how many milliseconds the header stays open (showing its result) before it closes
     */
    int onFinish(RefreshLayout layout, boolean success);
}
