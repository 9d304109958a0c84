/*
 * Shows the network check by hosting one NetworkSpeedFragment under a fixed tag, passing it the
 * mode and PadControlBean read from the starting Intent. createIntent builds that Intent with the
 * same extra keys onCreate reads. The fragment is looked up by tag first, so a screen the system
 * recreates reuses the restored fragment instead of adding a second one.
 */
package com.brivitor.tw.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.brivitor.tw.R;
import com.brivitor.tw.bean.PadControlBean;
import com.brivitor.tw.fragment.NetworkSpeedFragment;

/**
 * The network check screen (drawer "Check net"): hosts NetworkSpeedFragment, configured with the
 * mode and the pad/control lists it was started with.
 */
public class NetworkSpeedActivity extends BaseActivity {
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_PAD_CONTROL = "padControl";
    /**
     * Used both to add the fragment and to find it again after recreation.
     */
    private static final String FRAGMENT_TAG = "network_speed";

    public static Intent createIntent(Context context, int mode, PadControlBean padControl) {
        Intent intent = new Intent(context, NetworkSpeedActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_PAD_CONTROL, padControl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_speed);
        // A missing mode falls back to 1. A missing pad/control extra gives null, which is passed
        // on as it is.
        int mode = getIntent().getIntExtra(EXTRA_MODE, 1);
        PadControlBean padControl = (PadControlBean) getIntent().getSerializableExtra(EXTRA_PAD_CONTROL);

        // configure must run before the fragment builds its view; a fragment the system restored
        // has not built it yet here either.
        FragmentManager manager = getSupportFragmentManager();
        NetworkSpeedFragment fragment = (NetworkSpeedFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new NetworkSpeedFragment();
            fragment.configure(mode, padControl);
            manager.beginTransaction().add(R.id.network_speed_container, fragment, FRAGMENT_TAG).commit();
        } else {
            // configure runs on this path too, so a restored fragment gets the Intent's values
            // just as a new one does.
            fragment.configure(mode, padControl);
        }
    }
}
