/*
 * Sizes itself to fit its dots exactly and draws them centred in its width and height. Changes to
 * radius or spacing remeasure the view, while changes to colour or page only repaint it.
 */
package com.brivitor.tw.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots: the current page filled with the fill colour, the others with the stroke
 * colour.
 */
public class Xcircleindicator extends View {
    private int count;
    private int currentPage;
    /**
     * radius and circleInterval are raw pixels, not dp.
     */
    private int radius = 10;
    private int circleInterval = 20;
    private int strokeColor = 0xFFBDBDBD;
    private int fillColor = 0xFF1565C0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Xcircleindicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Sets the number of dots; the second value is not used. */
    public void initData(int count, int unused) {
        // A count of 0 or less draws nothing and measures to the padding alone.
        this.count = count;
        requestLayout();
        invalidate();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setCircleInterval(int circleInterval) {
        this.circleInterval = circleInterval;
        requestLayout();
        invalidate();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        invalidate();
    }

    /**
     * A page outside 0 to count-1 leaves every dot in the stroke colour.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    private int contentWidth() {
        // Example: 4 dots with radius 10 and interval 20 give 4*20 + 3*20 = 140 px.
        return count <= 0 ? 0 : count * 2 * radius + (count - 1) * circleInterval;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(contentWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(2 * radius + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Starts at the first dot's centre. In a 200 px wide view with content 140, x = 30 + 10 =
        // 40, and then 80, 120 and 160, stepping by 2*radius + interval = 40.
        float x = (getWidth() - contentWidth()) / 2f + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == currentPage ? fillColor : strokeColor);
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + circleInterval;
        }
    }
}
