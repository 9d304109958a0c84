/*
 * Shows a remote device's video stream in a fragment and forwards the user's touches, keys and
 * quality choices to it. connect() creates a NewPlayer, attaches playerEventHandler and starts
 * PlayStartTask off the UI thread. The player's callbacks wrap their data in Messages for handler,
 * which dispatches them by what code to the result, event, play-event and frame handlers on the
 * handler's thread. Video frames are copied into the shared frameBitmap, which setScreenSize sizes
 * for the stream, and are drawn through playMatrix on PlayerView. A floating button and an
 * animated menu, in a simple or a pro layout, send keys and switch quality; MenuTimer hides the
 * menu after ten idle seconds and PlayTimer ends the session after five idle minutes. exitPlay
 * cancels both timers, disconnects and finishes the activity; it runs on pause, on idle timeout
 * and on most error events.
 */
package com.brivitor.tw.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.gc.ParentPlayer;
import com.gc.new_brivitor.NewPlayer;
import com.gc.brivitor.Player;
import com.brivitor.tw.DebugLog;
import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.activity.LoginActivity;
import com.brivitor.tw.activity.MainActivity;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.bean.ErrorInfo;
import com.brivitor.tw.bean.download.ThreadOperator;
import com.brivitor.tw.service.VideoService;
import com.brivitor.tw.statistics.StatisticsReporter;
import com.brivitor.tw.util.AudioPlayer;
import com.brivitor.tw.util.DeviceUtil;
import com.brivitor.tw.util.NetworkUtil;
import com.brivitor.tw.util.ScreenUtils;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.util.TimeUtil;
import com.brivitor.tw.util.ToastUtil;
import com.brivitor.tw.utils.ConfigPrefs;
import com.brivitor.tw.utils.NetworkProbe;
import com.brivitor.tw.widget.FloatMenuView;
import com.brivitor.tw.widget.PlayerView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class PlayFragment extends BaseFragment {
    /**
     * Set by the first sendDelayedNetwork call and never cleared in the shown code, so each
     * fragment instance reports at most one delay value.
     */
    private boolean delayReported = false;

    /**
     * Leaves every argument field at its Java default: numbers are 0 and strings are null, so
     * deviceStatus reads 0 and quality reads 0.
     */
    public PlayFragment() {

    }

    /**
     * The arguments are kept only in fields. When Android recreates the fragment it uses the empty
     * constructor, so these values are lost and padServiceLevel and controlProtocol stay null.
     */
    @SuppressLint("ValidFragment")
    public PlayFragment(String padServiceLevel, String padCode, int adPlayTime, int quality, int deviceStatus, int position, Context context, String sessionKey, String controlProtocol) {
        this.padServiceLevel = padServiceLevel;
        this.padCode = padCode;
        this.adPlayTime = adPlayTime;
        this.quality = quality;
        this.deviceStatus = deviceStatus;
        // The context passed here serves only the preference lookups below; createView replaces it
        // with getActivity().
        this.context = context;
        this.position = position;
        this.sessionKey = sessionKey;
        this.controlProtocol = controlProtocol;
        // A quality of 0 selects index 2 with default quality on. Otherwise the saved menu choice
        // minus one is used: saved 2 (normal) gives 1, and saved 0 (automatic) gives 0 with
        // default quality on, as the automatic menu item sets it.
        if (this.quality == 0) {
            this.quality = 2;
            useDefaultQuality = true;
        } else {
            // The key joins the user id with "radioGroupChecked", so each user keeps a menu choice
            // from 0 to 4. For example, a saved 4 (extreme fast) gives player index 3, and a saved
            // 1 (HD) gives index 0 with default quality off.
            this.quality = ConfigPrefs.getInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 2) - 1;
            useDefaultQuality = this.quality < 0;
            // The flag must be read before this clamp: automatic's -1 first sets
            // useDefaultQuality, and only then becomes index 0.
            this.quality = Math.max(this.quality, 0);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.fragment_switchable_play, container, false);
        // viewCreatedTime is the start point for the durations that sendPlayEvent reports with
        // withDuration "yes".
        viewCreatedTime = TimeUtil.getCurrentTime();
        context = getActivity();
        // showFrame sets playing back to true on the first drawn frame. The speed-mode event in
        // handlePlayEvent acts only while it is true.
        playing = false;
        Log.d("playbug", "fragment_inflateView");

        countDownLayout = (FrameLayout) rootView.findViewById(R.id.count_down_layout);
        countDownText = (TextView) rootView.findViewById(R.id.count_down_textview);
        playContainer = (ViewGroup) rootView.findViewById(R.id.play_container);

        // Idle timeout of 300 seconds, ticking about once per second. Touches and menu actions
        // restart it through restartPlayTimer. In its last 11 seconds onTick shows a countdown
        // banner, and onFinish calls exitPlay.
        playTimer = new PlayTimer(300 * 1000, 995);
        // Menu auto-hide of 10 seconds. Only its onFinish does work; it is started at the end of
        // setupMenu and restarted by every menu action.
        menuTimer = new MenuTimer(10 * 1000, 1 * 1000);

        // 连接中的动画
        loadingView = rootView.findViewById(R.id.loading);
        maskImage = (ImageView) rootView.findViewById(R.id.mask_play);
        maskImage.setVisibility(View.GONE);
        // When the system bars change visibility, the drawing area changes, so the matrix is
        // rebuilt from the last stream size. The check skips this until a size has arrived, while
        // both fields are still 0.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new
                                                                                               View.OnSystemUiVisibilityChangeListener() {
                                                                                                   @Override
                                                                                                   public void onSystemUiVisibilityChange(int i) {
                                                                                                       if (origHeight != 0 || origWidth != 0) {
                                                                                                           setScreenSize(origWidth, origHeight);
                                                                                                       }
                                                                                                   }
                                                                                               });
        // This runs after every layout pass, so setScreenSize runs often. That stays cheap because
        // setScreenSize reloads the background bitmap only when the stream width changes;
        // otherwise it only recomputes the matrix.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new
                                                                         ViewTreeObserver.OnGlobalLayoutListener() {

                                                                             @Override
                                                                             public void onGlobalLayout() {
                                                                                 if (origHeight != 0 || origWidth != 0) {
                                                                                     setScreenSize(origWidth, origHeight);
                                                                                 }
                                                                             }
                                                                         });

        // Must come after maskImage is looked up above, because setupMenu attaches a click
        // listener to it.
        setupMenu();

        if ("1".equals(SharedPrefUtil.getPref(context, "isFirstLogin", "0"))) {
            if (!(Boolean) SharedPrefUtil.getPref(context, "PlayIsSendedEvent", true)) {
                Bundle bundle = new Bundle();
                bundle.putString("title", "PlayActivity");
                bundle.putString("screen", "PlayActivity");

                SharedPrefUtil.putPref(context, "PlayIsSendedEvent", true);
            }
        }
        return rootView;
    }

    private void setupMenu() {
        playerMenu = rootView.findViewById(R.id.playermenu);
        LinearLayout menuLayout = (LinearLayout) playerMenu.findViewById(R.id.layout_menu);
        LinearLayout homeLayout = (LinearLayout) playerMenu.findViewById(R.id.layout_home);
        LinearLayout backLayout = (LinearLayout) playerMenu.findViewById(R.id.layout_back);
        LinearLayout quitLayout = (LinearLayout) playerMenu.findViewById(R.id.layout_back_to_client);
        functionLayout = (LinearLayout) playerMenu.findViewById(R.id.function);
        qualityLayout = (LinearLayout) playerMenu.findViewById(R.id.quality);
        networkSpeedPopup = (TextView) playerMenu.findViewById(R.id.popup_network_speed);

        // The mask is shown only while the menu is open. Tapping it resets the floating button and
        // closes the menu through showFloatView.
        maskImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFloatView();
            }
        });

        // These three items are made visible explicitly; the quit item keeps the visibility set in
        // the layout.
        menuLayout.setVisibility(View.VISIBLE);
        homeLayout.setVisibility(View.VISIBLE);
        backLayout.setVisibility(View.VISIBLE);

        // Each action follows the same order: send the key, close the menu, restart both timers
        // (so the idle exit and the menu auto-hide count from zero again), then report a
        // statistics event of type "11".
        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMenuKey();
                hideFloatMenu();
                restartPlayTimer();
                restartMenuTimer();
                sendPlayEvent("click_play_float_view", "no", "11");
            }
        });
        homeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendHomeKey();
                hideFloatMenu();
                restartPlayTimer();
                restartMenuTimer();
                sendPlayEvent("click_play_float_view", "no", "11");
            }
        });
        // Unlike the menu and home items, back leaves the menu open so it can be pressed
        // repeatedly.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBackKey();
                restartPlayTimer();
                restartMenuTimer();
                sendPlayEvent("click_play_float_view", "no", "11");
            }
        });
        // exitPlay, reached through sendQuitToClient, nulls both timers and finishes the activity.
        // The two restarts that follow then find null timers and do nothing; the "play" event is
        // sent with withDuration "yes", so it carries the time since the view was created.
        quitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendQuitToClient();
                restartPlayTimer();
                restartMenuTimer();
                sendPlayEvent("play", "yes", "9");
            }
        });

        hdQualityText = (TextView) playerMenu.findViewById(R.id.quality_hd);
        normalQualityText = (TextView) playerMenu.findViewById(R.id.quality_normal);
        fastQualityText = (TextView) playerMenu.findViewById(R.id.quality_fast);
        extremeFastQualityText = (TextView) playerMenu.findViewById(R.id.quality_extreme_fast);
        automaticQualityText = (TextView) playerMenu.findViewById(R.id.quality_automatic);
        // highlightQuality walks this list. The five simple-menu views are added here, and the
        // five pro views are appended when updateControlMode first runs.
        qualityTextViews.add(hdQualityText);
        qualityTextViews.add(normalQualityText);
        qualityTextViews.add(fastQualityText);
        qualityTextViews.add(extremeFastQualityText);
        qualityTextViews.add(automaticQualityText);

        simpleButton = (TextView) playerMenu.findViewById(R.id.tv_simple);
        proButton = (TextView) playerMenu.findViewById(R.id.tv_pro);

        // The mode is persisted under "control_mode" before updateControlMode reads it back, so
        // the new choice also survives into the next session.
        simpleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefUtil.putPref(context, "control_mode", "simple");
                updateControlMode();
            }
        });
        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefUtil.putPref(context, "control_mode", "pro");
                updateControlMode();
            }
        });

        // Marks the saved choice with the highlight colour and a blue oval: 0 automatic, 1 HD, 2
        // normal, 3 fast, 4 extreme fast. Any other stored value leaves every item unmarked.
        switch (ConfigPrefs.getInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 2)) {
            case 0:
                automaticQualityText.setTextColor(getResources().getColor(R.color.toolbar_title));
                automaticQualityText.setBackgroundResource(R.drawable.bg_oval_blue);
                break;
            case 1:
                hdQualityText.setTextColor(getResources().getColor(R.color.toolbar_title));
                hdQualityText.setBackgroundResource(R.drawable.bg_oval_blue);
                break;
            case 2:
                normalQualityText.setTextColor(getResources().getColor(R.color.toolbar_title));
                normalQualityText.setBackgroundResource(R.drawable.bg_oval_blue);
                break;
            case 3:
                fastQualityText.setTextColor(getResources().getColor(R.color.toolbar_title));
                fastQualityText.setBackgroundResource(R.drawable.bg_oval_blue);
                break;
            case 4:
                extremeFastQualityText.setTextColor(getResources().getColor(R.color.toolbar_title));
                extremeFastQualityText.setBackgroundResource(R.drawable.bg_oval_blue);
                break;
        }
        // Each quality item acts only when it is not already the saved choice, so tapping the
        // current item does not reconfigure the stream. The mapping is: automatic gives
        // setupQuality(0, true) and saves 0; HD gives (0, false) and saves 1; normal (1, false)
        // saves 2; fast (2, false) saves 3; extreme fast (3, false) saves 4. Apart from automatic,
        // the player index is the saved value minus one, which matches the constructor.
        automaticQualityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConfigPrefs.getInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 2) != 0) {
                    setupQuality(0, true);
                    // highlightQuality matches by view id and only sets text colours on the chosen
                    // pair. The blue oval drawn in the switch above is not applied to the newly
                    // chosen item here.
                    highlightQuality(autoProText, automaticQualityText);
                    ConfigPrefs.setInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 0);
                    hideFloatMenu();
                    restartPlayTimer();
                    restartMenuTimer();
                    sendPlayEvent("click_play_float_view", "no", "11");
                }
            }
        });
        hdQualityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConfigPrefs.getInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 2) != 1) {
                    setupQuality(0, false);
                    highlightQuality(quality720pText, hdQualityText);
                    ConfigPrefs.setInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 1);
                    hideFloatMenu();
                    restartPlayTimer();
                    restartMenuTimer();
                    sendPlayEvent("click_play_float_view", "no", "11");
                }
            }
        });
        normalQualityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConfigPrefs.getInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 2) != 2) {
                    setupQuality(1, false);
                    highlightQuality(quality480pText, normalQualityText);
                    ConfigPrefs.setInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 2);
                    hideFloatMenu();
                    restartPlayTimer();
                    restartMenuTimer();
                    sendPlayEvent("click_play_float_view", "no", "11");
                }
            }
        });

        fastQualityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConfigPrefs.getInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 2) != 3) {
                    setupQuality(2, false);
                    highlightQuality(quality360pText, fastQualityText);
                    ConfigPrefs.setInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 3);
                    hideFloatMenu();
                    restartPlayTimer();
                    restartMenuTimer();
                    sendPlayEvent("click_play_float_view", "no", "11");
                }
            }
        });
        extremeFastQualityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConfigPrefs.getInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 2) != 4) {
                    setupQuality(3, false);
                    highlightQuality(quality240pText, extremeFastQualityText);
                    ConfigPrefs.setInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 4);
                    hideFloatMenu();
                    restartPlayTimer();
                    restartMenuTimer();
                    sendPlayEvent("click_play_float_view", "no", "11");
                }
            }
        });

        // The 10-second auto-hide countdown starts as soon as the view is built, before any
        // playback.
        menuTimer.start();
    }

    /**
     * Applies the saved "control_mode". Any value other than "pro" selects the simple layout.
     */
    public void updateControlMode() {
        try {
            String controlMode = (String) SharedPrefUtil.getPref(context, "control_mode", "simple");
            // Pro views are looked up once. Because the five pro quality views are appended to
            // qualityTextViews only inside this branch, they are never added twice.
            if (proLayout == null) {
                proLayout = rootView.findViewById(R.id.layout_pro);
                controlTopLayout = proLayout.findViewById(R.id.ll_control_top);
                controlRightLayout = proLayout.findViewById(R.id.ll_control_right);
                controlBottomLayout = proLayout.findViewById(R.id.ll_control_bottom);
                simpleProText = (TextView) proLayout.findViewById(R.id.tv_simple_p);
                proProText = (TextView) proLayout.findViewById(R.id.tv_pro_p);
                autoProText = (TextView) proLayout.findViewById(R.id.tv_auto);
                quality240pText = (TextView) proLayout.findViewById(R.id.tv_240p);
                quality360pText = (TextView) proLayout.findViewById(R.id.tv_360p);
                quality480pText = (TextView) proLayout.findViewById(R.id.tv_480p);
                quality720pText = (TextView) proLayout.findViewById(R.id.tv_720p);
                backProView = proLayout.findViewById(R.id.rl_back);
                homeProView = proLayout.findViewById(R.id.rl_home);
                switchProView = proLayout.findViewById(R.id.rl_switch);
                quitImage = (ImageView) proLayout.findViewById(R.id.iv_quite);
                networkSpeedProText = (TextView) proLayout.findViewById(R.id.tv_network_speed);
                qualityTextViews.add(autoProText);
                qualityTextViews.add(quality240pText);
                qualityTextViews.add(quality360pText);
                qualityTextViews.add(quality480pText);
                qualityTextViews.add(quality720pText);
            }
            // Pro mode hides the floating button and closes the menu, shows the three edge bars,
            // swaps the red and gray styles on both pairs of mode buttons, and re-marks the saved
            // quality in both layouts.
            if (controlMode.equals("pro")) {
                // The whole body is inside try, so any exception here, for example from a view
                // that does not exist yet, is only logged. The views are then left partly updated.
                floatControlView.setVisibility(View.GONE);
                hideFloatMenu();
                controlTopLayout.setVisibility(View.VISIBLE);
                controlRightLayout.setVisibility(View.VISIBLE);
                controlBottomLayout.setVisibility(View.VISIBLE);

                simpleButton.setBackgroundResource(R.drawable.bg_button_gray_in_white);
                proButton.setBackgroundResource(R.drawable.bg_button_red_in_white);
                proButton.setTextColor(getResources().getColor(R.color.toolbar_title));
                simpleButton.setTextColor(getResources().getColor(R.color.white));
                proProText.setBackgroundResource(R.drawable.bg_button_red_in_white);
                proProText.setTextColor(getResources().getColor(R.color.toolbar_title));
                simpleProText.setBackgroundResource(R.drawable.bg_button_gray_in_white);
                simpleProText.setTextColor(getResources().getColor(R.color.white));

                switch (ConfigPrefs.getInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 2)) {
                    case 0:
                        highlightQuality(autoProText, automaticQualityText);
                        break;
                    case 1:
                        highlightQuality(quality720pText, hdQualityText);
                        break;
                    case 2:
                        highlightQuality(quality480pText, normalQualityText);
                        break;
                    case 3:
                        highlightQuality(quality360pText, fastQualityText);
                        break;
                    case 4:
                        highlightQuality(quality240pText, extremeFastQualityText);
                        break;
                    default:
                        break;
                }
                // Picks the quit image by the app language: "zh_CN" gets one drawable, every other
                // language the other.
                if (ServerApi.getLanguageType().equals("zh_CN")) {
                    quitImage.setImageDrawable(getResources().getDrawable(R.drawable.quit_control_mode_ch));
                } else {
                    quitImage.setImageDrawable(getResources().getDrawable(R.drawable.quit_control_mode_en));
                }
            } else {
                floatControlView.setVisibility(View.VISIBLE);
                controlTopLayout.setVisibility(View.GONE);
                controlRightLayout.setVisibility(View.GONE);
                controlBottomLayout.setVisibility(View.GONE);
                simpleButton.setBackgroundResource(R.drawable.bg_button_red_in_white);
                simpleButton.setTextColor(getResources().getColor(R.color.toolbar_title));
                proButton.setBackgroundResource(R.drawable.bg_button_gray_in_white);
                proButton.setTextColor(getResources().getColor(R.color.white));

                proProText.setBackgroundResource(R.drawable.bg_button_gray_in_white);
                proProText.setTextColor(getResources().getColor(R.color.white));
                simpleProText.setBackgroundResource(R.drawable.bg_button_red_in_white);
                simpleProText.setTextColor(getResources().getColor(R.color.toolbar_title));
            }
        } catch (Exception e) {
            Log.e("PlayFragment", "错误：" + e.toString());
        }

    }

    /**
     * Holds up to ten views: five from setupMenu and five from the first updateControlMode.
     */
    private List<TextView> qualityTextViews = new ArrayList<>();


    /**
     * Every listed view whose id equals pro's or simple's id gets the highlight colour. Every
     * other view turns white, and if it is one of the five simple-menu items it also gets a white
     * oval. For example, (quality480pText, normalQualityText) highlights those two and whitens the
     * other eight.
     */
    public void highlightQuality(TextView pro, TextView simple) {
        for (int i = 0; i < qualityTextViews.size(); i++) {
            TextView textView = qualityTextViews.get(i);
            if (textView.getId() == pro.getId() || textView.getId() == simple.getId()) {
                if (pro.getId() == textView.getId()) {
                    textView.setTextColor(getResources().getColor(R.color.toolbar_title));
                }
                if (simple.getId() == textView.getId()) {
                    textView.setTextColor(getResources().getColor(R.color.toolbar_title));
                }
            } else {
                textView.setTextColor(getResources().getColor(R.color.white));
                if (textView.getId() == R.id.quality_automatic
                        || textView.getId() == R.id.quality_extreme_fast
                        || textView.getId() == R.id.quality_fast
                        || textView.getId() == R.id.quality_normal
                        || textView.getId() == R.id.quality_hd) {
                    textView.setBackgroundResource(R.drawable.bg_oval_white);
                }
            }
        }
    }


    TextView simpleButton;
    TextView proButton;
    /**
     * Views of the pro layout, filled lazily by updateControlMode. They stay null until it has run
     * once.
     */
    View controlTopLayout;
    View controlRightLayout;
    View controlBottomLayout;
    TextView simpleProText;
    TextView proProText;
    TextView autoProText;
    View proLayout;
    TextView quality240pText;
    TextView quality360pText;
    TextView quality480pText;
    TextView quality720pText;
    View backProView;
    View homeProView;
    View switchProView;
    ImageView quitImage;
    TextView networkSpeedProText;

    /**
     * Does nothing until updateControlMode has found the pro views. onResume therefore calls this
     * only right after updateControlMode.
     */
    public void bindProControls() {
        if (proLayout != null) {
            simpleProText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPrefUtil.putPref(context, "control_mode", "simple");
                    updateControlMode();
                }
            });
            proProText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPrefUtil.putPref(context, "control_mode", "pro");
                    updateControlMode();
                }
            });
            // Unlike the simple menu, the pro quality items do not check the saved choice first.
            // Each one ends with updateControlMode so both layouts re-mark the new selection. The
            // index-to-saved-value mapping is the same as in setupMenu: 240p is (3, false) saved
            // 4, and 720p is (0, false) saved 1.
            autoProText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupQuality(0, true);
                    ConfigPrefs.setInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 0);
                    hideFloatMenu();
                    restartPlayTimer();
                    restartMenuTimer();
                    sendPlayEvent("click_play_float_view", "no", "11");
                    updateControlMode();
                }
            });

            quality240pText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupQuality(3, false);
                    ConfigPrefs.setInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 4);
                    hideFloatMenu();
                    restartPlayTimer();
                    restartMenuTimer();
                    sendPlayEvent("click_play_float_view", "no", "11");
                    updateControlMode();
                }
            });

            quality360pText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupQuality(2, false);
                    ConfigPrefs.setInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 3);
                    hideFloatMenu();
                    restartPlayTimer();
                    restartMenuTimer();
                    sendPlayEvent("click_play_float_view", "no", "11");
                    updateControlMode();
                }
            });

            quality480pText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupQuality(1, false);
                    ConfigPrefs.setInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 2);
                    hideFloatMenu();
                    restartPlayTimer();
                    restartMenuTimer();
                    sendPlayEvent("click_play_float_view", "no", "11");
                    updateControlMode();
                }
            });

            quality720pText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupQuality(0, false);
                    ConfigPrefs.setInt(context, SharedPrefUtil.getPref(context, "userId", 0) + "radioGroupChecked", 1);
                    hideFloatMenu();
                    restartPlayTimer();
                    restartMenuTimer();
                    sendPlayEvent("click_play_float_view", "no", "11");
                    updateControlMode();
                }
            });
            // As in the simple menu, back leaves the menu open, while home and the switch item
            // close it. The switch item sends the same key as sendMenuKey.
            backProView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendBackKey();
                    restartPlayTimer();
                    restartMenuTimer();
                    sendPlayEvent("click_play_float_view", "no", "11");
                }
            });
            homeProView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendHomeKey();
                    hideFloatMenu();
                    restartPlayTimer();
                    restartMenuTimer();
                    sendPlayEvent("click_play_float_view", "no", "11");
                }
            });
            switchProView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMenuKey();
                    hideFloatMenu();
                    restartPlayTimer();
                    restartMenuTimer();
                    sendPlayEvent("click_play_float_view", "no", "11");
                }
            });
            quitImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendQuitToClient();
                    restartPlayTimer();
                    restartMenuTimer();
                    sendPlayEvent("play", "yes", "9");
                }
            });
        }
    }

    /**
     * 按画面类型加载用于承载视频帧的背景位图
     */
    private void loadFrameBackground(int type) {
        // Decodes the drawable chosen by type into frameBitmap. The frame callback later
        // overwrites that bitmap's pixels with each video frame.
        Resources resources = context.getResources();
        // value is a fresh TypedValue that is never loaded from a resource, so inTargetDensity
        // takes its unfilled density field.
        TypedValue value = new TypedValue();
        int resId;
        // There is no case for type 2, so setScreenSize's type 2 falls through to the default
        // drawable, as do any other unlisted types.
        switch (type) {
            case 0:
                resId = R.drawable.render_base_alpha;
                break;
            case 1:
                resId = R.drawable.render_base_alpha_portrait;
                break;
            case 3:
                resId = R.drawable.render_base_alpha_portrait_368;
                break;
            case 4:
                resId = R.drawable.render_base_alpha_portrait_320;
                break;
            case 5:
                resId = R.drawable.render_base_alpha_portrait_544;
                break;
            case 6:
                resId = R.drawable.render_base_alpha_portrait_640_960;
                break;
            case 7:
                resId = R.drawable.render_base_alpha_portrait_640_1120;
                break;
            case 8:
                resId = R.drawable.render_base_alpha_portrait_384_672;
                break;
            case 9:
                resId = R.drawable.render_base_alpha_portrait_480_848;
                break;
            case 10:
                resId = R.drawable.render_base_alpha_portrait_752_1334;
                break;
            case 11:
                resId = R.drawable.render_base_alpha_portrait_480_800;
                break;
            default:
                resId = R.drawable.render_base_alpha_portrait_464;
                break;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTargetDensity = value.density;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // The field is reassigned. The frame callback locks whichever bitmap object the field
        // holds at the moment it runs.
        frameBitmap = BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * Allocates capacity bytes and fills them from the buffer's current position. get throws
     * BufferUnderflowException when fewer than capacity bytes remain, so the buffer has to sit at
     * position 0 with its limit at capacity.
     */
    private byte[] toBytes(ByteBuffer buffer) {
        byte[] ret = new byte[buffer.capacity()];
        buffer.get(ret);
        return ret;
    }

    /**
     * cancel followed by start restarts the full 300-second countdown and hides the banner that
     * onTick shows in the last 11 seconds. Once exitPlay has nulled the timer, this does nothing.
     */
    private void restartPlayTimer() {
        if (playTimer != null) {
            playTimer.cancel();
            playTimer.start();
            if (countDownLayout.getVisibility() == View.VISIBLE) {
                countDownLayout.setVisibility(View.GONE);
            }
            Log.d("playtime", "restartTimer");
        }
    }

    /**
     * The combined down and up flags send a full key press in one call, with code 158. Back, like
     * menu, counts as activity for the idle timer.
     */
    public void sendBackKey() {
        if (player != null) {
            player.sendKeyEvent(Player.SEND_KEY_DOWN | Player.SEND_KEY_UP, 158);
        }
        restartPlayTimer();
    }

    /**
     * Sends code 122 as one down-and-up press.
     */
    public void sendMenuKey() {
        if (player != null) {
            player.sendKeyEvent(Player.SEND_KEY_DOWN | Player.SEND_KEY_UP, 122);
        }
        restartPlayTimer();
    }

    public void sendQuitToClient() {
        exitPlay();
    }

    /**
     * Stores the new player index and auto flag (the if/else simply copies the argument), then
     * passes them to setupPlay with auto as 1 or 0. For example, setupQuality(2, false) calls
     * setupPlay(2, 0). Any exception, including one from a player that does not exist yet, is
     * printed and ignored. The stored fields are also what PlayStartTask reads on the next
     * connect.
     */
    public void setupQuality(int quality, boolean useDefaultQuality) {
        this.quality = quality;
        if (useDefaultQuality) {
            this.useDefaultQuality = useDefaultQuality;
        } else {
            this.useDefaultQuality = false;
        }
        int autoQuality = this.useDefaultQuality ? 1 : 0;
        try {
            player.setupPlay(this.quality, autoQuality);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends code 172 as one press. Unlike back and menu, it does not restart the idle timer
     * itself; its callers do that.
     */
    public void sendHomeKey() {

        if (player != null) {
            player.sendKeyEvent(Player.SEND_KEY_DOWN | Player.SEND_KEY_UP, 172);
        }

    }

    /**
     * Handles message 25600, the return code of PlayStartTask's start call. That code is -1 when
     * the call threw. Only CONTROL_SERVICE_CONNECT_SUCCESS keeps the session; every other code
     * shows a toast and ends with exitPlay.
     */
    private void handleResultCode(Object o) {
        int resultCode = (int) o;
        Log.d("playbug", "playStatus:resultCode:" + resultCode);
        if (Player.CONTROL_SERVICE_CONNECT_SUCCESS == resultCode) {

            Log.d("playbug", "playStatus 控制成功");
            // 连接成功

        } else {
            switch (resultCode) {
                case Player.VIDEO_SERVICE_INVALID_ARGUMENTS:

                    Toast.makeText(context, context.getResources().getString(R.string.VIDEO_SERVICE_INVALID_ARGUMENTS), Toast.LENGTH_SHORT).show();
                    break;
                case Player.VIDEO_SERVICE_CONNECT_SERVER_FAILED:

                    Toast.makeText(context, context.getResources().getString(R.string.VIDEO_SERVICE_CONNECT_SERVER_FAILED), Toast.LENGTH_SHORT).show();
                    break;
                case Player.VIDEO_SERVICE_CONNECT_VIDEO_FAILED:

                    Toast.makeText(context, context.getResources().getString(R.string.VIDEO_SERVICE_CONNECT_VIDEO_FAILED), Toast.LENGTH_SHORT).show();
                    break;
                case Player.VIDEO_SERVICE_FIND_DECODER_FAILED:

                    Toast.makeText(context, context.getResources().getString(R.string.VIDEO_SERVICE_FIND_DECODER_FAILED), Toast.LENGTH_SHORT).show();
                    break;
                // Replay uses ToastUtil instead of Toast, but still falls through to exitPlay
                // below like the other failures.
                case Player.VIDEO_SERVICE_REPLAY:

                    ToastUtil.showToast(context, context.getResources().getString(R.string.need_reconnection));
                    break;
                case Player.VIDEO_SERVICE_CONNECT_AUTH_ERROR:

                    Toast.makeText(context, context.getResources().getString(R.string.VIDEO_SERVICE_CONNECT_AUTH_ERROR), Toast
                            .LENGTH_SHORT).show();
                    break;
                case Player.CONTROL_SERVICE_WRONG_PAD_INFO:

                    Toast.makeText(context, context.getResources().getString(R.string.CONTROL_SERVICE_WRONG_PAD_INFO), Toast
                            .LENGTH_SHORT).show();
                    break;
                case Player.CONTROL_SERVICE_WRONG_SERVER_INFO:

                    Toast.makeText(context, context.getResources().getString(R.string.CONTROL_SERVICE_WRONG_SERVER_INFO), Toast
                            .LENGTH_SHORT).show();
                    break;
                case Player.CONTROL_SERVICE_SOCKET_ERROR:

                    Toast.makeText(context, context.getResources().getString(R.string.CONTROL_SERVCIE_SOCKET_ERROR), Toast
                            .LENGTH_SHORT).show();
                    break;
                case Player.CONTROL_SERVICE_HOSTNAME_UNKNOWN:

                    Toast.makeText(context, context.getResources().getString(R.string.CONTROL_SERVICE_HOSTNAME_UNKNOWN), Toast
                            .LENGTH_SHORT).show();
                    break;
                case Player.CONTROL_SERVICE_CONNECT_FAILED:
                    Toast.makeText(context, context.getResources().getString(R.string.CONTROL_SERVICE_CONNECT_FAILED), Toast
                            .LENGTH_SHORT).show();
                    break;
                case Player.CONTROL_SERVICE_INIT_ERROR:

                    Toast.makeText(context, context.getResources().getString(R.string.CONTROL_SERVICE_INIT_ERROR), Toast.LENGTH_SHORT).show();
                    break;
                // PLAYING_SERVICE_INIT_ERROR reuses the CONTROL_SERVICE_INIT_ERROR text.
                case Player.PLAYING_SERVICE_INIT_ERROR:

                    Toast.makeText(context, context.getResources().getString(R.string.CONTROL_SERVICE_INIT_ERROR), Toast.LENGTH_SHORT).show();
                    break;
                // Unlisted codes, including the -1 from a thrown start call, show the
                // video-connect failure text.
                default:
                    Log.d("playbug", "默认失败");
                    Toast.makeText(context, context.getResources().getString(R.string.VIDEO_SERVICE_CONNECT_VIDEO_FAILED), Toast.LENGTH_SHORT).show();
                    // 连接失败
                    break;
            }
            // Reached for every non-success code, so any failed start closes the play screen.
            exitPlay();
        }

    }

    /**
     * Handles message 29696, which carries the single event int from onEvent. arg1 is passed in
     * but not read. Most control and device events show a toast and end the session; reconnecting,
     * device-OK, bandwidth-low and incomplete-data events only inform the user.
     */
    private void handleEventCode(Object o, int arg1) {


        int resultCode = (int) o;
        Log.d("EventCode", "resultCode:" + resultCode);
        switch (resultCode) {

            case 0: {
                Log.d("EventCode", "响应：0");
                break;
            }
            case 1: {
                Log.d("EventCode", "响应：1");
                break;
            }
            case Player.EventCode.EVENT_SYS_SESSION_EXPIRED: {

                Log.d("EventCode", "响应：9216");
                // These static flags make other screens reload their pad and message lists the
                // next time they are shown, before the login screen replaces this one.
                BriviTor.needRefreshPadList = true;
                BriviTor.needRefreshMessageList = true;
                startIntent(LoginActivity.newIntent(context));
                ToastUtil.showToast(context, context.getResources().getString(R.string.EVENT_SYS_SESSION_EXPIRED));
                getActivity().finish();
                break;
            }
            //控制通道断开
            case Player.EventCode.EVENT_CONTROL_CONNECT_FAILED: {
                Log.d("EventCode", "响应：13312");

                Toast.makeText(context, context.getResources().getString(R.string.EVENT_CONTROL_DISCONNECT), Toast.LENGTH_SHORT).show();

                exitPlay();
                break;
            }
            case Player.EventCode.EVENT_CONTROL_DISCONNECT: {
                Log.d("EventCode", "响应：13313");

                Toast.makeText(context, context.getResources().getString(R.string.EVENT_CONTROL_DISCONNECT), Toast.LENGTH_SHORT).show();

                exitPlay();
                break;
            }
            case Player.EventCode.EVENT_CONTROL_PAD_OFFLINE: {
                Log.d("EventCode", "响应：13314");

                Toast.makeText(context, context.getResources().getString(R.string.device_offline), Toast.LENGTH_SHORT).show();

                exitPlay();
                break;
            }
            case Player.EventCode.EVENT_CONTROL_PAD_DISCONNECT: {
                Log.d("EventCode", "响应：13315");

                Toast.makeText(context, context.getResources().getString(R.string.EVENT_CONTROL_PAD_DISCONNECT), Toast.LENGTH_SHORT).show();

                exitPlay();
                break;
            }
            case Player.EventCode.EVENT_CONTROL_CTL_TIME_LIMITED: {
                Log.d("EventCode", "响应：13316");

                Toast.makeText(context, context.getResources().getString(R.string.insufficient_controlling_time), Toast.LENGTH_SHORT).show();

                exitPlay();
                break;
            }
            case Player.EventCode.EVENT_CONTROL_PAD_UNCONTROLABLE: {
                Log.d("EventCode", "响应：13318");

                Toast.makeText(context, context.getResources().getString(R.string.pad_cannot_control), Toast.LENGTH_SHORT).show();

                exitPlay();
                break;
            }
            case Player.EventCode.EVENT_CONTROL_PAD_RECONNECTING: {
                Log.d("EventCode", "响应：13328");

                Toast.makeText(context, context.getResources().getString(R.string.reconnecting), Toast.LENGTH_SHORT).show();
                break;
            }
            case Player.EventCode.EVENT_CONTROL_DROPPED_BY_IDLE: {
                Log.d("EventCode", "响应：17409");

                Toast.makeText(context, context.getResources().getString(R.string.EVENT_CONTROL_DROPPED_BY_IDLE), Toast.LENGTH_SHORT).show();

                exitPlay();
                break;
            }
            case Player.EventCode.EVENT_CONTROL_DROPPED_BY_USER: {
                Log.d("EventCode", "响应：17410");

                Toast.makeText(context, context.getResources().getString(R.string.EVENT_CONTROL_DROPPED_BY_USER), Toast.LENGTH_SHORT).show();

                exitPlay();
                break;
            }
            case Player.EventCode.EVENT_CONTROL_INVALID_DATA: {
                Log.d("EventCode", "响应：17412");

                ToastUtil.showToast(context, context.getResources().getString(R.string.EVENT_CONTROL_INVALID_DATA));

                exitPlay();
                break;
            }
            case Player.EventCode.EVENT_CONTROL_USER_DISABLED: {
                Log.d("EventCode", "响应：17413");

                ToastUtil.showToast(context, context.getResources().getString(R.string.EVENT_CONTROL_USER_DISABLED));

                exitPlay();
                break;
            }
            case Player.EventCode.EVENT_CONTROL_DEVICE_NOT_EXIST: {
                Log.d("EventCode", "响应：17414");

                ToastUtil.showToast(context, context.getResources().getString(R.string.EVENT_CONTROL_DEVICE_NOT_EXIST));

                exitPlay();
                break;
            }
            case Player.EventCode.EVENT_CONTROL_DEVICE_NOT_BELONG_USER: {
                Log.d("EventCode", "响应：17415");

                ToastUtil.showToast(context, context.getResources().getString(R.string.EVENT_CONTROL_DEVICE_NOT_BELONG_USER));

                exitPlay();
                break;
            }
            // The literal codes 17416 and 17427 are handled like their named neighbours: a toast
            // where present, then exitPlay.
            case 17416: {
                Log.d("EventCode", "响应：17416");

                ToastUtil.showToast(context, context.getResources().getString(R.string.EVENT_CONTROL_DEVICE_EXPIRED));

                exitPlay();
                break;
            }
            case Player.EventCode.EVENT_CONTROL_DEVICE_DISABLED: {
                Log.d("EventCode", "响应：17417");

                ToastUtil.showToast(context, context.getResources().getString(R.string.EVENT_CONTROL_DEVICE_DISABLED));

                exitPlay();
                break;
            }
            // exitPlay has already called finish on the activity when the main screen is started,
            // so the user lands on the main screen instead of the previous one.
            case Player.EventCode.EVENT_CONTROL_DEVICE_MALFUNCTIONS: {
                Log.d("EventCode", "响应：17424");

                ToastUtil.showToast(context, context.getResources().getString(R.string.EVENT_CONTROL_DEVICE_MALFUNCTIONS));

                exitPlay();
                startIntent(MainActivity.createIntent(context));

                break;
            }
            case Player.EventCode.EVENT_CONTROL_DEVICE_OK: {
                Log.d("EventCode", "响应：17425");

                ToastUtil.showToast(context, context.getResources().getString(R.string.EVENT_CONTROL_DEVICE_OK));

                break;
            }
            case Player.EventCode.EVENT_CONTROL_DEVICE_FAULTABLE: {
                Log.d("EventCode", "响应：17426");

                ToastUtil.showToast(context, context.getResources().getString(R.string.EVENT_CONTROL_DEVICE_FAULTABLE));

                exitPlay();
                break;
            }
            case 17427: {
                Log.d("EventCode", "响应：17426");
                exitPlay();
                break;
            }
            case Player.EventCode.EVENT_VIDEO_VIDEO_BEGIN: {
                Log.d("EventCode", "响应：21504");
                break;
            }
            case Player.EventCode.EVENT_VIDEO_DISCONNECTED: {
                Log.d("EventCode", "响应：21505");
                Toast.makeText(context, context.getResources().getString(R.string.EVENT_VIDEO_DISCONNECTED), Toast.LENGTH_SHORT).show();

                exitPlay();
                break;
            }
            case Player.EventCode.EVENT_VIDEO_TIMEOUT: {
                Log.d("EventCode", "响应：21508");
                Toast.makeText(context, context.getResources().getString(R.string.EVENT_VIDEO_TIMEOUT), Toast.LENGTH_SHORT).show();

                exitPlay();
                break;
            }
            case Player.EventCode.EVENT_VIDEO_UPDATE_INFO_W_H: {
                Log.d("EventCode", "响应：21520");
                break;
            }
            case Player.EventCode.EVENT_VIDEO_UPDATE_DATA: {
                Log.d("EventCode", "响应：21521");
                break;
            }
            case Player.EventCode.EVENT_VIDEO_BAND_WIDTH_LOW: {
                Log.d("EventCode", "响应：21522");
                Toast.makeText(context, context.getResources().getString(R.string.EVENT_VIDEO_BAND_WIDTH_LOW), Toast.LENGTH_SHORT).show();
                break;
            }
            case Player.EventCode.EVENT_VIDEO_DATA_UMCOMPLETE: {
                Log.d("EventCode", "响应：21523");
                Toast.makeText(context, context.getResources().getString(R.string.EVENT_VIDEO_DATA_UMCOMPLETE), Toast.LENGTH_SHORT).show();
                break;
            }
            // 21527 calls onVideoQualityChanged, which has an empty body, so this event only logs.
            case 21527: {
                Log.d("EventCode", "响应：21527");
                onVideoQualityChanged();
                break;
            }
            default:
                break;
        }
    }

    private void onVideoQualityChanged() {

    }

    /**
     * The player reports through these callbacks. Each one wraps its data in a Message so the UI
     * work runs on the thread whose looper handler was built with, the one that created the
     * fragment.
     */
    ParentPlayer.EventHandler playerEventHandler = new ParentPlayer.EventHandler() {
        @Override
        public void onEvent(int event) {

            // handler is null after onDestroy, and events arriving then are dropped.
            if (handler != null) {
                Message msg = handler.obtainMessage();
                // 29696 routes to handleEventCode; the event int is boxed into obj.
                msg.what = 29696;
                msg.obj = event;
                handler.sendMessage(msg);
            }

        }

        @Override
        public void onEventII(int event, int param1, int param2) {

            if (handler != null) {
                Message msg = handler.obtainMessage();
                // 33792 routes to handlePlayEvent as {event, param1, param2}. setOrientation posts
                // the same shape.
                msg.what = 33792;
                msg.obj = new int[]{event, param1, param2};
                handler.sendMessage(msg);
            }

        }

        @Override
        public void onEventPI(int event, ByteBuffer param, int size) {
            if (handler != null) {
                // 视频帧数据
                if (event == Player.EventCode.EVENT_VIDEO_UPDATE_DATA) {
                    // Frames are dropped until setScreenSize has recorded a stream size, which is
                    // also when frameBitmap gets created.
                    if (origWidth > 0 && origHeight > 0) {
                        // The isRecycled check runs under the bitmap's lock, so frames that arrive
                        // after onDestroy has recycled the bitmap are discarded.
                        synchronized (frameBitmap) {
                            if (frameBitmap.isRecycled()) {
                                return;
                            }
                            // rewind sets the position to 0 so the copy reads the frame from its
                            // start; copyPixelsFromBuffer then advances the position.
                            param.rewind();
                            frameBitmap.copyPixelsFromBuffer(param);
                        }
                        if (handler != null) {
                            Message msg = handler.obtainMessage();
                            // No copy is made: every 37888 message carries the same bitmap object,
                            // so showFrame draws whatever pixels it holds when the message runs.
                            msg.what = 37888;
                            msg.obj = frameBitmap;
                            handler.sendMessage(msg);
                        }
                    }

                // 音频数据
                } else if (event == Player.EventCode.EVENT_AUDIO_UPDATE_DATA) {
                    // The first audio event of a session only creates and starts the AudioPlayer,
                    // and its own data is not queued. disconnect sets firstPlay back to true, so
                    // the next session starts a new player.
                    if (firstPlay) {
                        firstPlay = false;
                        audioPlayer = new AudioPlayer();
                        audioPlayer.startPlayback();
                    } else {
                        if (audioPlayer != null) {
                            synchronized (audioPlayer) {
                                // Audio is queued only while the fragment is resumed; data
                                // arriving in any other state is dropped.
                                if (isResumed()) {
                                    byte[] bytes = toBytes(param);
                                    if (bytes != null && audioPlayer != null) {
                                        audioPlayer.enqueue(bytes);
                                    }
                                }
                            }
                        }
                    }
                }
                // clear resets the buffer's position and limit after both the frame and audio
                // paths. It does not erase the bytes.
                param.clear();


            }

        }

        @Override
        public void onEvent_Ping(int num, String strAddr, String res) {
            // pingCount only counts ping callbacks for the verbose log.
            pingCount++;
            if (BriviTor.verboseLog) {
                Log.d("playPing", "onEvent_Ping_nEvent:" + num + " mPingNum:" + pingCount + " res: " + res + " strAddr:" + strAddr);
            }

        }

        @Override
        public void onEvent_Telnet(int nPort, String strName, int ret, int errcode) {

        }
    };
    /**
     * Message what codes: 25600 start result, 29696 plain event, 33792 event with parameters,
     * 37888 frame bitmap, 100 delay text, 41984 Wi-Fi tip. Other codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {

                case 25600:
                    handleResultCode(msg.obj);
                    break;
                case 29696:

                    handleEventCode(msg.obj, msg.arg1);
                    break;
                case 33792:
                    handlePlayEvent(msg.obj);
                    break;
                case 37888:

                    showFrame((Bitmap) msg.obj);
                    break;
                case 100:
                    // Both delay labels are set only once the lazily found pro label exists.
                    if (networkSpeedProText != null && networkSpeedPopup != null) {
                        networkSpeedProText.setText(msg.obj.toString() + "ms");
                        networkSpeedPopup.setText(msg.obj.toString() + "ms");
                    }
                    break;
                case 41984:
                    showWifiTip();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Takes {event, param1, param2}. Most cases return after their own handling; only the
     * control-time-limit case and EVENT_PLAY_FAILED break out of the switch to the failure-code
     * tail below.
     */
    private void handlePlayEvent(Object o) {
        final int[] params = (int[]) o;
        if (params.length != 3) {
            Log.d("EventCode", "params.length != 3");
            return;
        }
        if (BriviTor.verboseLog) {
            Log.d("EventCode", "params[0]:" + params[0]);
        }
        switch (params[0]) {
            // Here finish comes before opening the login screen, the reverse of handleEventCode.
            // The later lines still run because finish only schedules the close.
            case Player.EventCode.EVENT_SYS_SESSION_EXPIRED:
                Log.d("EventCode", "响应：9216");
                getActivity().finish();
                startIntent(LoginActivity.newIntent(context));
                ToastUtil.showToast(context, context.getResources().getString(R.string.EVENT_SYS_SESSION_EXPIRED));
                return;
            case Player.EventCode.EVENT_CONTROL_DISCONNECT:
                exitPlay();
                return;
            // params[1] is the remaining control time. The toast shows on every report, and the
            // session ends only when it reaches 0. The break then also runs the tail below with
            // that time as its code.
            case Player.EventCode.EVENT_CONTROL_CTL_TIME_LIMITED:

                if (BriviTor.verboseLog) {
                    Log.d("EventCode", "控制时间:" + params[1]);
                }
                ToastUtil.showToast(context, context.getResources().getString(R.string.EVENT_CONTROL_TIME_INSUFFICIENT));
                if (params[1] == 0) {
                    exitPlay();
                }
                break;
            case Player.EventCode.EVENT_CONTROL_PAD_RECONNECTING:
                if (params[1] == 1) {
                    Toast.makeText(context, context.getResources().getString(R.string.reconnecting), Toast.LENGTH_SHORT).show();
                }
                return;
            // param1 1 means controlling mode and 2 means viewing mode; each shows its toast and
            // re-arms the idle timer. After exitPlay has nulled the timer, a new 300-second
            // PlayTimer is built and started through restartPlayTimer.
            case Player.EventCode.EVENT_CONTROL_DEVICE_OK:
                Log.d("EventCode", "响应：17425");
                if (params[1] == 1) {
                    Toast.makeText(context, context.getResources().getString(R.string.entering_controlling_mode), Toast.LENGTH_SHORT).show();

                    if (playTimer != null) {
                        playTimer.start();
                    } else {
                        playTimer = new PlayTimer(300 * 1000, 995);
                        restartPlayTimer();
                    }

                } else if (params[1] == 2) {
                    Toast.makeText(context, context.getResources().getString(R.string.entering_viewing_mode), Toast.LENGTH_SHORT).show();
                    if (playTimer != null) {
                        playTimer.start();
                    } else {
                        playTimer = new PlayTimer(300 * 1000, 995);
                        restartPlayTimer();
                    }

                }
                return;
            // 网络延时
            case Player.EventCode.EVENT_CONTROL_DELAY: {
                // Every delay sample is kept. Past 120 samples (20 * 6), each new sample
                // recomputes the integer average. Once it exceeds 200 ms, a TCP ping probe is
                // uploaded on a ThreadOperator thread and "gather_controller" is set. For example,
                // 121 samples summing 30250 average 250, which triggers the probe. gatherAllowed
                // then stays false, so this happens once per fragment instance.
                delayValues.add(params[1]);
                if (delayValues.size() > 20 * 6) {
                    int sum = 0;
                    for (Integer value : delayValues) {
                        sum += value;
                    }
                    if ((sum / delayValues.size()) > 200 && gatherAllowed) {
                        gatherAllowed = false;
                        delayValues.clear();
                        ThreadOperator.execute(new Runnable() {
                            @Override
                            public void run() {
                                SharedPrefUtil.putPref(context, "gather_controller", true);
                                NetworkProbe.uploadTcpPing(getContext(), 0, padCode);
                            }
                        });
                    }
                }
                if (BriviTor.verboseLog) {
                    Log.d("EventCode", "网络延时1:" + params[1]);
                }

                // The labels may not exist yet, and any failure is ignored so the delay handling
                // continues.
                try {
                    networkSpeedProText.setText(params[1] + "ms");
                    networkSpeedPopup.setText(params[1] + "ms");
                } catch (Exception e) {
                }

                // Only the first delay value is sent to the server; sendDelayedNetwork also checks
                // the flag itself.
                if (!delayReported && context != null) {
                    sendDelayedNetwork(params[1]);
                }
                return;
            }
            case Player.EventCode.EVENT_VIDEO_DISCONNECTED:
                Log.d("EventCode", "响应：21505");
                Toast.makeText(context, context.getResources().getString(R.string.EVENT_VIDEO_DISCONNECTED), Toast.LENGTH_SHORT).show();

                exitPlay();
                return;
            case Player.EventCode.EVENT_VIDEO_SERVER_ERROR:
                Log.d("EventCode", "响应：21506");
                //视频服务器发生错误
                if (connected) {
                    if (params[1] == 1) {
                        Toast.makeText(context, context.getResources().getString(R.string.video_server_error), Toast.LENGTH_SHORT).show();

                    } else if (params[1] == 2) {
                        Toast.makeText(context, context.getResources().getString(R.string.video_server_error_confirm), Toast.LENGTH_SHORT).show();

                    }
                    exitPlay();
                }
                return;
            case Player.EventCode.EVENT_VIDEO_CONNECTFAILED:
                Log.d("EventCode", "响应：21507");
                //视频服务器无法连接
                if (connected) {
                    // Only param1 1 or 2 ends the session; other values are ignored.
                    if (params[1] == 1) {
                        Toast.makeText(context, context.getResources().getString(R.string.video_server_cannot_connect), Toast.LENGTH_SHORT).show();
                        exitPlay();
                    } else if (params[1] == 2) {
                        Toast.makeText(context, context.getResources().getString(R.string.image_server_cannot_connect), Toast.LENGTH_SHORT).show();
                        exitPlay();
                    }
                }
                return;
            case Player.EventCode.EVENT_VIDEO_UPDATE_INFO_W_H:
                Log.d("EventCode", "响应：21520");
                Log.d("EventCode", "响应：" + "W=" + params[1] + "H=" + params[2]);
                // Also the path setOrientation uses: it posts this event with the last stream size
                // so the matrix is rebuilt.
                setScreenSize(params[1], params[2]);
                return;
            case Player.EventCode.EVENT_VIDEO_UPDATE_DATA:
                Log.d("EventCode", "响应：21521");
                return;
            case Player.EventCode.EVENT_VIDEO_BAND_WIDTH_LOW:
                Log.d("EventCode", "响应：21522");
                return;
            case Player.EventCode.EVENT_VIDEO_REPLAYING:
                Log.d("EventCode", "响应：21524");
                if (connected) {
                    if (params[1] == 0) {
                        Toast.makeText(context, context.getResources().getString(R.string.start_again), Toast.LENGTH_SHORT).show();
                    } else if (params[1] == 1) {
                        Toast.makeText(context, context.getResources().getString(R.string.controlling_mode), Toast.LENGTH_SHORT).show();
                    } else if (params[1] == 2) {
                        Toast.makeText(context, context.getResources().getString(R.string.viewing_mode), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            case Player.EventCode.EVENT_VIDEO_SPEEDMODE_CHANGE:
                Log.d("EventCode", "响应：21525");
                // Only acts once a frame has been shown. 0 through 3 name 720p, 480p, 360p and
                // 240p; other values print "illegal parameter". this.quality is the fragment
                // field, because the local string quality hides it.
                if (playing) {
                    String quality = "illegal parameter";
                    if (params[1] == 0)
                        quality = "720p";
                    else if (params[1] == 1)
                        quality = "480p";
                    else if (params[1] == 2)
                        quality = "360p";
                    else if (params[1] == 3) {
                        quality = "240p";
                    }
                    Toast.makeText(context, context.getResources().getString(R.string.the_video_quality_set_into) + "\t" + quality, Toast.LENGTH_SHORT).show();
                    this.quality = params[1];
                }
                return;
            case Player.EventCode.EVENT_VIDEO_QUALITYLEVEL_CHANGE:
                Log.d("EventCode", "响应：21526");
                return;
            case Player.EventCode.EVENT_CONTROL_UPDATE_CONTROL_GRANT:
                Log.d("EventCode", "响应：21528");
                if (params[1] == 1) {
                    Toast.makeText(context, context.getResources().getString(R.string.controlling_permission_been_changed), Toast.LENGTH_LONG).show();
                } else if (params[1] == 2) {
                    // onPermissionChanged has an empty body, so param1 2 changes nothing.
                    onPermissionChanged();
                }
                return;
            // 播放失败
            case Player.EventCode.EVENT_PLAY_FAILED:
                break;
            default:
                return;
        }

        // The player built in connect is always a NewPlayer, so this tail runs for it. It logs the
        // error details and, for the listed codes, uploads a TCP ping probe with that code. No
        // case here ends the session.
        if (player != null && player instanceof NewPlayer) {
            ErrorInfo errorInfo = NewPlayer.getErrMessage(params[1]);
            DebugLog.log("EventCode", "EVENT_PLAY_FAILED：" + params[1]);
            DebugLog.log("EventCode", "EVENT_PLAY_FAILED：" + errorInfo.getErrorDetails());
            switch (params[1]) {
                case NewPlayer.CONTROL_SERVICE_CONNECT_FAILED:
                case NewPlayer.CHECK_CONTROL_CREATE_SOCKET_ERROR:
                case NewPlayer.CHECK_CONTROL_CONNECT_FAILED:
                case NewPlayer.CHECK_CONTROL_CONNECTFD_NOTMATCH:
                case NewPlayer.EventCode.EVENT_CONTROL_CONNECT_FAILED:
                case NewPlayer.PLAYING_ALL_CONTROL_CONNECT_FAILED:
                case 65536:
                case 65539:
                case 65540:
                case 65541:
                case 131072:
                case 131073:
                case 131074:
                case 131075:
                case 131076:
                case 131077:
                case 131078:
                case 131079:
                case 196608:
                case 196629:
                    // params is final so the worker thread can read the failure code.
                    ThreadOperator.execute(new Runnable() {
                        @Override
                        public void run() {
                            SharedPrefUtil.putPref(context, "gather_controller", true);
                            NetworkProbe.uploadTcpPing(getContext(), params[1], padCode);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The synchronized method with the flag check makes sure only one request is sent even if two
     * delay events race. The delay goes as a string with padCode; the callbacks only log after the
     * default handling.
     */
    private synchronized void sendDelayedNetwork(int delay) {
        if (!delayReported) {
            delayReported = true;
            ServerApi.getInstance().sendSpeedInfo(context, padCode, "" + delay, new ApiRequest(createdAt, "sendDelayedNetWork") {
                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);
                    Log.d("sendDelayedNet", "ResponseSuccess");
                }

                @Override
                public void onFailure(String message) {
                    super.onFailure(message);
                    Log.d("sendDelayedNet", "onFailure=" + message);
                }

                @Override
                public void onErrorCode(JSONObject response) {
                    super.onErrorCode(response);
                    Log.d("sendDelayedNet", "onResponseContainErrorCode=" + response.getString("resultInfo"));
                }
            });
        }
    }

    private void showFrame(Bitmap bm) {
        // Frames still queued after disconnect are dropped here, because disconnect clears
        // connected first.
        if (connected) {
            playing = true;
            if (firstFrame) {
                firstFrame = false;
                // playStartTime marks the first drawn frame of the fragment; exitPlay measures its
                // play duration from here.
                playStartTime = System.currentTimeMillis();
            }
            hideLoading();
            // PlayerView draws the bitmap through the matrix from setScreenSize; invalidate
            // requests the redraw.
            playerView.setPlayBitmap(bm);
            playerView.invalidate();

        }

    }

    /**
     * Posted by ConnectStatusTask every 30 seconds while the device is online over a network that
     * is not Wi-Fi.
     */
    private void showWifiTip() {
        Toast.makeText(context, context.getResources().getString(R.string.NOT_WIFI_USED), Toast.LENGTH_SHORT).show();
    }

    /**
     * deviceStatus must be 0 to connect, and the connected flag prevents a second start. Only
     * padServiceLevel "1", "2" or "3" starts playback; any other id creates the player without starting
     * it.
     */
    public void connect() {
        // A non-zero status shows only the offline toast and creates nothing.
        if (deviceStatus != 0) {
            Toast.makeText(getActivity(), "Equipment is offline", Toast.LENGTH_SHORT).show();
        } else {
            if (!connected) {
                connected = true;
                Log.d("playbug", "Connect");
                playerView = (PlayerView) rootView.findViewById(R.id.playview);
                if (playerView != null) {
                    playerView.setPlayerEventHandler(touchListener);
                }
                // An AsyncTask can run only once. disconnect nulls this field, so every connection
                // gets a fresh task.
                if (playStartTask == null) {
                    playStartTask = new PlayStartTask();
                }

                player = new NewPlayer(padCode);
                // The event handler is attached before the start task runs, so events from the
                // start call reach the handler.
                player.setEventHandler(playerEventHandler);
                if (videoService == null) {
                    videoService = new VideoService(context);
                    videoService.setCallback(serviceCallback);
                }

                if (padServiceLevel.equals("1")) {
                    showLoading();
                    startPlayTask();
                } else if (padServiceLevel.equals("2")) {
                    showLoading();
                    startPlayTask();
                } else if (padServiceLevel.equals("3")) {
                    showLoading();
                    startPlayTask();
                }
            }
        }
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if (loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the start task on a new cached thread pool, then starts the network poll on its own
     * thread. owner gives the poll access to context and handler.
     */
    private void startPlayTask() {
        if (playStartTask != null) {
            playStartTask.executeOnExecutor(Executors
                    .newCachedThreadPool());
            connectStatusTask = new ConnectStatusTask();
            connectStatusTask.owner = this;
            new Thread(connectStatusTask).start();
        }
    }

    /**
     * Undoes connect in this order: clear delay samples and state flags (so late frames and server
     * errors are ignored), stop the network poll, cancel the start task with interrupt, release
     * the video service, stop the player and audio, and remove the floating button. A later
     * connect then starts from scratch.
     */
    public void disconnect() {
        if (deviceStatus == 0) {
            if (connected) {
                delayValues.clear();
                connected = false;
                playing = false;
                if (connectStatusTask != null) {
                    // The poll loop checks the flag only at the top, so its thread ends after its
                    // current 30-second sleep.
                    connectStatusTask.stop();
                    connectStatusTask = null;
                }

                if (playStartTask != null) {
                    playStartTask.cancel(true);
                    playStartTask = null;
                }
                if (videoService != null) {
                    videoService.release();
                    videoService = null;
                }
                if (player != null) {
                    player.stop();
                }
                // The session's audio player is released; a later connect's first audio event
                // starts a new one.
                if (audioPlayer != null) {
                    audioPlayer.stopPlayback();
                }
                firstPlay = true;
                if (floatControlView != null) {
                    floatControlView.resetState();
                    ((ViewGroup) getView().findViewById(R.id.play_container)).removeView(floatControlView);
                    floatControlView = null;
                }
                // The loading view is shown again so a later connect starts with it visible.
                loadingView.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * 设置原始屏幕大小，按此大小生成背景位图
     *
     * @param streamWidth
     * @param streamHeight
     */
    private void setScreenSize(int streamWidth, int streamHeight) {
        if (BriviTor.verboseLog) {
            Log.d("setWidth", "streamWidth:" + streamWidth + "streamHeight:" + streamHeight);
        }
        // Only the first call, or a later one with a different width, loads a new background.
        // Unchanged sizes skip straight to rebuilding the matrix.
        if (frameBitmap == null) {
            // Portrait streams pick a background that must equal the stream size. Up to 400 wide:
            // 320 gives type 4, 384 type 8, others 3. Up to 500: 480x800 gives 11, other 480
            // heights 9, other widths 2, which has no case and takes the default drawable. Up to
            // 700: 544 gives 5, 640x1120 gives 7, 640x960 gives 6, any other size a plain bitmap
            // of that size. Above 700: 752 gives 10, others 1. Landscape or square streams use
            // type 0.
            if (streamWidth < streamHeight) { // 竖屏
                if (streamWidth <= 400) {
                    if (streamWidth == 320) {
                        loadFrameBackground(4);
                    } else if (streamWidth == 384) {
                        loadFrameBackground(8);
                    } else {
                        loadFrameBackground(3);
                    }
                } else if (streamWidth <= 500) {
                    if (streamWidth == 480) {
                        if (streamHeight == 800) {
                            loadFrameBackground(11);
                        } else {
                            loadFrameBackground(9);
                        }
                    } else {
                        loadFrameBackground(2);
                    }
                } else if (streamWidth <= 700) {
                    if (streamWidth == 544) {
                        loadFrameBackground(5);
                    } else {
                        if (streamWidth == 640 && streamHeight == 1120) {
                            loadFrameBackground(7);
                        } else if (streamWidth == 640 && streamHeight == 960) {
                            loadFrameBackground(6);
                        } else {
                            // No background has this size: a plain bitmap of the stream's size.
                            frameBitmap = Bitmap.createBitmap(streamWidth, streamHeight, Bitmap.Config.ARGB_8888);
                        }

                    }
                } else {
                    if (streamWidth == 752) {
                        loadFrameBackground(10);
                    } else {
                        loadFrameBackground(1);
                    }
                }

            } else {
                loadFrameBackground(0);
            }
        } else {
            // The same table is applied here.
            if (origWidth != streamWidth) {
                if (streamWidth < streamHeight) { // 竖屏
                    if (streamWidth <= 400) {
                        if (streamWidth == 320) {
                            loadFrameBackground(4);
                        } else if (streamWidth == 384) {
                            loadFrameBackground(8);
                        } else {
                            loadFrameBackground(3);
                        }
                    } else if (streamWidth <= 500) {
                        if (streamWidth == 480) {
                            if (streamHeight == 800) {
                                loadFrameBackground(11);
                            } else {
                                loadFrameBackground(9);
                            }
                        } else {
                            loadFrameBackground(2);
                        }
                    } else if (streamWidth <= 700) {
                        if (streamWidth == 544) {
                            loadFrameBackground(5);
                        } else {
                            if (streamWidth == 640 && streamHeight == 1120) {
                                loadFrameBackground(7);
                            } else if (streamWidth == 640 && streamHeight == 960) {
                                loadFrameBackground(6);
                            } else {
                                frameBitmap = Bitmap.createBitmap(streamWidth, streamHeight, Bitmap.Config.ARGB_8888);
                            }
                        }
                    } else {
                        if (streamWidth == 752) {
                            loadFrameBackground(10);
                        } else {
                            loadFrameBackground(1);
                        }
                    }
                } else {
                    loadFrameBackground(0);
                }
            }

        }
        // The size is stored after the width check above, which compares against the previous
        // value.
        origWidth = streamWidth;
        origHeight = streamHeight;
        if (playMatrix == null) {
            playMatrix = new Matrix();
        }
        int[] screenSize = new int[2];
        ScreenUtils.getScreenSize(getActivity(), screenSize);
        screenHeightPx = screenSize[1];
        screenWidthPx = screenSize[0];
        if (BriviTor.verboseLog) {
            Log.d("bitmap", "screenWidth" + screenWidthPx + " screenHeight " + screenHeightPx);
        }

        // Landscape rotates by 270 degrees about the origin, shifts down by the shorter side so
        // the image lands at positive coordinates, then scales so the stream height fills the
        // screen width and the stream width fills the screen height. For example, a 720x1280
        // stream on a 2340x1080 screen gets x scale 2340 / 1280 ≈ 1.83 and y scale 1080 / 720 =
        // 1.5.
        if (landscape) {
            playMatrix.setRotate(270, 0, 0);
            int shorterSide = origWidth < origHeight ? origWidth : origHeight;
            playMatrix.postTranslate(0, shorterSide);
            if (BriviTor.verboseLog) {
                Log.d("bitmap", "playerview,width" + playerView.getWidth() + " playerView.getHeight() " + playerView.getHeight());
                Log.d("bitmap", "playerview,Measuredwidth" + playerView.getMeasuredWidth() + " playerView.getMeasuredHeight() " + playerView.getMeasuredHeight());
            }
            float xres = screenWidthPx / (origHeight * 1.0f);
            float yres = screenHeightPx / (origWidth * 1.0f);
            playMatrix.postScale(xres, yres);
        } else {
            // setScale replaces the whole matrix, so the rotate and translate before it have no
            // effect. Portrait is a pure scale to the PlayerView size: a 720x1280 stream in a
            // 1080x1920 view scales by 1.5 both ways.
            playMatrix.setRotate(0, 0, 0);
            playMatrix.postTranslate(0, 0);
            if (BriviTor.verboseLog) {
                Log.d("bitmap", "pro playerview,width" + playerView.getWidth() + " playerView.getHeight() " + playerView.getHeight());
                Log.d("bitmap", "pro playerview,Measuredwidth" + playerView.getMeasuredWidth() + " playerView.getMeasuredHeight() " + playerView.getMeasuredHeight());
            }
            float xres = playerView.getWidth() / (origWidth * 1.0f);
            float yres = playerView.getHeight() / (origHeight * 1.0f);
            playMatrix.setScale(xres, yres);
        }
        // The matrix reaches the view only when the view has been found by connect.
        if (playerView != null) {
            playerView.setPlayMatrix(playMatrix);
        } else {
            if (BriviTor.verboseLog) {
                Log.d("playbug", "setWidthAndHeight playerView is null");
            }
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Any floating button left from before is removed, and a new one is built one second later
        // with the current screen size.
        if (floatControlView != null) {
            ((ViewGroup) getView().findViewById(R.id.play_container)).removeView(floatControlView);
            floatControlView = null;
        }
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (floatControlView == null) {
                        int[] screenSize = new int[2];
                        ScreenUtils.getScreenSize(getActivity(), screenSize);
                        // The saved "left:top" fractions are turned into margins, capped 10 px
                        // inside the right and bottom edges, then snapped to the nearest edge.
                        floatControlView = new FloatMenuView(context, screenSize[0], screenSize[1], quality);
                        screenHeight = screenSize[1];
                        screenWidth = screenSize[0];
                        // 按比例保存的悬浮按钮位置，格式为 "左:上"
                        String leftAndTop = SharedPrefUtil.getPref(context, padCode, "").toString();
                        FrameLayout.LayoutParams floatParams = new FrameLayout.LayoutParams
                                (FrameLayout.LayoutParams.WRAP_CONTENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT);
                        // With no saved position, or one without a colon, the button sits at the
                        // top left with zero margins.
                        if (TextUtils.isEmpty(leftAndTop)) {
                            floatParams.gravity = Gravity.TOP | Gravity.LEFT;
                        } else if (leftAndTop.contains(":")) {
                            String[] split = leftAndTop.split(":");
                            float leftMarginPercent = Float.valueOf(split[0]);
                            float topMarginPercent = Float.valueOf(split[1]);
                            // Example: on a 1080x2340 screen with a 150x150 button, a saved
                            // "0.2:0.5" gives left 216 and top 1170. The cap limits of 920 and
                            // 2180 are not exceeded.
                            floatParams.leftMargin = Math.round(screenWidth * leftMarginPercent);
                            floatParams.topMargin = Math.round(screenHeight * topMarginPercent);
                            if (BriviTor.verboseLog) {
                                Log.d("changescreen", "load lefMargin=" + leftMarginPercent + " topMargin=" + topMarginPercent);
                            }
                            if (floatParams.leftMargin > screenWidth - floatControlView.getControlWidth() - 10) {
                                floatParams.leftMargin = screenWidth - floatControlView.getControlWidth() - 10;
                            }
                            if (floatParams.topMargin > screenHeight - floatControlView.getControlHeight() - 10) {
                                floatParams.topMargin = screenHeight - floatControlView.getControlHeight() - 10;
                            }
                            int distanceFromTopToBottom = screenHeight - floatControlView.getControlHeight() - floatParams.topMargin;
                            int distanceFromLeftToRight = screenWidth - floatControlView.getControlWidth() - floatParams.leftMargin;

                            //手机左右两边
                            if (floatParams.leftMargin <= screenWidth / 2) {
                                //左侧
                                //左右上下距离比较
                                if (floatParams.topMargin <= distanceFromTopToBottom) {
                                    if (floatParams.leftMargin <= floatParams.topMargin) {
                                        floatParams.leftMargin = 0;
                                    } else {
                                        floatParams.topMargin = 0;
                                    }
                                } else {
                                    if (floatParams.leftMargin <= distanceFromTopToBottom) {
                                        floatParams.leftMargin = 0;
                                    } else {
                                        // Snapping to the bottom or right edge sets the margin
                                        // flush to that edge, without the 10 px gap of the cap.
                                        floatParams.topMargin = screenHeight - floatControlView
                                                .getControlHeight();
                                    }
                                }
                            } else {
                                //右侧
                                // 左右上下距离比较
                                if (floatParams.topMargin <= distanceFromTopToBottom) {
                                    //至上
                                    if (distanceFromLeftToRight <= floatParams.topMargin) {
                                        floatParams.leftMargin = screenWidth - floatControlView
                                                .getControlWidth();
                                    } else {
                                        floatParams.topMargin = 0;
                                    }
                                } else {
                                    if (distanceFromLeftToRight <= distanceFromTopToBottom) {
                                        floatParams.leftMargin = screenWidth - floatControlView
                                                .getControlWidth();
                                    } else {
                                        floatParams.topMargin = screenHeight - floatControlView
                                                .getControlHeight();
                                    }
                                }
                            }
                        } else {
                            floatParams.gravity = Gravity.TOP | Gravity.LEFT;
                        }
                        floatControlView.setLayoutParams(floatParams);

                        floatControlView.setCallback(floatCallback);
                        playContainer.addView(floatControlView, floatParams);
                        // updateControlMode must run first, because it finds the pro views that
                        // bindProControls attaches listeners to.
                        updateControlMode();
                        bindProControls();
                    }
                }
            }, 1 * 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground always ends the session and closes the activity through exitPlay.
        this.exitPlay();
    }

    /**
     * The timers are cancelled and nulled first, so restartPlayTimer and restartMenuTimer become
     * no-ops and no tick or finish can call exitPlay again.
     */
    private void exitPlay() {
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if (menuTimer != null) {
            menuTimer.cancel();
            menuTimer = null;
        }

        disconnect();

        if ("1".equals(SharedPrefUtil.getPref(context, "isFirstLogin", "0"))) {
            if (!(Boolean) SharedPrefUtil.getPref(context, "PlaySuccessIsSendedEvent", true)) {
                Bundle bundlePlaySuccess = new Bundle();
                bundlePlaySuccess.putString("title", "playSuccess");
                bundlePlaySuccess.putString("playEvent", "playSuccess");
                bundlePlaySuccess.putLong("time_second", (System.currentTimeMillis() - playStartTime) / 1000);
                SharedPrefUtil.putPref(context, "PlaySuccessIsSendedEvent", true);
            }
        } else {
            Bundle bundlePlaySuccess = new Bundle();
            bundlePlaySuccess.putString("title", "playSuccess");
            bundlePlaySuccess.putString("playEvent", "playSuccess");
            bundlePlaySuccess.putString("time_second", (System.currentTimeMillis() - playStartTime) / 1000 + "");
        }
        // finish runs only when createView has set the context.
        if (context != null) {
            getActivity().finish();
        }
    }

    public void toggleFloatView() {
        if (floatControlView != null)
            floatControlView.toggle();
    }

    /**
     * Resets the floating button, then closes the menu.
     */
    public void showFloatView() {
        if (floatControlView != null)
            floatControlView.resetState();
        hideFloatMenu();
    }

    private void onPermissionChanged() {

    }


    @Override
    public void onDestroy() {
        // Recycling here makes the frame callback's isRecycled check discard any frame that
        // arrives afterwards.
        if(frameBitmap!=null && !frameBitmap.isRecycled()){
            frameBitmap.recycle();
        }
        if (handler != null){
            // What is still queued (the floating button's runnable, frames, events) must not run
            // on the destroyed fragment.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * cancel followed by start restarts the full 10 seconds. It does nothing after exitPlay.
     */
    public void restartMenuTimer() {
        if (menuTimer != null) {
            menuTimer.cancel();
            menuTimer.start();
        }
    }

    /**
     * Runs only while the menu is visible and not already animating, and not during the 510 ms
     * after showFloatMenu started, when menuShowing is true. It cancels the auto-hide timer and
     * shrinks the menu from the screen centre toward the button's centre over 500 ms, then makes
     * the menu invisible at 510 ms.
     */
    private void hideFloatMenu() {
        if (playerMenu != null && floatControlView != null && menuTimer != null && playerMenu.getVisibility() == View.VISIBLE && !menuAnimating && !menuShowing) {
            menuAnimating = true;
            if (maskImage != null) {
                maskImage.setVisibility(View.GONE);
            }
            menuTimer.cancel();
            float aTop = 0;
            if ((floatControlView.getY()) <= screenHeight / 2) {
                aTop = floatControlView.getY() - playerMenu.getHeight() / 2 + floatControlView.getHeight() / 2;
            } else {
                aTop = floatControlView.getY() - playerMenu.getHeight() / 2 + floatControlView.getHeight() / 2;
            }
            // Example: on a 1080x2340 screen, a 600x800 menu and a 150x150 button at (0, 1170)
            // move from (240, 770) to (0 - 300 + 75, 1170 - 400 + 75) = (-225, 845). The centre
            // terms use integer division.
            float aLeft = floatControlView.getX() - playerMenu.getWidth() / 2 + floatControlView.getWidth() / 2;

            ObjectAnimator translationY = ObjectAnimator.ofFloat(playerMenu, "TranslationY", (screenHeight - playerMenu.getHeight()) / 2, aTop);
            ObjectAnimator translationX = ObjectAnimator.ofFloat(playerMenu, "TranslationX", (screenWidth - playerMenu.getWidth()) / 2, aLeft);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(playerMenu, "scaleY", 1, 0);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(playerMenu, "scaleX", 1, 0);

            AnimatorSet animatorSet = new AnimatorSet();

            animatorSet.playTogether(translationY, translationX, scaleY, scaleX);
            animatorSet.setDuration(500);
            animatorSet.start();
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playerMenu.setVisibility(View.INVISIBLE);
                        menuAnimating = false;
                    }
                }, 510);
            }

        }
    }

    /**
     * The "show_play_float_view" event (type 10) is reported on every call, even when the menu is
     * already open. The animation is the reverse of hideFloatMenu and runs only when the menu is
     * invisible.
     */
    private void showFloatMenu() {
        if (playerMenu != null && floatControlView != null) {
            sendPlayEvent("show_play_float_view", "no", "10");
            if (playerMenu.getVisibility() == View.INVISIBLE) {
                // menuShowing blocks hideFloatMenu until the 500 ms opening animation has
                // finished.
                menuShowing = true;
                if (maskImage != null) {
                    maskImage.setVisibility(View.VISIBLE);
                }
                playerMenu.setVisibility(View.VISIBLE);
                float aTop = 0;
                if ((floatControlView.getY()) <= screenHeight / 2) {
                    aTop = floatControlView.getY() - playerMenu.getHeight() / 2 + floatControlView.getHeight() / 2;
                } else {
                    aTop = floatControlView.getY() - playerMenu.getHeight() / 2 + floatControlView.getHeight() / 2;
                }
                float aLeft = floatControlView.getX() - playerMenu.getWidth() / 2 + floatControlView.getWidth() / 2;
                ObjectAnimator translationY = ObjectAnimator.ofFloat(playerMenu, "TranslationY", aTop, (screenHeight - playerMenu.getHeight()) / 2);
                ObjectAnimator translationX = ObjectAnimator.ofFloat(playerMenu, "TranslationX", aLeft, (screenWidth - playerMenu.getWidth()) / 2);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(playerMenu, "scaleY", 0, 1);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(playerMenu, "scaleX", 0, 1);
                AnimatorSet animatorSet = new AnimatorSet();

                animatorSet.playTogether(translationX, translationY, scaleY, scaleX);
                animatorSet.setDuration(500);
                animatorSet.start();
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            menuShowing = false;
                        }
                    }, 510);
                }
            }
        }
    }

    /**
     * The button is moved first, then a 21520 event
     * with the last stream size is posted, so setScreenSize rebuilds the matrix in a later
     * message.
     */
    public void setOrientation(int orientation) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 33792;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // landscape is what setScreenSize reads to choose the rotated matrix.
                landscape = true;
                Log.d("bitmap", " isLandscape=true;");
            } else {
                Log.d("bitmap", "isLandscape=false;");
                landscape = false;
            }
            adjustFloatPosition(landscape);
            msg.obj = new int[]{Player.EventCode.EVENT_VIDEO_UPDATE_INFO_W_H, origWidth, origHeight};
            handler.sendMessage(msg);

        }
    }


    /**
     * Keeps the button at the same fraction of the screen after a rotation. It reads the old
     * margins as fractions of the old size, reads the new screen size, scales back, then caps and
     * snaps as onResume does, but using the view's measured size. For example, left 0 and top 1170
     * on 1080x2340 give fractions 0 and 0.5; on 2340x1080 that becomes top 540. The bottom
     * distance 1080 - 150 - 540 = 390 is smaller, so the button snaps to left 0.
     */
    private void adjustFloatPosition(boolean islandscape) {
        if (floatControlView != null) {
            FrameLayout.LayoutParams floatParams = (FrameLayout.LayoutParams) floatControlView
                    .getLayoutParams();
            int leftMargin = floatParams.leftMargin;
            int topMargin = floatParams.topMargin;

            float leftMarginPercent = leftMargin * 1.0f / screenWidth;
            float topMarginPercent = topMargin * 1.0f / screenHeight;
            if (BriviTor.verboseLog) {
                Log.d("changescreen", "lefMargin=" + leftMarginPercent + " topMargin=" + topMarginPercent);
            }
            int[] screenSize = new int[2];
            ScreenUtils.getScreenSize(getActivity(), screenSize);
            screenHeight = screenSize[1];
            screenWidth = screenSize[0];

            floatParams.leftMargin = Math.round(leftMarginPercent * screenWidth);
            floatParams.topMargin = Math.round(screenHeight * topMarginPercent);

            if (floatParams.leftMargin > screenWidth - floatControlView.getWidth() - 10) {
                floatParams.leftMargin = screenWidth - floatControlView.getWidth() - 10;
            }
            if (floatParams.topMargin > screenHeight - floatControlView.getHeight() - 10) {
                floatParams.topMargin = screenHeight - floatControlView.getHeight() - 10;
            }
            int distanceFromTopToBottom = screenHeight - floatControlView.getHeight() - floatParams.topMargin;
            int distanceFromLeftToRight = screenWidth - floatControlView.getWidth() - floatParams.leftMargin;
            //手机左右两边
            if (floatParams.leftMargin <= screenWidth / 2) {
                //左侧
                //左右上下距离比较
                if (floatParams.topMargin <= distanceFromTopToBottom) {
                    if (floatParams.leftMargin <= floatParams.topMargin) {
                        floatParams.leftMargin = 0;
                    } else {
                        floatParams.topMargin = 0;
                    }
                } else {
                    if (floatParams.leftMargin <= distanceFromTopToBottom) {
                        floatParams.leftMargin = 0;
                    } else {
                        floatParams.topMargin = screenHeight - floatControlView.getHeight();
                    }
                }

            } else {
                //右侧
                // 左右上下距离比较
                if (floatParams.topMargin <= distanceFromTopToBottom) {
                    //至上
                    if (distanceFromLeftToRight <= floatParams.topMargin) {
                        floatParams.leftMargin = screenWidth - floatControlView.getWidth();
                    } else {
                        floatParams.topMargin = 0;
                    }
                } else {
                    if (distanceFromLeftToRight <= distanceFromTopToBottom) {
                        floatParams.leftMargin = screenWidth - floatControlView.getWidth();
                    } else {
                        floatParams.topMargin = screenHeight - floatControlView.getHeight();
                    }
                }

            }
            // The view is given the new screen size so its own drag limits match.
            floatControlView.setScreenHeight(screenHeight);
            floatControlView.setScreenWidth(screenWidth);
            floatControlView.setLayoutParams(floatParams);
        }

    }

    /**
     * A duration is reported only when withDuration is "yes", measured from viewCreatedTime set when the
     * view was created; otherwise it is 0.
     */
    private void sendPlayEvent(String eventName, String withDuration, String eventType) {
        eventTime = TimeUtil.getCurrentTime();
        // Worked case: withDuration "yes" reports TimeUtil.elapsedSeconds between now and
        // viewCreatedTime; "no", null or empty report 0.
        long duration = !TextUtils.isEmpty(withDuration) && withDuration.equals("yes") ? TimeUtil.elapsedSeconds(eventTime, viewCreatedTime) : 0L;
        String appInfo = DeviceUtil.getAppInfo(BriviTor.appContext);
        String deviceInfo = DeviceUtil.getDeviceInfo(context);
        // The duration goes as a string, alongside device and app info, the fixed "MD_CP" and
        // "yes" fields, and createdAt.
        StatisticsReporter.getInstance().reportEvent(context, String.valueOf(duration), deviceInfo, "MD_CP", eventType, eventName, appInfo, createdAt, "yes");
    }

    public class MenuTimer extends CountDownTimer {

        public MenuTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // After 10 seconds without a menu action or drag, both the button and the menu are
            // hidden.
            if (floatControlView != null) {
                floatControlView.hide();
            }
            hideFloatMenu();
        }
    }

    public class PlayTimer extends CountDownTimer {

        public PlayTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Idle timeout reached: the banner is hidden and the session ends.
            countDownLayout.setVisibility(View.GONE);
            exitPlay();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The banner shows in the last 11 seconds with whole seconds rounded down; for
            // example, 10400 ms left shows 10.
            if (millisUntilFinished <= 11 * 1000) {
                countDownLayout.setVisibility(View.VISIBLE);
                countDownText.setText(context.getResources().getString(R.string.no_operation_within_5min) + "\t" + (long) Math.floor(millisUntilFinished / 1000f) + context.getResources().getString(R.string.seconds) + "..." + context.getResources().getString(R.string.switch_to_backgroud_running));

            }

        }
    }


    class ConnectStatusTask implements Runnable {
        PlayFragment owner;
        private boolean stopped;

        public void stop() {
            this.stopped = true;
        }

        @SuppressLint("HandlerLeak")
        @Override
        public void run() {
            Log.d("playbug", "ConnectStatusTask run");
            // Every 30 seconds, while the device is online but not on Wi-Fi, it posts 41984 so the
            // handler shows the mobile-data tip. An interrupt only cuts the current sleep short.
            while (!this.stopped) {
                boolean networkConnected = NetworkUtil.isNetworkConnected(owner.context);
                //判断wifi
                boolean wifi = NetworkUtil.isWifiConnected(owner.context);
                if (networkConnected && !wifi) {
                    Log.d("playbug", "wifi tips: ");
                    Message message = new Message();
                    message.what = 41984;
                    owner.handler.sendMessage(message);
                }

                try {
                    Thread.sleep(1000 * 30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    class PlayStartTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {

            // Without a player or handler, no result message is sent and handleResultCode never
            // runs.
            if (player != null && handler != null) {

                Message message = handler.obtainMessage();
                message.what = 25600;
                int autoQuality = useDefaultQuality ? 1 : 0;


                try {
                    // quality and useDefaultQuality are read when the task runs, so a setupQuality
                    // call before this point takes effect. The same values then go to the start
                    // call.
                    player.setupPlay(PlayFragment.this.quality, autoQuality);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stays -1 if the start call throws, and handleResultCode then takes its default
                // failure path.
                int resultCode = -1;
                try {
                    if (player instanceof NewPlayer) {
                        boolean padVoice = (boolean) SharedPrefUtil.getPref(context, "pad_voice", false);
                        // The "pad_voice" preference is passed negated to startPlay.
                        resultCode = ((NewPlayer) player).startPlay(PlayFragment.this.quality, autoQuality, null, !padVoice, true, false);
                    } else {
                        resultCode = player.play(PlayFragment.this.quality, autoQuality);
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
                message.obj = resultCode;
                // onDestroy may have nulled the handler while the start call blocked; the result
                // is then dropped.
                Handler resultHandler = handler;
                if (resultHandler != null) {
                    resultHandler.sendMessage(message);
                }
            }
            return null;
        }
    }

    /**
     * All three service callbacks have empty bodies.
     */
    VideoService.VideoServiceCallback serviceCallback = new VideoService.VideoServiceCallback() {

        @Override
        public void onStart() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onError() {

        }

    };

    /**
     * Cleared after the first high-average probe in handlePlayEvent, so delay probing happens once
     * per fragment instance.
     */
    boolean gatherAllowed = true;

    private int loadingCount = 0;
    private boolean showLoading = true;
    int position;
    /**
     * screenHeight and screenWidth hold the floating button and menu geometry. They are set in
     * onResume's runnable and adjustFloatPosition, and are separate from the Px pair used for the
     * video matrix.
     */
    int screenHeight;
    boolean playing = false;
    /**
     * Set at the start of connect and cleared first in disconnect. It gates frame drawing and the
     * server-error handling.
     */
    boolean connected = false;
    int screenWidth;


    LinearLayout functionLayout;
    LinearLayout qualityLayout;
    TextView hdQualityText;
    TextView normalQualityText;
    TextView fastQualityText;
    TextView extremeFastQualityText;
    TextView automaticQualityText;
    TextView networkSpeedPopup;
    private PlayTimer playTimer;
    private MenuTimer menuTimer;
    int scale = 1;
    private FrameLayout countDownLayout;
    ViewGroup playContainer;
    private TextView countDownText;
    private boolean firstFrame = true;
    private long playStartTime = 0;
    private String viewCreatedTime;
    private String eventTime;
    private boolean firstPlay = true;
    private AudioPlayer audioPlayer;
    private View loadingView = null;
    private PlayerView playerView = null;
    private FloatMenuView floatControlView = null;
    private ParentPlayer player = null;
    private Matrix playMatrix = null;
    private ConnectStatusTask connectStatusTask = null;
    /**
     * Written by the frame callback under its own lock and drawn on the handler's thread. It is
     * recycled in onDestroy.
     */
    Bitmap frameBitmap = null;
    /**
     * The last stream size. It stays 0 until the first size event, and frames are dropped until
     * then.
     */
    private int origWidth = 0;
    private int origHeight = 0;
    private int screenHeightPx;
    private int screenWidthPx;
    private VideoService videoService = null;
    private PlayStartTask playStartTask = null;
    private int pingCount;
    List<Integer> delayValues = new ArrayList<>();
    /**
     * "1.0" selects the rotated touch mapping in touchListener when the stream is wider than tall.
     */
    String controlProtocol;
    String padServiceLevel;
    String padCode;
    int adPlayTime;
    private boolean useDefaultQuality;
    /**
     * Player index from 0 to 3. The saved menu value maps to it as in the constructor.
     */
    int quality;
    /**
     * Only 0 allows connect and disconnect to do anything.
     */
    int deviceStatus;
    private ImageView maskImage;
    View playerMenu;
    /**
     * Maps view coordinates to stream pixels for up to 4 pointers. Unused slots are sent as -1,
     * and every touch restarts the idle timer.
     */
    PlayerView.PlayerEventHandler touchListener = new PlayerView.PlayerEventHandler() {

        // The coordinate arrays are reused across events and always have 4 slots.
        int xs[] = new int[4];
        int ys[] = new int[4];
        float pressures[];
        int pointerCount;

        @Override
        public void onTouch(MotionEvent event) {
            restartPlayTimer();
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            float resX;
            float resY;
            // With protocol "1.0" and a stream that is wider than tall, the scale factors use
            // swapped dimensions and x is taken from the touch's y. For example, a 1280x720 stream
            // in a 1080x1920 view gives 1.5 both ways, so a touch at (540, 480) maps to (1280 -
            // 320, 360) = (960, 360). In every other case, a 720x1280 stream in that view maps
            // (540, 960) to (360, 640).
            if (controlProtocol.equals("1.0")) {
                if (origWidth < origHeight) {
                    resX = (playerView.getWidth()) / (origWidth * 1.0f);
                    resY = (playerView.getHeight()) / (origHeight * 1.0f);
                } else {
                    resX = (playerView.getWidth()) / (origHeight * 1.0f);
                    resY = (playerView.getHeight()) / (origWidth * 1.0f);
                }

            } else {
                resX = (playerView.getWidth()) / (origWidth * 1.0f);
                resY = (playerView.getHeight()) / (origHeight * 1.0f);
            }

            pointerCount = event.getPointerCount();
            if (pointerCount > 4) {
                pointerCount = 4;
            }
            pressures = new float[4];

            for (int i = 0; i < 4; i++) {
                if (i < pointerCount) {
                    pressures[i] = event.getPressure(i);
                    if (controlProtocol.equals("1.0")) {
                        if (origWidth < origHeight) {
                            xs[i] = (int) (event.getX(i) / resX);
                            ys[i] = (int) (event.getY(i) / resY);
                        } else {
                            xs[i] = (int) (origWidth - (event.getY(i) / resY));
                            ys[i] = (int) (event.getX(i) / resX);
                        }
                    } else {
                        xs[i] = (int) (event.getX(i) / resX);
                        ys[i] = (int) (event.getY(i) / resY);
                    }
                } else {
                    xs[i] = -1;
                    ys[i] = -1;
                }

            }

            // Down and pointer-down send every current pointer as a touch-down. Pointer-up sends
            // nothing. Up marks all used slots -1 and sends touch-up with count 0. Move sends the
            // current positions.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (player != null) {
                        player.sendPadTouchEvent(Player.SEND_PAD_TOUCH_DOWN, pointerCount, xs, ys, pressures);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (player != null) {
                        player.sendPadTouchEvent(Player.SEND_PAD_TOUCH_DOWN, pointerCount, xs, ys, pressures);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_UP:
                    for (int i = 0; i < pointerCount; i++) {
                        xs[i] = -1;
                        ys[i] = -1;
                    }
                    if (player != null) {
                        player.sendPadTouchEvent(Player.SEND_PAD_TOUCH_UP, 0, xs, ys, pressures);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    player.sendPadTouchEvent(Player.SEND_PAD_MOVE, pointerCount, xs, ys, pressures);
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onKeyUp(int keyCode, KeyEvent keyEvent) {
            if (player != null) {
                try {
                    // Keys are forwarded by the event's scan code, not the Android keyCode.
                    player.sendKeyEvent(Player.SEND_KEY_UP, keyEvent.getScanCode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onKeyDown(int keyCode, KeyEvent keyEvent) {
            if (player != null) {
                try {
                    player.sendKeyEvent(Player.SEND_KEY_DOWN, keyEvent.getScanCode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    };
    String sessionKey;
    private boolean initFlag = true;

    /**
     * Only logs accelerometer changes; accuracy changes are ignored.
     */
    final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) { // 加速度传感器
                Log.i("SensorEvent", "onSensorChanged");
            }
        }


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    /**
     * menuAnimating is true during the 510 ms hide animation; menuShowing is true during the 510
     * ms show animation.
     */
    boolean menuAnimating = false;
    boolean menuShowing = false;
    FloatMenuView.Callback floatCallback = new FloatMenuView.Callback() {
        @Override
        public void onPositionChanged() {
            // A drag restarts the menu auto-hide but not the idle PlayTimer.
            restartMenuTimer();
            // Kept as fractions of the screen, "left:top", which onResume reads back.
            FrameLayout.LayoutParams floatParams = (FrameLayout.LayoutParams) floatControlView.getLayoutParams();
            // The position is stored under padCode, so each device keeps its own button position.
            // For example, left 216 and top 1170 on a 1080x2340 screen are stored as "0.2:0.5".
            SharedPrefUtil.putPref(context, padCode, floatParams.leftMargin / (float) screenWidth + ":" + floatParams.topMargin / (float) screenHeight);
        }

        @Override
        public void onExpanded() {
            showFloatMenu();
        }

        @Override
        public void onClose() {
            hideFloatMenu();
        }
    };
    /**
     * Set by setOrientation and read by setScreenSize.
     */
    boolean landscape = false;
}
