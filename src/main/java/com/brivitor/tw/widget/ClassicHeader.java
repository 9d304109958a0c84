/*
 * Builds its views in code, with no layout file: a 24 dp spinner to the left of a column holding
 * the state line and the last-update line. The refresh layout drives it. onStateChanged swaps the
 * text and the spinner as the pull moves through its states, and onFinish stamps the time and
 * tells the layout how long to keep the header open.
 */
package com.brivitor.tw.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitor.tw.R;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import java.text.DateFormat;
import java.util.Date;

/**
 * The pull-to-refresh header of the sign-in and invite pages: a spinner while refreshing, a line
 * that follows the pull ("Pull down to refresh", "Release to refresh", "Refreshing...",
 * "Refresh completed") and the time of the last update.
 */
public class ClassicHeader extends LinearLayout implements RefreshHeader {

    /** How long "Refresh completed" stays in sight. */
    private static final int FINISH_SHOWN_MS = 500;

    private final ProgressBar progress;
    private final TextView title;
    private final TextView lastUpdate;

    public ClassicHeader(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        // Converts 24 dp to pixels: at density 2.0 the spinner is 48 px square, and the text
        // column sits half that (24 px) to its right.
        int size = (int) (24 * context.getResources().getDisplayMetrics().density);
        addView(progress, new LayoutParams(size, size));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        title = new TextView(context);
        title.setTextColor(Color.DKGRAY);
        title.setTextSize(15);
        title.setText(R.string.header_pull_down);
        lastUpdate = new TextView(context);
        lastUpdate.setTextColor(Color.GRAY);
        lastUpdate.setTextSize(12);
        // Stays hidden until the first onFinish, so a header that has never refreshed shows no
        // time.
        lastUpdate.setVisibility(GONE);
        texts.addView(title);
        texts.addView(lastUpdate);
        LayoutParams textsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textsParams.leftMargin = size / 2;
        addView(texts, textsParams);
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Left empty because the text changes with the state, not with how far the user has pulled.
     */
    @Override
    public void onPullingDown(float percent, int offset, int headerHeight, int extendHeight) {
    }

    @Override
    public void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState) {
        switch (newState) {
            case ReleaseToRefresh:
                title.setText(R.string.header_release);
                break;
            case Refreshing:
                progress.setVisibility(VISIBLE);
                title.setText(R.string.header_refreshing);
                break;
            // The spinner goes away as soon as refreshing ends; the time itself is set in
            // onFinish.
            case RefreshFinish:
                progress.setVisibility(GONE);
                title.setText(R.string.header_finish);
                break;
            // Any other state hides the spinner and restores the pull-down text, so the header is
            // ready for the next pull.
            default:
                progress.setVisibility(GONE);
                title.setText(R.string.header_pull_down);
                break;
        }
    }

    @Override
    public int onFinish(RefreshLayout layout, boolean success) {
        // Uses the device's short time format for the current moment, so the line shows a clock
        // time and not the date.
        lastUpdate.setText(getResources().getString(R.string.header_last_update,
                DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date())));
        lastUpdate.setVisibility(VISIBLE);
        // The same delay is returned whether or not the refresh succeeded; success is not used.
        return FINISH_SHOWN_MS;
    }
}
