// Part of a small working replacement for SmartRefreshLayout 1.0.x (not served by any registry
// here), under the library's real names, with only what the app and its header use.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/** Told when the user pulls the footer up past its height (at the end of the content) and lets go. */
public interface OnLoadmoreListener {
    void onLoadmore(RefreshLayout refreshlayout);
}
