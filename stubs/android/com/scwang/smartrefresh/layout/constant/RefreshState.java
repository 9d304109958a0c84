// Part of a small working replacement for SmartRefreshLayout 1.0.x (not served by any registry
// here), under the library's real names, with only what the app and its header use.
package com.scwang.smartrefresh.layout.constant;

/** The states a SmartRefreshLayout passes through while it is pulled and released. */
public enum RefreshState {
    None,
    PullDownToRefresh,
    PullToUpLoad,
    ReleaseToRefresh,
    ReleaseToLoad,
    Refreshing,
    Loading,
    RefreshFinish,
    LoadFinish;

    public boolean isHeader() {
        return this == PullDownToRefresh || this == ReleaseToRefresh || this == Refreshing || this == RefreshFinish;
    }

    public boolean isFooter() {
        return this == PullToUpLoad || this == ReleaseToLoad || this == Loading || this == LoadFinish;
    }
}
