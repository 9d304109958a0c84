/*
 * A Dialog with only the base constructor, adding no layout or behaviour of its own.
 */
package com.brivitor.tw.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * A plain dialog shown while the main screen waits; MainActivity only dismisses it.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context);
    }
}
