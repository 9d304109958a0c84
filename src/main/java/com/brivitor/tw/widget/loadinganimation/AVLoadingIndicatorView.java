/*
 * Animates without an animator. Each draw picks the lit dot from the uptime clock and, while the
 * view is visible, schedules the next draw one step later, so the loop stops by itself once hide()
 * makes the view GONE.
 */
package com.brivitor.tw.widget.loadinganimation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading indicator: three dots, one of them lit in turn, redrawn while the view is shown.
 * show() makes it visible and starts it, hide() stops it and removes it from the layout.
 */
public class AVLoadingIndicatorView extends View {

    private static final long STEP_MS = 150;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int indicatorColor = 0xFF42A5F5;

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Each dot gets a sixth of the inner width. The radius is 80% of the smaller of that and
        // half the height, so a 120×30 area gives min(20, 15)*0.8 = 12 px.
        float radius = Math.min(width / 6f, height / 2f) * 0.8f;
        float cy = getPaddingTop() + height / 2f;
        // Every 150 ms the lit index moves through 0, 1 and 2 and wraps; because it comes from the
        // clock, skipped frames do not slow the cycle.
        int lit = (int) ((SystemClock.uptimeMillis() / STEP_MS) % 3);
        for (int i = 0; i < 3; i++) {
            paint.setColor(indicatorColor);
            paint.setAlpha(i == lit ? 255 : 90);
            // Centres fall at 1/6, 3/6 and 5/6 of the inner width.
            float cx = getPaddingLeft() + width * (2 * i + 1) / 6f;
            canvas.drawCircle(cx, cy, radius, paint);
        }
        if (getVisibility() == VISIBLE) {
            postInvalidateDelayed(STEP_MS);
        }
    }
}
