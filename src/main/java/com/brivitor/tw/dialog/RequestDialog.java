/*
 * Request dialog that cannot be cancelled. Its OK button moves a ViewAnimator to its next child
 * and leaves the dialog open until close or Cancel dismisses it. Title and content are read in
 * readArguments, from saved state in onCreate and again from the arguments in onActivityCreated.
 * onDestroyView writes them back into the arguments, so a rebuilt view keeps the same text. On
 * both buttons the hook runs before the listener.
 */
package com.brivitor.tw.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.brivitor.tw.R;

public class RequestDialog extends BaseDialogFragment {

    private OnOkListener okListener;
    private OnCancelListener cancelListener;
    TextView contentView;
    TextView titleContentView;
    View titleView;
    private String title;
    private String content;

    @Override
    public void readArguments(Bundle arguments) {
        title = arguments.getString("title");
        content = arguments.getString("content");
    }

    @Override
    public View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // Back presses and outside taps cannot dismiss, so Cancel and close are the only exits.
       setCancelable(false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View root = inflater.inflate(R.layout.dialog_request, container);
        getDialog().setTitle(title);
        final TextView okButton = (TextView) root.findViewById(R.id.ok);
        TextView cancelButton = (TextView) root.findViewById(R.id.cancel);
        contentView = (TextView) root.findViewById(R.id.content);
        titleView = root.findViewById(R.id.title);
        titleContentView = (TextView) root.findViewById(R.id.title_content);
        final ViewAnimator animator = (ViewAnimator) root.findViewById(R.id.view_animator);
        // Uses the fields set by readArguments, so the text shows even before onActivityCreated
        // fills it in again.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleContentView.setText(title);
        }
        contentView.setText(content);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animator switches first, so the hook and listener run with the next child
                // already on screen and receive the clicked button.
                animator.showNext();
                onOkClicked(v);
                if (okListener != null) {
                    okListener.onOk(v);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying, so the hook and listener run after the dialog has
                // started closing.
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                onCancelClicked();
                if (cancelListener != null) {
                    cancelListener.onCancel(v);
                }
            }
        });
        return root;
    }

    /**
     * Lets callers close the dialog after the OK step, since OK itself never dismisses.
     */
    public void close() {
        if (this != null) {
            dismiss();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Values from the arguments replace those restored in onCreate whenever both exist.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            content = args.getString("content");
        }
        contentView.setText(content);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleContentView.setText(title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            content = savedInstanceState.getString("content");
            title = savedInstanceState.getString("title");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putString("title", title);
            outState.putString("content", content);
        }
    }

    @Override
    public void onDestroyView() {
        // Stores the current text back into the arguments, so onActivityCreated restores it when
        // the view is rebuilt.
        Bundle args = getArguments();
        if (args != null) {
            args.putString("title", title);
            args.putString("content", content);
        }
        super.onDestroyView();
    }

    protected void onOkClicked(View v) {
    }

    protected void onCancelClicked() {
    }

    public interface OnCancelListener {
        void onCancel(View btn);
    }

    public interface OnOkListener {
        void onOk(View btn);
    }
}
