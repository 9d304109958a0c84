/*
 * Shades the image while it is pressed by drawing over it.
 */
package com.brivitor.tw.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A picture cell of the photo grid that darkens while it is pressed.
 */
public class FilterImageView extends ImageView {

    public FilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isPressed()) {
            // An alpha of 96 out of 255 dims the picture by about 38 percent; it is drawn after
            // the image so that it lies on top.
            canvas.drawColor(Color.argb(96, 0, 0, 0));
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Without this invalidate, the shade would not appear or disappear until something else
        // redrew the view.
        invalidate();
    }
}
