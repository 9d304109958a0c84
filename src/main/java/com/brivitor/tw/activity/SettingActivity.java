/*
 * Lets the user switch two boolean preferences and log out. bindSwitch ties each Switch to its
 * preference key: it shows the stored value and writes the new one on every click, so there is no
 * save step and leaving the screen keeps the last state. Logging out clears the stored user id and
 * session, opens the login screen, and returns RESULT_LOGOUT to the caller.
 */
package com.brivitor.tw.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brivitor.tw.R;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.widget.Switch;

/**
 * Settings: the two preferences the pad screens read ("networkSetting": no live screenshots
 * without Wi-Fi, PadFragment; "pad_voice": the pad's sound, PlayFragment) and log-out. Started by
 * MainActivity for request 8888; log-out answers 7777 so MainActivity closes too.
 */
public class SettingActivity extends BaseActivity {
    public static final int RESULT_LOGOUT = 7777;

    private Switch networkSwitch;
    private Switch voiceSwitch;

    public static Intent createIntent(Context context) {
        return new Intent(context, SettingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitleText(R.id.title_text, getString(R.string.main_settings));
        networkSwitch = (Switch) findViewById(R.id.network_setting_switch);
        voiceSwitch = (Switch) findViewById(R.id.pad_voice_switch);
        bindSwitch(networkSwitch, "networkSetting");
        bindSwitch(voiceSwitch, "pad_voice");
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    /** Shows the stored value (false when unset) and stores each change at once. */
    private void bindSwitch(final Switch toggle, final String key) {
        toggle.setChecked((Boolean) SharedPrefUtil.getPref(this, key, false));
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener flips the switch itself and then stores its new state, so the
                // stored value always matches what the switch shows.
                toggle.toggle();
                SharedPrefUtil.putPref(SettingActivity.this, key, toggle.isChecked());
            }
        });
    }

    private void logout() {
        // userId 0 and an empty session id are what this code writes for no signed-in user.
        SharedPrefUtil.putPref(this, "userId", 0);
        SharedPrefUtil.putPref(this, "session_id", "");
        launchActivity(LoginActivity.newIntent(this));
        // setResult comes before finish so the caller receives RESULT_LOGOUT.
        setResult(RESULT_LOGOUT);
        finish();
    }
}
