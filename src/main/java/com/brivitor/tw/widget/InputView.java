/*
 * Forwards the whole text after every edit to one optional listener, passing itself so that one
 * listener can serve several boxes.
 */
package com.brivitor.tw.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * One box of a code typed in parts: it tells its listener its whole text after every change.
 */
public class InputView extends EditText {

    public interface OnCodeInputListener {
        void onCodeChanged(EditText editView, String content);
    }

    private OnCodeInputListener listener;

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextStyle);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With no listener set, edits are simply not reported, so the view works before
                // setListener is called; setText from code also reaches this callback.
                if (listener != null) {
                    listener.onCodeChanged(InputView.this, s.toString());
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; null stops the callbacks.
     */
    public void setListener(OnCodeInputListener listener) {
        this.listener = listener;
    }
}
