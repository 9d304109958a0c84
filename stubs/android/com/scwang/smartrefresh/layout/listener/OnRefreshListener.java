// Part of a small working replacement for SmartRefreshLayout 1.0.x (not served by any registry
// here), under the library's real names, with only what the app and its header use.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/** Told when the user pulls the header down past its height and lets go. */
public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshlayout);
}
