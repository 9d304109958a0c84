/*
 * Inflates a layout once and caches lookups of its child views by id in a SparseArray, with
 * chained helpers for setting text and click listeners.
 */
package com.brivitor.tw.dialog;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class ViewHolder {
    private final SparseArray<View> views;
    private View rootView;

    private ViewHolder(Context context, int layoutId) {
        this.views = new SparseArray<>();
        this.rootView = View.inflate(context, layoutId, null);
    }

    public static ViewHolder create(Context context, int layoutRes) {
        return new ViewHolder(context, layoutRes);
    }

    public View getRootView() {
        return this.rootView;
    }

    /**
     * The view for viewId must be a TextView, or the cast throws ClassCastException.
     */
    public ViewHolder setText(int viewId, CharSequence text) {
        ((TextView)this.findView(viewId)).setText(text);
        return this;
    }

    public ViewHolder setOnClickListener(int viewId, View.OnClickListener click) {
        View view = this.findView(viewId);
        view.setOnClickListener(click);
        return this;
    }

    // Looks the view up once and caches it by id
    public <T extends View> T findView(int viewId) {
        View view = this.views.get(viewId);
        // A miss stores whatever findViewById returns, so an id missing from the layout caches
        // null and is looked up again on every call.
        if(view == null) {
            view = this.rootView.findViewById(viewId);
            this.views.put(viewId, view);
        }

        return (T) view;
    }
}
