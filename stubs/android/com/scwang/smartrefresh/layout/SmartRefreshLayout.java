// A small working replacement for SmartRefreshLayout 1.0.x (not served by any registry here),
// under the library's real names, with only what the app and its header use: pull down past the
// header height and let go to refresh, pull up at the end of the content past the footer height
// and let go to load more; the listeners are told, and the finish calls close header or footer.
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.util.DensityUtil;

/**
 * Drives pulls only from its own touch dispatch and moves every child by one shared translation;
 * the library also follows nested scrolling and flings and has many more settings, so behaviour
 * outside a plain drag may differ.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    /** Content moves half as far as the finger. */
    private static final float DRAG_RATE = 0.5f;
    /** Without a listener a refresh or load ends by itself after this long. */
    private static final int UNHANDLED_FINISH_MS = 2000;

    private int headerHeight;
    private int footerHeight;
    private boolean enableRefresh = true;
    private boolean enableLoadmore = false;
    private boolean enableAutoLoadmore = true;

    private RefreshHeader header;
    private View headerView;
    private final TextView footerView;
    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;

    private RefreshState state = RefreshState.None;
    /** How far the content is moved: above 0 the header is in sight, below 0 the footer. */
    private int spinner;
    private ValueAnimator animator;

    private final int touchSlop;
    private float downX;
    private float downY;
    /** 0 while not dragging, 1 while pulling the header down, -1 while pulling the footer up. */
    private int dragDirection;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DensityUtil density = new DensityUtil();
        headerHeight = density.dip2px(100);
        footerHeight = density.dip2px(60);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipToPadding(false);
        // The library would build its default header here; this stub leaves a blank view, and
        // header stays null until setRefreshHeader runs.
        headerView = new View(context);   // blank until the app sets its header
        addView(headerView, new MarginLayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        // The library puts its default footer view here; this stub shows only a line of fixed
        // English text that follows the state.
        footerView = stateText(context);
        addView(footerView, new MarginLayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
        showFooterState();
    }

    /** The first child that is neither header nor footer. */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child != footerView) {
                return child;
            }
        }
        return null;
    }

    // ---- settings ----

    @Override
    public ViewGroup getLayout() {
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableRefresh(boolean enable) {
        enableRefresh = enable;
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
        return this;
    }

    /** When on, reaching the end of the content by scrolling starts loading without a pull. */
    @Override
    public SmartRefreshLayout setEnableAutoLoadmore(boolean enable) {
        enableAutoLoadmore = enable;
        return this;
    }

    @Override
    public SmartRefreshLayout setHeaderHeightPx(int heightPx) {
        headerHeight = heightPx;
        headerView.getLayoutParams().height = heightPx;
        requestLayout();
        return this;
    }

    @Override
    public SmartRefreshLayout setFooterHeightPx(int heightPx) {
        footerHeight = heightPx;
        footerView.getLayoutParams().height = heightPx;
        requestLayout();
        return this;
    }

    @Override
    public SmartRefreshLayout setRefreshHeader(RefreshHeader newHeader) {
        if (headerView != null) {
            removeView(headerView);
        }
        header = newHeader;
        headerView = newHeader.getView();
        if (headerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) headerView.getParent()).removeView(headerView);
        }
        addView(headerView, 0, new MarginLayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        return this;
    }

    @Override
    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public SmartRefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        loadmoreListener = listener;
        return this;
    }

    @Override
    public boolean isRefreshing() {
        return state == RefreshState.Refreshing;
    }

    @Override
    public boolean isLoading() {
        return state == RefreshState.Loading;
    }

    @Override
    public RefreshState getState() {
        return state;
    }

    // ---- finishing ----

    /** Ends a refresh: the header shows its result for as long as it asks, then closes. */
    @Override
    public SmartRefreshLayout finishRefresh() {
        if (state == RefreshState.Refreshing) {
            setState(RefreshState.RefreshFinish);
            int stay = header.onFinish(this, true);
            Runnable close = new Runnable() {
                @Override
                public void run() {
                    if (state == RefreshState.RefreshFinish) {
                        setState(RefreshState.None);
                        animateSpinner(0);
                    }
                }
            };
            if (stay > 0) {
                postDelayed(close, stay);
            } else {
                close.run();
            }
        }
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadmore() {
        return finishLoadmore(0);
    }

    /** Ends loading more after the given delay: the footer closes. */
    @Override
    public SmartRefreshLayout finishLoadmore(int delayed) {
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                if (state == RefreshState.Loading) {
                    setState(RefreshState.LoadFinish);
                    // LoadFinish lasts no time here: the library keeps the footer open for as long
                    // as the footer's onFinish asks, but no footer is asked.
                    setState(RefreshState.None);
                    animateSpinner(0);
                }
            }
        };
        if (delayed > 0) {
            postDelayed(finish, delayed);
        } else {
            finish.run();
        }
        return this;
    }

    // ---- measuring and layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = content();
        int width = getSuggestedMinimumWidth();
        int height = getSuggestedMinimumHeight();
        if (content != null && content.getVisibility() != GONE) {
            measureChildWithMargins(content, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            width = Math.max(width, content.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
                    + getPaddingLeft() + getPaddingRight());
            height = Math.max(height, content.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                    + getPaddingTop() + getPaddingBottom());
        }
        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);
        int inner = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        headerView.measure(inner, MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
        footerView.measure(inner, MeasureSpec.makeMeasureSpec(footerHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = r - l - getPaddingRight();
        int bottom = b - t - getPaddingBottom();
        View content = content();
        if (content != null && content.getVisibility() != GONE) {
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            int cl = left + lp.leftMargin;
            int ct = top + lp.topMargin;
            content.layout(cl, ct, cl + content.getMeasuredWidth(), ct + content.getMeasuredHeight());
        }
        headerView.layout(left, top - headerHeight, right, top);
        footerView.layout(left, bottom, right, bottom + footerHeight);
        applySpinner();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    // ---- touch ----

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View content = content();
        if (!isEnabled() || content == null) {
            return super.dispatchTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragDirection = 0;
                super.dispatchTouchEvent(event);
                // Keeps the rest of the gesture coming even when the content takes no touches.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = event.getY() - downY;
                float dx = event.getX() - downX;
                if (dragDirection == 0 && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)
                        && state == RefreshState.None) {
                    if (dy > 0 && enableRefresh && !content.canScrollVertically(-1)) {
                        dragDirection = 1;
                    } else if (dy < 0 && enableLoadmore && !content.canScrollVertically(1)) {
                        dragDirection = -1;
                    }
                    if (dragDirection != 0) {
                        // The pull starts here: the content lets go of the gesture.
                        downY = event.getY();
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (dragDirection == 0) {
                    return super.dispatchTouchEvent(event);
                }
                // The pull follows the finger at a fixed half rate with no limit, where the
                // library damps it more and more beyond the header toward a maximum drag height.
                int offset = (int) ((event.getY() - downY) * DRAG_RATE);
                moveSpinner(dragDirection > 0 ? Math.max(0, offset) : Math.min(0, offset));
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragDirection != 0) {
                    dragDirection = 0;
                    release();
                    return true;
                }
                boolean handled = super.dispatchTouchEvent(event);
                // Loading starts by itself only when a finger lifts at the end; a fling that
                // reaches the end after the lift does not start it, unlike the library, which
                // watches the scrolling itself.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && enableAutoLoadmore && enableLoadmore
                        && state == RefreshState.None && content.canScrollVertically(-1)
                        && !content.canScrollVertically(1)) {
                    // Scrolled to the very end of a content longer than the screen.
                    startLoading();
                }
                return handled;
            default:
                return super.dispatchTouchEvent(event);
        }
    }

    private void moveSpinner(int offset) {
        spinner = offset;
        applySpinner();
        if (offset > 0) {
            setState(offset >= headerHeight ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
            // headerHeight is passed again as the extend height; the library passes how far past
            // the header its drag limit still lets the pull go.
            header.onPullingDown(offset / (float) headerHeight, offset, headerHeight, headerHeight);
        } else if (offset < 0) {
            setState(-offset >= footerHeight ? RefreshState.ReleaseToLoad : RefreshState.PullToUpLoad);
        } else {
            setState(RefreshState.None);
        }
    }

    private void release() {
        if (state == RefreshState.ReleaseToRefresh) {
            setState(RefreshState.Refreshing);
            animateSpinner(headerHeight);
            if (refreshListener != null) {
                refreshListener.onRefresh(this);
            } else {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishRefresh();
                    }
                }, UNHANDLED_FINISH_MS);
            }
        } else if (state == RefreshState.ReleaseToLoad) {
            startLoading();
        } else {
            setState(RefreshState.None);
            animateSpinner(0);
        }
    }

    private void startLoading() {
        setState(RefreshState.Loading);
        animateSpinner(-footerHeight);
        if (loadmoreListener != null) {
            loadmoreListener.onLoadmore(this);
        } else {
            finishLoadmore(UNHANDLED_FINISH_MS);
        }
    }

    private void setState(RefreshState newState) {
        if (state != newState) {
            RefreshState old = state;
            state = newState;
            if (header != null) {   // a layout that only loads more has none
                header.onStateChanged(this, old, newState);
            }
            showFooterState();
        }
    }

    private void showFooterState() {
        switch (state) {
            case ReleaseToLoad:
                footerView.setText("Release to load more");
                break;
            case Loading:
                footerView.setText("Loading...");
                break;
            case LoadFinish:
                footerView.setText("Load finished");
                break;
            default:
                footerView.setText("Pull up to load more");
                break;
        }
    }

    private void animateSpinner(int to) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(spinner, to);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                spinner = (Integer) animation.getAnimatedValue();
                applySpinner();
            }
        });
        animator.start();
    }

    private void applySpinner() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(spinner);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    private static TextView stateText(Context context) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.DKGRAY);
        text.setTextSize(14);
        return text;
    }
}
