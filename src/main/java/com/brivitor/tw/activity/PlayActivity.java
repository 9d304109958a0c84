/*
 * Streams remote pads in a ViewPager with one PlayFragment per pad. Here the intent carries a
 * single pad, so there is one page. When the user is logged in, onCreate builds the fragments,
 * finds the controller whose code matches the pad, stores its address and points NetworkProbe at
 * it; otherwise it falls back to the stored address. Only the fragment on the current page is
 * connected: a page change disconnects the old one and then connects the new one. Leaving needs a
 * second back press within 3 seconds, which reports session statistics and closes the screen.
 */
package com.brivitor.tw.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Scroller;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.adapter.TabPagerAdapter;
import com.brivitor.tw.bean.ControlBean;
import com.brivitor.tw.bean.Pad;
import com.brivitor.tw.bean.PadControlBean;
import com.brivitor.tw.fragment.PlayFragment;
import com.brivitor.tw.statistics.StatisticsReporter;
import com.brivitor.tw.util.TimeUtil;
import com.brivitor.tw.util.FileUtil;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.utils.NetworkProbe;
import com.brivitor.tw.utils.ConfigPrefs;
import com.brivitor.tw.widget.NoTouchViewPager;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class PlayActivity extends BaseActivity {
    NoTouchViewPager viewPager;
    List<PlayFragment> padFragments;
    int currentPosition;
    long lastBackPressTime;
    boolean ready = false;
    private String openedTime, exitTime;
    private Timestamp startTime;
    private ControlBean controlBean;
    private PadControlBean padControl;
    private Pad pad;
    private int radioChecked;
    private List<Pad> pads = new ArrayList<>();
    private PlayFragment currentPad;

    /**
     * Puts the pad into the extras as a Serializable under "pad", which onCreate reads back.
     */
    public static Intent newIntent(Context context, Pad pad, int position) {
        Intent intent = new Intent(context, PlayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("pad", pad);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = new Timestamp(System.currentTimeMillis());
        openedTime = TimeUtil.getCurrentTime();
        setContentView(R.layout.activity_play);
        String userId = SharedPrefUtil.getPref(context, "userId", 0) + "";
        // The per-user key joins the stored userId with "radioGroupChecked"; the default is 2.
        radioChecked = ConfigPrefs.getInt(context, userId + "radioGroupChecked", 2);
        padControl = BriviTor.appInstance.padControl;
        pad = (Pad) getIntent().getSerializableExtra("pad");
        pads.add(pad);
        viewPager = (NoTouchViewPager) findViewById(R.id.viewPager_play);
        padFragments = new ArrayList<>();
        replaceScroller(viewPager);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        if (!BriviTor.isLoggedOut(context)) {
            for (int i = 0; i < pads.size(); i++) {
                String padServiceLevel = pads.get(i).getPadServiceLevel();
                String padCode = pads.get(i).getPadCode();
                String controlProtocol = pads.get(i).getControlProtocol();
                int adTime = pads.get(i).getAdPlayTime();
                // Example: tag "0" gives state 2; otherwise padStatus "1" gives 0 and any other
                // status gives 1.
                int state = 0;

                if ("0".equals(pads.get(i).getTag())) {
                    state = 2;
                } else {
                    if (pads.get(i).getPadStatus().equals("1")) {
                        state = 0;
                    } else {
                        state = 1;
                    }
                }
                // currentPad ends up as the last fragment built; orientation changes and the
                // back-press float view act on it.
                currentPad = new PlayFragment(padServiceLevel, padCode, adTime, radioChecked, state, i, context, "ANDROID",
                        controlProtocol);
                padFragments.add(currentPad);

            }
            for (int i = 0; i < padFragments.size(); i++) {
                adapter.addFragment(padFragments.get(i), "play" + i);
            }
            if (padControl != null) {
                // If several controls share the pad's control code, the last match is kept.
                for (ControlBean cb : padControl.getControls()) {
                    if (cb.getControlCode().equals(pad.getControlCode())) {
                        controlBean = cb;
                    }
                }
            }

            if (controlBean != null && pad != null && padControl != null) {
                // Only the first entry of the control's info list supplies the IP and port that
                // are stored and probed.
                SharedPrefUtil.putPref(context, "controller_ip", controlBean.getControlInfoList().get(0).getControlIp());
                SharedPrefUtil.putPref(context, "controller_port", controlBean.getControlInfoList().get(0).getControlPort());
                NetworkProbe.setTarget(controlBean.getControlInfoList().get(0).getControlIp(), controlBean.getControlInfoList().get(0).getControlPort(), pad.getRoomName());

            } else {
                String ip = (String) SharedPrefUtil.getPref(context, "controller_ip", "");
                int port = (int) SharedPrefUtil.getPref(context, "controller_port", 0);
                // An empty stored IP becomes a null target for NetworkProbe.
                NetworkProbe.setTarget(ip.equals("") ? null : ip, port, null);
            }
        }
        // The "position" extra defaults to 0. The adapter is attached only when that index is
        // inside padFragments, which is empty when the user is logged out.
        int startPosition = getIntent().getIntExtra("position", 0);
        if (startPosition >= 0 && startPosition < padFragments.size()) {
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(startPosition);
            currentPosition = startPosition;
        }

        Log.i("padpad", "一共有多少个PAD:" + pads.size() + "  " + padFragments.size());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Posted so the switch runs after the pager settles. Disconnecting before
                // connecting keeps at most one pad connected.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        padFragments.get(currentPosition).disconnect();
                        currentPosition = position;
                        padFragments.get(position).connect();
                    }
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The first connect is also posted, so it runs after the pager has its adapter and current
        // item.
        if (currentPosition >= 0 && currentPosition < padFragments.size()) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    padFragments.get(currentPosition).connect();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (tracker != null) {
            tracker.setScreenName("Page:Play");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (currentPad != null) {
            currentPad.setOrientation(newConfig.orientation);
        }
    }

    /**
     * Swaps ViewPager's private mScroller through reflection so page changes animate with
     * FixedSpeedScroller. Any reflection exception is swallowed, leaving the default scroller.
     */
    private void replaceScroller(ViewPager viewPager) {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(viewPager.getContext());
            scrollerField.set(viewPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e2) {
        } catch (IllegalAccessException e3) {
        }
    }

    /**
     * Both startScroll overloads use the fixed 800 ms and ignore any duration passed in.
     */
    public class FixedSpeedScroller extends Scroller {
        private int duration = 800;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a press at time t shows the toast and, in simple mode, the float view; a press
        // at t+2000 ms exits, while one at t+4000 ms starts over with another toast.
        if (System.currentTimeMillis() - lastBackPressTime > 3000) {
            Toast.makeText(this, context.getResources().getString(R.string.PRESS_AGAIN_TO_EXIT_PAD), Toast.LENGTH_SHORT)
                    .show();
            String mode = (String) SharedPrefUtil.getPref(context, "control_mode", "simple");
            if (mode.equals("simple") && currentPad != null) {
                currentPad.showFloatView();
            }
            lastBackPressTime = System.currentTimeMillis();
        } else {
            reportExit("play", "yes", "9");
            finish();
        }
    }

    /**
     * The session length in seconds is computed only when state is "yes", otherwise it is 0. It is
     * reported with the ID read from the hidden file, the local IP and the start timestamp.
     */
    private void reportExit(String from, String state, String mode) {
        exitTime = TimeUtil.getCurrentTime();
        long sessionTime = 0;
        if (!TextUtils.isEmpty(state) && state.equals("yes")) {
            sessionTime = TimeUtil.elapsedSeconds(exitTime, openedTime);
        }
        String uuid = FileUtil.readFile(BriviTor.hiddenFilePath);
        String localIp = FileUtil.getLocalIp(context);
        StatisticsReporter.getInstance().report(context, sessionTime + "", localIp, "MD_CP", mode, from, uuid, startTime, "yes");
    }

    /**
     * Any RESULT_OK from a child activity is passed up as RESULT_OK and this screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

}
