/*
 * The owner supplies the frame bitmap and the matrix that maps it. Only setPlayMatrix invalidates,
 * so a new bitmap shows on the next redraw. Touch and key input flow the other way, out to one
 * handler, and the view asks for focus when a handler is set so that keys start arriving.
 */
package com.brivitor.tw.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the cloud phone's screen: draws the latest frame bitmap through the matrix that maps
 * stream pixels to view pixels, and hands touches and hardware keys to the player's handler.
 */
public class PlayerView extends View {

    public interface PlayerEventHandler {
        void onTouch(MotionEvent event);

        void onKeyUp(int keyCode, KeyEvent event);

        void onKeyDown(int keyCode, KeyEvent event);
    }

    private PlayerEventHandler handler;
    private Bitmap bitmap;
    private Matrix matrix;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keys reach a view only while it has focus.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setPlayerEventHandler(PlayerEventHandler handler) {
        this.handler = handler;
        requestFocus();
    }

    public void setPlayBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setPlayMatrix(Matrix matrix) {
        this.matrix = matrix;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until both the bitmap and the matrix are set, and nothing is drawn once
        // the bitmap is recycled.
        if (bitmap != null && matrix != null && !bitmap.isRecycled()) {
            // The engine thread copies into the same bitmap under its lock.
            synchronized (bitmap) {
                canvas.drawBitmap(bitmap, matrix, null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are always consumed, even with no handler, so the whole gesture keeps coming to
        // this view and not to views behind it.
        if (handler != null) {
            handler.onTouch(event);
        }
        return true;
    }

    // Back stays with the activity (its double-press exit); every other key goes to the pad.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (handler == null || keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Returning true marks the key as handled, so the activity does not also act on it.
        handler.onKeyDown(keyCode, event);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (handler == null || keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, event);
        }
        handler.onKeyUp(keyCode, event);
        return true;
    }
}
