/*
 * Wraps a plain Dialog whose content is inflated through a ViewHolder, and offers chained setters
 * for dimming, a bottom animation and full width or height. The constructor builds the holder,
 * sets its root view as the dialog's content and caches the window. It then hands the holder to
 * bindViews, which subclasses implement to wire up their views.
 */
package com.brivitor.tw.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brivitor.tw.R;

public abstract class BaseDialog  {
    private Dialog dialog;
    private ViewHolder holder;
    private View contentView;
    private Window window;

    public BaseDialog(Context context, int layoutRes) {
        this.holder = ViewHolder.create(context, layoutRes);
        this.contentView = this.holder.getRootView();
        this.dialog = new Dialog(context, R.style.dialog);
        this.dialog.setContentView(this.contentView);
        this.window = this.dialog.getWindow();
        // bindViews runs inside this superclass constructor, before the subclass's field
        // initializers and constructor body, so implementations cannot rely on subclass fields
        // being set.
        this.bindViews(this.holder);
    }

    public BaseDialog show() {
        if(this.dialog != null && !this.dialog.isShowing()) {
            this.dialog.show();
        }

        return this;
    }

    public BaseDialog setDimAmount(double amount) {
        // Values outside 0 to 1 are ignored, leaving the current dim amount unchanged.
        if(!(amount < 0.0D) && !(amount > 1.0D)) {
            WindowManager.LayoutParams params = this.window.getAttributes();
            params.dimAmount = (float)amount;
            this.window.setAttributes(params);
        }

        return this;
    }

    @SuppressLint({"NewApi"})
    public BaseDialog setBottomAnimation() {
        this.window.setWindowAnimations(R.style.window_bottom_in_bottom_out);
        return this;
    }

    public BaseDialog matchWidth() {
        WindowManager.LayoutParams params =this. window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.dialog.onWindowAttributesChanged(params);
        return this;
    }

    public BaseDialog matchHeight() {
        WindowManager.LayoutParams params = this.window.getAttributes();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.dialog.onWindowAttributesChanged(params);
        return this;
    }

    /**
     * dismissDialog repeats the same check, so calling either method on a hidden or absent dialog
     * does nothing.
     */
    public void dismissIfShowing() {
        if(this.dialog != null &&this. dialog.isShowing()) {
            this.dismissDialog();
        }

    }

    public void dismissDialog() {
        if(this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

    }

    public BaseDialog setCanceledOnTouchOutside(boolean flag) {
        this.dialog.setCanceledOnTouchOutside(flag);
        return this;
    }

    public abstract void bindViews(ViewHolder holder);
}
