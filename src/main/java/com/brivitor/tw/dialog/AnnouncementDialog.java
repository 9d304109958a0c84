/*
 * Shows a list of notice messages one at a time in a dialog fragment that cannot be cancelled, and
 * reports each shown message to the server. The list arrives through a bundle built by
 * createArguments and read back in readArguments; createDialogView then renders the first message.
 * showNext steps an index through the list and swaps the Next button for OK on the last message.
 * updateLayoutHeight resizes the dialog for the current message. OK and the close icon both
 * dismiss, but only OK calls the source listener.
 */
package com.brivitor.tw.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitor.tw.R;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.bean.Message;

import java.io.Serializable;
import java.util.List;

@SuppressLint("ValidFragment")
public class AnnouncementDialog extends BaseDialogFragment {
    private ImageView cancelButton;
    private TextView okButton;
    private TextView nextButton;
    private TextView contentView;
    private TextView titleView;
    private String title;
    private View rootView;
    private int index;
    private DisplayMetrics metrics;
    private OnSourceListener listener;
    private Context context;
    private LinearLayout dialogLayout;
    private List<Message> messages;

    public AnnouncementDialog() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Context, metrics and listener are set only here; the no-argument constructor leaves them
     * null, yet updateLayoutHeight reads metrics and the OK button calls listener.
     */
    public AnnouncementDialog(Context context, DisplayMetrics metrics, OnSourceListener listener) {
        this.context = context;
        this.metrics = metrics;
        this.listener = listener;
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do not dismiss, so the buttons are the only way out.
        setCancelable(false);
        rootView = inflater.inflate(R.layout.dialog_announcement, null);
        okButton = (TextView) rootView.findViewById(R.id.ok);
        dialogLayout = (LinearLayout) rootView.findViewById(R.id.dialog_layout);
        // Sized for the message at the current index; dialogLayout must already be found, or the
        // method does nothing.
        updateLayoutHeight();
        contentView = (TextView) rootView.findViewById(R.id.content);
        cancelButton = (ImageView) rootView.findViewById(R.id.dialog_cancel);
        titleView = (TextView) rootView.findViewById(R.id.title);
        nextButton = (TextView) rootView.findViewById(R.id.next);
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // With more than one message the user pages with Next and OK appears only at the end; a
        // single message shows OK straight away.
        if (null != messages) {
            if (messages.size() > 1) {
                nextButton.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
            }
        }
        index = 0;
        if (null != messages) {
            contentView.setText(messages.get(index).getNoticeContent());
            titleView.setText(messages.get(index).getNoticeTitle());
            // Reports the first message to the server as soon as it is displayed; this call passes
            // the extra "notice_" argument to ApiRequest, unlike the call in showNext.
            ServerApi.getInstance().updateUserNotice(context, messages.get(index).getUserNoticeId(), messages.get(index).getNoticeId(), new ApiRequest(createdTime, "notice_"));
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
                // The fixed source string is sent only after the dialog is dismissed.
                listener.onSource("数据来自：上");
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNext();
            }
        });
        return rootView;
    }

    protected void close() {
        dismiss();
    }

    /**
     * Advances the index, resizes, shows the message there and reports it to the server; once the
     * index reaches the last position, Next is hidden and OK is shown in its place.
     */
    protected void showNext() {
        index++;
        updateLayoutHeight();
        if (null != messages) {
            titleView.setText(messages.get(index).getNoticeTitle());
            contentView.setText(messages.get(index).getNoticeContent());
            ServerApi.getInstance().updateUserNotice(context, messages.get(index).getUserNoticeId(), messages.get(index).getNoticeId(), new ApiRequest(createdTime));
            if (index == messages.size() - 1) {
                nextButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void readArguments(Bundle arguments) {
        title = arguments.getString("title");
        messages = (List<Message>) arguments.getSerializable("messages");
    }

    public Bundle createArguments(String title, List<Message> content) {
        Bundle args = new Bundle();
        args.putString("title", title);
        // The cast needs a serializable List implementation such as ArrayList; any other list
        // throws ClassCastException here.
        args.putSerializable("messages", (Serializable) content);
        return args;
    }

    // Long notices take 70% of the screen height, short ones wrap their content
    public void updateLayoutHeight() {
        if (dialogLayout != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dialogLayout
                    .getLayoutParams();
            if (messages != null) {
                // The threshold counts characters in the content: more than 500 fixes the height
                // at 70% of the screen, so a screen 1920 pixels high gives 1344; shorter text
                // wraps its content.
                if (messages.get(index).getNoticeContent().length() > 500) {
                    params.height = (int) (metrics.heightPixels * 0.7);
                } else {
                    params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                }
            }
            if (params != null) {
                dialogLayout.setLayoutParams(params);
            }
        }
    }

    public interface OnSourceListener {
        void onSource(String source);
    }
}
