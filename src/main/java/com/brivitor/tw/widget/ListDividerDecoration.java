/*
 * RecyclerView decoration that draws the theme's list divider after each attached child, below it
 * for vertical lists and to its right for horizontal ones. It reserves matching space through
 * getItemOffsets so dividers sit in the gap rather than over the next item. The orientation set in
 * the constructor picks both the drawing path and the offset axis.
 */
package com.brivitor.tw.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListDividerDecoration extends RecyclerView.ItemDecoration
{
    private static final int[] ATTRS = new int[]{ android.R.attr.listDivider };
    private Drawable divider;
    private int orientation;

    public ListDividerDecoration(Context context, int orientation)
    {
        // The divider is taken from the theme's android:listDivider attribute, and the TypedArray
        // is recycled right after.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
        setOrientation(orientation);
    }

    public void setOrientation(int orientation)
    {
        // Only the two LinearLayoutManager constants are accepted; anything else throws, also when
        // passed to the constructor.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(canvas, parent);
        } else {
            drawHorizontal(canvas, parent);
        }
    }

    /**
     * Each divider spans the parent's width inside its padding and starts below the child's bottom
     * margin; a child ending at 200 with bottomMargin 8 and a 2 px divider gets top 208 and bottom
     * 210.
     */
    public void drawVertical(Canvas canvas, RecyclerView parent)
    {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    /**
     * Mirrors drawVertical on the other axis: full height inside the padding, starting right of
     * each child's right margin, one intrinsic width wide.
     */
    public void drawHorizontal(Canvas canvas, RecyclerView parent)
    {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    /**
     * Every item, the last one included, gets space only at its bottom or right, equal to the
     * divider's intrinsic height or width.
     */
    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
