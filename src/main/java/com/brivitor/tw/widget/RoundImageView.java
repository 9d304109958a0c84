/*
 * Rebuilds a clipping path on every draw from the current size, type and radius, then draws the
 * image inside it; the setters only invalidate. It can only be built in code, because its only
 * constructor takes no attributes.
 */
package com.brivitor.tw.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An ImageView drawn with rounded corners (type 1, radius in dp) or as a circle (type 0).
 */
public class RoundImageView extends ImageView {
    public static final int TYPE_CIRCLE = 0;
    public static final int TYPE_ROUND = 1;

    /**
     * Any value other than TYPE_ROUND, not only TYPE_CIRCLE, draws the circle.
     */
    private int type = TYPE_CIRCLE;
    private int borderRadius;
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setBorderRadius(int radiusDp) {
        this.borderRadius = radiusDp;
        invalidate();
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        if (type == TYPE_ROUND) {
            // borderRadius is stored in dp and converted here: 8 dp at density 3.0 gives 24 px
            // corners.
            float radius = borderRadius * getResources().getDisplayMetrics().density;
            clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        } else {
            clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        }
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
