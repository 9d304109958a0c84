/*
 * Base for the app's fragments. It builds the view through the abstract createView, sets up
 * per-instance state in onCreate, and offers helpers that cast the hosting context to an activity.
 * createdAt is replaced by a new Timestamp in onAttach and again in onCreate, and cleared in
 * onDetach. Subclasses hand it to ApiRequest, and isCurrentRequest matches a request against it.
 * onDestroy marks the fragment destroyed and disables the RequestFlag if it is still enabled.
 */
package com.brivitor.tw.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.Tracker;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.http.RequestFlag;
import com.brivitor.tw.dialog.BaseDialogFragment;

import java.sql.Timestamp;

public abstract class BaseFragment extends Fragment {
    protected Context context;
    public Timestamp createdAt;
    protected View rootView;
    protected RequestFlag requestFlag;
    protected boolean destroyed;
    protected Tracker tracker;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        createdAt = new Timestamp(System.currentTimeMillis());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestFlag = new RequestFlag();
        context = getActivity();
        destroyed = false;
        createdAt = new Timestamp(System.currentTimeMillis());
        //初始化Tracker
        tracker = ((BriviTor) getActivity().getApplication()).getTracker();
        Log.i("info","当前的Fragment："+this.getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (requestFlag != null) {
            if (requestFlag.isEnabled()) {
                requestFlag.disable();
            }
        }
        super.onDestroy();
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected FragmentManager obtainFragmentManager() {
        // context is the hosting activity taken in onCreate, so this works only when that activity
        // is an AppCompatActivity.
        return ((AppCompatActivity) context).getSupportFragmentManager();
    }


    public void startIntent(Intent intent) {
        ActivityCompat.startActivity((Activity) context, intent, null);
    }

    protected void showDialogFragment(BaseFragment fragment, BaseDialogFragment dialogFragment, Bundle data) {
        if (data != null){
            dialogFragment.setArguments(data);
        }
        // The dialog can reach the given fragment through getTargetFragment. It is shown with its
        // simple class name as the tag.
        dialogFragment.setTargetFragment(fragment, -1);
        dialogFragment.show(obtainFragmentManager(), dialogFragment.getClass().getSimpleName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        createdAt = null;
    }

    protected boolean isCurrentRequest(ApiRequest request){
        // Compares by reference, not by time value. Only a request built with the very Timestamp
        // object held now matches, so one built before onCreate replaced createdAt fails even when
        // the milliseconds are equal.
        return (request.timestamp == this.createdAt);
    }
}
