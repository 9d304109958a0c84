/*
 * Shows one web page, whose address and title key arrive as intent extras, in a WebView with a
 * back button and a refresh button. PageLoadClient starts ProgressTimer when a page begins
 * loading, and the timer advances the progress bar one step per tick. When the page finishes, the
 * client cancels the timer, resets the count and hides the bar. The timer is created once and
 * reused for every load, and onDestroy cancels it.
 */
package com.brivitor.tw.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitor.tw.R;

public class WebActivity extends BaseActivity {

    /**
     * Shared by the timer ticks and the page-finished handler; it runs from 0 to 100 and goes back
     * to 0 when a page finishes.
     */
    private int progress = 0;
    private ProgressBar progressBar;

    private String url;
    private boolean initialized = false;

    private String title;

    private ProgressTimer progressTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_consult);
        Bundle bundle = getIntent().getExtras();
        url = bundle.getString("mConsultUrl");
        title = bundle.getString("webTitle");
        TextView webTitle = (TextView) findViewById(R.id.web_title);
        // "terms" selects the terms text and any other non-empty value the agreement text; a
        // missing or empty title leaves the layout's own text.
        if (!TextUtils.isEmpty(title)) {
            if (title.equals("terms")) {
                webTitle.setText(context.getResources().getString(R.string.terms_agree));
            } else {
                webTitle.setText(context.getResources().getString(R.string.accord_agree));
            }
        }

        ImageButton refresh = (ImageButton) findViewById(R.id.refresh);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        ImageView back = (ImageView) findViewById(R.id.back);
        final WebView web = (WebView) findViewById(R.id.web_content);
        initWebView(web);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh reloads the address from the intent, not whatever page the user has
                // followed links to.
                web.loadUrl(url);
            }
        });
    }

    @Override
    public void onDestroy() {
        // A page still loading leaves the timer ticking: it stops with the screen.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        super.onDestroy();
    }

    private void initWebView(WebView webView) {
        // The flag makes setup run only once per activity, even if called again.
        if(!initialized) {
            initialized = true;
            if (webView != null) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new PageLoadClient());
                webView.getSettings().setSavePassword(false);
                webView.getSettings().setAppCacheEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.setWebChromeClient(new WebChromeClient());
                // Loading starts here, which fires onPageStarted and so starts the timer.
                webView.loadUrl(url);
            }
        }
    }

    private class ProgressTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public ProgressTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // If the 15 seconds run out before the page finishes, progress is forced to 100 and
            // the bar hides.
            WebActivity.this.progress = 100;
            WebActivity.this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // At one step per 50 ms tick, progress reaches 100 after 100 ticks, about 5 seconds,
            // well inside the 15-second countdown. From then on each tick only hides the bar.
            if (WebActivity.this.progress == 100) {
                WebActivity.this.progressBar.setVisibility(View.GONE);
            } else {
                WebActivity.this.progressBar.setProgress(progress++);
            }
        }

    }

    private class PageLoadClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // One timer is made on the first load and restarted on later ones; start() begins the
            // 15-second countdown again.
            if (progressTimer == null) {
                progressTimer = new ProgressTimer(15 * 1000, 50);
            }
            progressTimer.start();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Resetting progress to 0 lets the next load count from the start.
            progressTimer.cancel();
            progress = 0;
            progressBar.setProgress(100);
            progressBar.setVisibility(View.GONE);
        }
    }
}
