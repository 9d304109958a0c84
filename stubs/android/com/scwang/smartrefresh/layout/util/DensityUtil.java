// Part of a small working replacement for SmartRefreshLayout 1.0.x (not served by any registry
// here), under the library's real names, with only what the app and its header use.
package com.scwang.smartrefresh.layout.util;

import android.content.res.Resources;

/** dp to pixel conversion with the screen's density. */
public class DensityUtil {
    private final float density = Resources.getSystem().getDisplayMetrics().density;

    /** dp to pixels, rounded. */
    public int dip2px(float dpValue) {
        return (int) (dpValue * density + 0.5f);
    }
}
