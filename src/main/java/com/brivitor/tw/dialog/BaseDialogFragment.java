/*
 * Base for dialog fragments that take their settings from a Bundle and build their own view.
 * setArguments passes the bundle to readArguments at once, and onCreateView passes any saved state
 * to readArguments again before calling createDialogView. It also stamps createdTime on attach,
 * clears it on detach, and sets the dialog width on each start.
 */
package com.brivitor.tw.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.sql.Timestamp;

public abstract class BaseDialogFragment extends android.support.v4.app.DialogFragment {
    protected Context activity;
    public Timestamp createdTime;
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Valid only while attached; it is null again after onDetach.
        createdTime = new Timestamp(System.currentTimeMillis());
    }
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            readArguments(args);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            readArguments(savedInstanceState);
        }
        return createDialogView(inflater, container, savedInstanceState);
    }
    protected abstract void readArguments(Bundle arguments);
    protected abstract View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

    }
    @Override
    public void onStart() {
        // The width is applied before super.onStart shows the dialog.
        setDialogWidth();
        super.onStart();
    }

    // Dialog width is 95% of the screen width
    public void setDialogWidth(){
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Takes 5% off the screen width, so 1080 pixels gives 1080 - 54 = 1026; the height keeps
        // its current window value.
        getDialog().getWindow().setLayout(metrics.widthPixels-(int)(metrics.widthPixels*0.05f),getDialog().getWindow().getAttributes().height);
    }

    @Override
    public void onDetach() {
        super.onDetach();
       createdTime=null;
    }
}
