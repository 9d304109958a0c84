/*
 * Confirmation dialog with an OK button, an optional Cancel button, a content text and an optional
 * title. onCreate restores title, content and the cancelable flag from saved state.
 * onActivityCreated then reads them from the arguments, which win when present. onDestroyView
 * writes the current values back into the arguments, so a rebuilt view shows the same text. Each
 * button dismisses first, then calls its listener if one is set, then calls an overridable hook.
 */
package com.brivitor.tw.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.brivitor.tw.R;

public class ConfirmDialog extends BaseDialogFragment {



    private OnConfirmListener confirmListener;
    private OnCancelListener cancelListener;

    private View rootView;
    /**
     * Defaults to true; newArguments never stores "isCancel", so the flag turns false only when
     * that key is put into the arguments or the saved state.
     */
    private boolean cancelable = true;
    TextView okButton;
    TextView cancelButton;
    TextView contentView;
    TextView titleContentView;
    View titleView;
    private String title;
    private String content;
    private int dialogStyle = 1;

    /**
     * Builds the bundle a caller hands to setArguments; readArguments ignores it, and the values
     * are read later in onActivityCreated.
     */
    public Bundle newArguments(String title, String content) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        return args;
    }

    @Override
    public void readArguments(Bundle arguments) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cancelable = savedInstanceState.getBoolean("isCancel", true);
            content = savedInstanceState.getString("content");
            title = savedInstanceState.getString("title");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("isCancel", cancelable);
            outState.putString("title", title);
            outState.putString("content", content);
        }
    }

    @Override
    public View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.dialog_confirm, container);
        okButton = (TextView) rootView.findViewById(R.id.ok);
        cancelButton = (TextView) rootView.findViewById(R.id.cancel);
        contentView = (TextView) rootView.findViewById(R.id.content);
        titleContentView = (TextView) rootView.findViewById(R.id.title_content);
        titleView = rootView.findViewById(R.id.title);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
                // The hook runs after the listener, so an override sees any effect the listener
                // already had.
                onConfirmClicked();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
                onCancelClicked();
            }
        });
        // Checked here and again in onActivityCreated, because the flag can change when the
        // arguments are read after this view is built.
        if (!cancelable) {
            cancelButton.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            cancelable = args.getBoolean("isCancel", true);
            content = args.getString("content");
        }
        contentView.setText(content);
        // A null or empty title hides the whole title area instead of showing blank text.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleContentView.setText(title);
        }
        if (!cancelable) {
            cancelButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // Copying the fields back into the arguments lets onActivityCreated restore them when the
        // view is recreated while the fragment lives on.
        Bundle args = getArguments();
        if (args != null) {
            args.putBoolean("isCancel", cancelable);
            args.putString("title", title);
            args.putString("content", content);
        }
        super.onDestroyView();
    }

    protected void onConfirmClicked() {
    }

    protected void onCancelClicked() {
    }

    public void setConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public interface OnCancelListener{
        void onCancel();
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
