/*
 * Two-image on/off switch: the track's drawable shows the state, and the thumb slides left or
 * right with an animated translation. A click anywhere on the view toggles it, and setChecked
 * drives both the animation and the track change. The view starts checked, with the duration taken
 * from the switchDuration attribute.
 */
package com.brivitor.tw.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivitor.tw.R;

public class Switch extends FrameLayout implements Checkable
{
    private int duration;
    private ImageView trackView;
    private ImageView thumbView;
    private int thumbWidth;
    /**
     * Null until the constructor's setChecked(true), so that first call always applies and
     * animates.
     */
    private Boolean checkedState = null;

    public Switch(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.Switch, 0, 0);

        try {
            // Duration in milliseconds, 400 when unset.
            duration = typedArray.getInteger(R.styleable.Switch_switchDuration, 400);
        } finally {
            typedArray.recycle();
        }

        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        trackView = new ImageView(context);
        trackView.setImageResource(R.drawable.switch_track_off);
        addView(trackView, layoutParams);

        thumbView = new ImageView(context);
        thumbView.setImageResource(R.drawable.switch_toggle);
        addView(thumbView, layoutParams);

        // This measures the whole frame unconstrained, so thumbWidth is the frame's width rather
        // than the thumb image's, and it sets the slide distance.
        measure(0,0);
        thumbWidth = getMeasuredWidth();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });

        setChecked(true);
    }

    @Override
    public void setChecked(boolean checked)
    {
        // Setting the current value again does nothing, so no animation restarts.
        if (this.checkedState == null || this.checkedState != checked) {
            checkedState = checked;

            if (checkedState) {
                // The slide is one sixth of thumbWidth either way: a width of 120 gives
                // translationX 20 when checked and -20 when not, and integer division drops any
                // remainder.
                ViewCompat.animate(thumbView)
                        .translationX(thumbWidth / 6)
                        .setDuration(duration)
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .start();
                trackView.setImageResource(R.drawable.switch_track_on);
            } else {
                ViewCompat.animate(thumbView)
                        .translationX(-thumbWidth / 6)
                        .setDuration(duration)
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .start();
                trackView.setImageResource(R.drawable.switch_track_off);
            }
        }
    }

    @Override
    public boolean isChecked()
    {
        // Unboxes checkedState, which is set once the constructor finishes.
        return checkedState;
    }

    @Override
    public void toggle()
    {
        setChecked(!checkedState);
    }
}
