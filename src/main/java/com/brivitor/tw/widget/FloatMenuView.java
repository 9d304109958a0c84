/*
 * Floating control that the user drags by its close icon and that docks to the nearest screen edge
 * when released, while a tap toggles between expanded and hidden. Its position lives in the
 * leftMargin and topMargin of the view's FrameLayout.LayoutParams, so it must sit inside a
 * FrameLayout before it is touched. The touch listener drives a small state machine (HIDE, IDLE,
 * MOVE, EXPANDED) that it shares with expand, collapse, hide and resetState, and it reports
 * changes through the optional Callback. The screen size and the control size measured at
 * construction bound every move and docking step.
 */
package com.brivitor.tw.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivitor.tw.R;
import com.brivitor.tw.util.ClickUtil;

public class FloatMenuView extends LinearLayout
{
    int videoLevel;
    private int screenWidth;
    private int screenHeight;
    private View contentView;
    private View floatView;
    private ViewGroup controlContainer;
    private ImageView closeIcon;

    /**
     * Natural size of the control container, measured once in the constructor and used as the
     * control's footprint for all edge bounds.
     */
    private int controlWidth;
    private int controlHeight;

    /**
     * Finger position relative to the control at ACTION_DOWN: X from the control's left edge, Y as
     * the distance to the screen bottom (screenHeight - rawY) minus the top margin; moves are
     * computed from these, not from the previous event.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    /**
     * Margins at ACTION_DOWN; the drag threshold and each move are measured against these rather
     * than against the current position.
     */
    int startLeftMargin;
    int startTopMargin;


    private Callback callback;

    /**
     * Starts as MOVE, so the first tap expands (see toggle).
     */
    private FloatState state;
    private boolean dragging = false;
    private boolean visible = true;

    /**
     * Every call is skipped while no callback is set; onPositionChanged follows both a docked drag
     * and each expand.
     */
    public interface Callback {
        public void onExpanded();
        public void onClose();
        public void onPositionChanged();
    }

    private enum FloatState {
        HIDE, IDLE, MOVE, EXPANDED
    }

    @SuppressLint("InflateParams")
    public FloatMenuView(Context context, int screenWidth, int screenHeight, int videoLevel) {
        super(context);

        this.floatView = this;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.videoLevel = videoLevel;

        contentView = LayoutInflater.from(context).inflate(R.layout.play_view_float_menu, null);
        controlContainer = (ViewGroup) contentView.findViewById(R.id.control_container);

        // Passing 0 for both specs measures unconstrained, so controlWidth and controlHeight are
        // the container's natural size; nothing recomputes them later.
        controlContainer.measure(0, 0);
        controlWidth = controlContainer.getMeasuredWidth();
        controlHeight = controlContainer.getMeasuredHeight();

        state = FloatState.MOVE;
        addView(contentView);
        setupTouchListener(contentView);
    }

    public int getControlWidth() {
        return controlWidth;
    }

    public int getControlHeight() {
        return controlHeight;
    }

    /**
     * The size setters only store the value; the control is not re-docked until the next drag
     * ends.
     */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setVideoLevel(int videoLevel) {
        this.videoLevel = videoLevel;
    }

    /**
     * Only the close icon gets this listener, so it is both drag handle and tap target; returning
     * true consumes every event, so the icon receives the whole gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener(View content) {
        closeIcon = (ImageView) content.findViewById(R.id.imageView_close);
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Every event, moves and the final up included, shows the pressed icon; only hide
                // and resetState switch it back.
                closeIcon.setImageResource(R.drawable.icon_click_on);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatView
                                .getLayoutParams();
                        startLeftMargin = params.leftMargin;
                        startTopMargin = params.topMargin;

                        touchOffsetX = event.getRawX()
                                - params.leftMargin;
                        touchOffsetY = screenHeight
                                - event.getRawY() - params.topMargin;
                        break;
                    case MotionEvent.ACTION_UP:
                        // A gesture is a tap when the finger ends within 8 px of where it went
                        // down on both axes; the start margins cancel out, so this compares raw
                        // movement only.
                        if (!isDragged(touchOffsetX,
                                (event.getRawX() - startLeftMargin),
                                touchOffsetY,
                                screenHeight - event.getRawY()
                                        - startTopMargin)) {
                            // A tap is dropped when isFastClick returns true; otherwise it makes
                            // the same choice as toggle.
                            if (!ClickUtil.isFastClick()) {
                                if (state == FloatState.EXPANDED
                                        || state == FloatState.IDLE) {
                                    collapse();
                                } else {
                                    expand();
                                }
                            }
                            // A tap ends here, with no docking and no position callback.
                            break;
                        }
                        if (state == FloatState.MOVE) {
                            state = FloatState.IDLE;
                        }
                        FrameLayout.LayoutParams finalParams = (FrameLayout.LayoutParams) floatView
                                .getLayoutParams();
                        // Docking snaps to a single wall: leftMargin against half the screen width
                        // picks the left or right side, the top gap against the bottom gap picks
                        // top or bottom, and the smaller remaining gap decides which margin
                        // changes, with ties going to the side wall. Example: screen 1080x1920,
                        // control 100x100, margins 200/1500: bottom gap 320, left half, lower
                        // branch, 200 <= 320, so leftMargin becomes 0.
                        int leftNearestWall = 0;
                        int topNearestWall = 0;

                        // Despite its name, topDistance is the gap between the control's bottom
                        // and the screen bottom; rightDistance is the gap to the right edge.
                        int topDistance = screenHeight - controlHeight
                                - finalParams.topMargin;
                        int rightDistance = screenWidth - controlWidth
                                - finalParams.leftMargin;
                        // 更新float位置

                        if (finalParams.leftMargin <= screenWidth / 2) {
                            if (finalParams.topMargin <= topDistance) {
                                if (finalParams.leftMargin <= finalParams.topMargin) {
                                    // 左上停靠
                                    finalParams.leftMargin = leftNearestWall;
                                } else {
                                    // 上左停靠
                                    finalParams.topMargin = topNearestWall;
                                }
                            } else {
                                if (finalParams.leftMargin <= topDistance) {
                                    // 左下停靠
                                    finalParams.leftMargin = leftNearestWall;

                                } else {
                                    // 下左停靠
                                    finalParams.topMargin = screenHeight
                                            - controlHeight;
                                }
                            }
                        } else {
                            if (finalParams.topMargin <= topDistance) {
                                if (rightDistance <= finalParams.topMargin) {
                                    // 右上停靠
                                    finalParams.leftMargin = screenWidth
                                            - controlWidth;
                                } else {
                                    // 上右停靠
                                    finalParams.topMargin = topNearestWall;
                                }
                            } else {
                                if (rightDistance <= topDistance) {
                                    // 右下停靠
                                    finalParams.leftMargin = screenWidth
                                            - controlWidth;
                                } else {
                                    // 下右停靠
                                    finalParams.topMargin = screenHeight
                                            - controlHeight;
                                }
                            }
                        }

                        // State is MOVE after every drag, so the next tap expands rather than
                        // collapses.
                        state = FloatState.MOVE;
                        floatView.setLayoutParams(finalParams);
                        if (callback != null)
                            callback.onPositionChanged();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Drags are ignored while EXPANDED or HIDE.
                        if (state == FloatState.IDLE || state == FloatState.MOVE) {
                            if (isDragged(touchOffsetX,
                                    event.getRawX() - startLeftMargin,
                                    touchOffsetY,
                                    screenHeight - event.getRawY()
                                            - startTopMargin)) {
                                // The top edge moves as far as the finger has moved down
                                // since it went down.
                                moveView(floatView,
                                        event.getRawX() - touchOffsetX,
                                        startTopMargin + touchOffsetY
                                                - (screenHeight - event.getRawY() - startTopMargin));
                            }
                        }
                        break;
                }
                return true;
            }
        };
        content.findViewById(R.id.imageView_close).setOnTouchListener(touchListener);
    }

    /**
     * Targets outside [0, screenWidth - controlWidth] by [0, screenHeight - controlHeight] are
     * dropped rather than clamped, so a drag past an edge leaves the control at its last in-range
     * spot.
     */
    private void moveView(View view, float x, float y) {
        if (state != FloatState.EXPANDED) {
            if (x < 0 || x > screenWidth - controlWidth || y < 0
                    || y > screenHeight - controlHeight) {

            } else {
                // Within 10 px of an edge the position snaps onto it: x = 7 becomes 0, and with
                // screenWidth 1080 and controlWidth 100, x = 975 becomes 980.
                if (x < 10) {
                    x = 0;
                }
                if (x > screenWidth - controlWidth - 10) {
                    x = screenWidth - controlWidth;
                }
                if (y < 10) {
                    y = 0;
                }
                if (y > screenHeight - controlHeight - 10) {
                    y = screenHeight - controlHeight;
                }
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) view
                        .getLayoutParams();

                // The cast drops the fraction; both values are non-negative here.
                param.leftMargin = (int) x;
                param.topMargin = (int) y;
                state = FloatState.MOVE;
                view.setLayoutParams(param);
            }
        }
    }

    /**
     * The threshold is strict, so a move of exactly 8 px on both axes still counts as a tap.
     */
    private boolean isDragged(float startX, float x, float startY, float y) {
        if (Math.abs(x - startX) > 8 || Math.abs(y - startY) > 8) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the state and the icon change; no callback fires, unlike collapse.
     */
    public void hide() {
        state = FloatState.HIDE;
        closeIcon.setImageResource(R.drawable.icon_click_off);
    }

    /**
     * The state changes even with no callback set; onExpanded runs before onPositionChanged.
     */
    public void expand() {
        state = FloatState.EXPANDED;
        closeIcon.setImageResource(R.drawable.icon_click_on);
        if (callback != null) {
            callback.onExpanded();
            callback.onPositionChanged();
        }
    }

    /**
     * What a tap on the icon does: collapses an open control, else expands it.
     */
    public void toggle() {
        // IDLE counts as open here, while HIDE and MOVE both lead to expand.
        if (state == FloatState.EXPANDED || state == FloatState.IDLE) {
            collapse();
        } else {
            expand();
        }
    }

    /**
     * onClose runs before hide resets the state and the icon.
     */
    private void collapse() {
        if (callback != null) {
            callback.onClose();
        }
        hide();
    }

    /**
     * Always shows the unpressed icon; any state but MOVE becomes HIDE without calling onClose,
     * and MOVE is kept so the next tap still expands.
     */
    public void resetState() {
        if (closeIcon != null) {
            closeIcon.setImageResource(R.drawable.icon_click_off);
        }
        if (state != FloatState.MOVE) {
            hide();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;

    }
}
