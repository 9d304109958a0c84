/*
 * Turns on inter-word justification once, at construction; below API 26 the call does not exist,
 * so the text keeps the normal alignment.
 */
package com.brivitor.tw.widget;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose lines are justified (both edges aligned) where the platform can do it.
 */
public class AutoAlignTextView extends TextView {

    public AutoAlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        justify();
    }

    private void justify() {
        if (Build.VERSION.SDK_INT >= 26) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
    }
}
