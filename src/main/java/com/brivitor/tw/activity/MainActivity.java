/*
 * Runs the app's main screen: a one-page pager holding a PadFragment, a navigation drawer with the
 * account name, the avatar and links to other screens, and a confetti button that asks the server
 * for a task. onCreate passes stored login data to NewPlayer, builds the pager and drawer, fetches
 * user info and sets up network probing; onStart loads native libraries each time the screen
 * starts. PadFragment talks back through PadCallback for notices, unread counts and task state,
 * and unread counts reach the badge through messageHandler. State is shared through BriviTor
 * static fields such as userName, avatarUrl, hasPads and mainScreenDestroyed. Results from the
 * album, camera crop, message list and settings screens come back through onActivityResult, which
 * may upload a new avatar.
 */
package com.brivitor.tw.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.gc.new_brivitor.NewPlayer;
import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.adapter.FragmentListPagerAdapter;
import com.brivitor.tw.api.ResponseParser;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.bean.UserInfo;
import com.brivitor.tw.bean.download.ThreadOperator;
import com.brivitor.tw.dialog.AnnouncementDialog;
import com.brivitor.tw.dialog.LoadingDialog;
import com.brivitor.tw.fragment.PadFragment;
import com.brivitor.tw.util.AccountUtil;
import com.brivitor.tw.util.AppCleaner;
import com.brivitor.tw.util.NetworkUtil;
import com.brivitor.tw.util.PhotoUtils;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.util.SoLoader;
import com.brivitor.tw.util.TimeUtil;
import com.brivitor.tw.util.ToastUtil;
import com.brivitor.tw.util.VolleyUtil;
import com.brivitor.tw.utils.ConfigPrefs;
import com.brivitor.tw.utils.NetworkProbe;
import com.brivitor.tw.widget.CircleImageView;
import com.brivitor.tw.widget.MyViewPager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import cz.msebera.android.httpclient.Header;
import org.json.JSONException;

/**
 * Listeners are attached one by one with anonymous classes, so the interface's onClick stays
 * empty; PadCallback lets the pad page report notices, unread counts and task state to this
 * screen.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, PadFragment.PadCallback {
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private View headerView;
    private ImageButton menuButton;
    private TextView usernameView;
    private CircleImageView avatarImage;
    private TextView accountNameView;
    private RelativeLayout faultFeedbackLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout checkNetLayout;
    private RelativeLayout settingLayout;
    private RelativeLayout messageLayout;
    private RelativeLayout orderLayout;
    private ImageView messageIcon;
    /**
     * Builds an explicit intent for this activity, so callers can open it without knowing its
     * class.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    private RelativeLayout headerImageLayout;
    private UserInfo userInfo;
    /**
     * Request code for MessageListActivity; when that screen returns, onActivityResult reloads the
     * messages and the user info so the badge and header stay current.
     */
    private final int messageRequestCode = 108;
    private final int secondRequestCode = 109;

    private MyViewPager viewPager;
    private int pageIndex = 0;
    /**
     * initViewPager replaces this list with one that holds only homeFragment, and onActivityResult
     * casts element 0 to PadFragment, so that first element must stay a PadFragment.
     */
    List<Fragment> fragments = new ArrayList<Fragment>();
    private PadFragment homeFragment;
    Toast exitToast;
    /**
     * Starts at 0, so the first back press always shows the exit toast: the current time minus 0
     * is far more than 1500 ms.
     */
    long lastBackPressTime;
    private String startTime;
    private DisplayMetrics displayMetrics;
    /**
     * Keeps only one receiveTask request in flight at a time; the success, failure and error-code
     * callbacks each clear it again.
     */
    private boolean requesting = false;
    /**
     * This KonfettiView works as the clickable task button and, in showConfetti, also gives off a
     * small burst of its own.
     */
    private KonfettiView floatActionButton;
    private KonfettiView konfettiView;
    private LoadingDialog loadingDialog;
    /**
     * Set by the camera branch (2049) to the path of the cropped image; the crop-result branch
     * (2051) uploads only when it is non-null.
     */
    private String cameraImagePath;
    private Uri cameraImageUri;
    private AnnouncementDialog noticeDialog;
    private AsyncHttpClient httpClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("MainActivity", "onCreate");
        setContentView(R.layout.activity_main);
        // BriviTor is initialized before its logout state and flags are read just below.
        BriviTor.initialize();
        boolean isLogOut = BriviTor.isLoggedOut(this);
        // Stored login data goes to NewPlayer only when the user has not logged out and mainScreenDestroyed
        // is false. onDestroy sets mainScreenDestroyed to true, so a later onCreate skips this step unless
        // something resets the flag.
        if (!isLogOut && !BriviTor.mainScreenDestroyed) {
            // Defaults are 0 and "" when nothing is stored, so a first launch still calls
            // NewPlayer with empty values.
            int userId = (int) SharedPrefUtil.getPref(context, "userId", 0);
            String userName = (String) SharedPrefUtil.getPref(context, "username", "");
            String sessionId = (String) SharedPrefUtil.getPref(context, "session_id", "");
            // When no username is stored, "1" is passed as the user name in its place.
            if (TextUtils.isEmpty(userName)) {
                NewPlayer.updateLoginData(userId, "1", sessionId);
            }else{
                NewPlayer.updateLoginData(userId, userName, sessionId);
            }
        }
        startTime = TimeUtil.getCurrentTime();
        // Sets the inherited context field to this activity; the drawer listeners, refreshHeader
        // and configureNetwork read it later.
        context = this;
        floatActionButton = (KonfettiView) findViewById(R.id.main_float_action_button);
        konfettiView = (KonfettiView) findViewById(R.id.kv_view);
        floatActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (requesting)
                    return;
                requesting = true;
                // On success, users with pads (BriviTor.hasPads) are sent to
                // SignAndInviteActivity; everyone else gets the confetti, and a failed request
                // also shows the confetti.
                ServerApi.getInstance().receiveTask(MainActivity.this, new ApiRequest(createTime) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        if (BriviTor.hasPads)
                            launchActivity(SignAndInviteActivity.createIntent(MainActivity.this));
                        else
                            showConfetti();
                        requesting = false;
                    }

                    @Override
                    public void onFailure(String msg) {
                        super.onFailure(msg);
                        showConfetti();
                        requesting = false;
                    }

                    @Override
                    public void onErrorCode(JSONObject response) {
                        super.onErrorCode(response);
                        // A null error response shows nothing, but requesting is still cleared
                        // below so the button works again.
                        if (response != null) {
                            String resultCode = response.getString("resultCode");
                            // Any resultCode other than "1" opens SignAndInviteActivity when
                            // hasPads is set. "1" always shows the confetti.
                            if (!resultCode.equals("1")) {
                                if (BriviTor.hasPads)
                                    launchActivity(SignAndInviteActivity.createIntent(MainActivity.this));
                                else
                                    showConfetti();
                            } else
                                showConfetti();
                        }
                        requesting = false;
                    }
                });
            }
        });
        floatActionButton.setVisibility(View.VISIBLE);
        // The drawer views are built before requestUserInfo, because its success callback calls
        // refreshHeader, which writes to accountNameView and avatarImage.
        initViewPager();
        initHeaderViews();
        requestUserInfo();


        // The screen metrics taken here are handed to AnnouncementDialog later in onNewNotices.
        displayMetrics = new DisplayMetrics();
        android.view.WindowManager windowManager = getWindow().getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        menuButton = (ImageButton) findViewById(R.id.iv_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is looked up in the fragment manager by a fixed tag and the result
                // overwrites homeFragment; if no fragment has that tag, the tap does nothing.
                homeFragment = (PadFragment) getSupportFragmentManager().findFragmentByTag(
                        "android:switcher:2131689695:0");
                if (null != homeFragment) {
                    homeFragment.refreshIfNeeded();
                }
            }
        });

        // Runs last, after the views and the user-info request are set up.
        configureNetwork();
    }
    private  void showConfetti(){
        // Two bursts in all directions (0 to 359 degrees): a large one from 50 px above the top
        // edge, centred on the pager width (x = 540 on a pager 1080 px wide), with 200 particles a
        // second for 2 s that live 2.5 s; and a small one centred on the button, with 100 a second
        // for 1 s.
        konfettiView.setVisibility(View.VISIBLE);
        konfettiView.build()
                .addColors(new int[]{Color.YELLOW, Color.GREEN, Color.MAGENTA})
                .setDirection(0d, 359d)
                .setSpeed(1f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2500L)
                .addShapes(new Shape[]{Shape.RECT, Shape.CIRCLE})
                .addSizes(new Size[]{new Size(16, 5f)})
                .setPosition(viewPager.getWidth()/2, -50f)
                .streamFor(200, 2000L);
        floatActionButton.build()
                .addColors(new int[]{Color.YELLOW, Color.GREEN, Color.MAGENTA})
                .setDirection(0d, 359d)
                .setSpeed(1f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(1000L)
                .addShapes(new Shape[]{Shape.RECT, Shape.CIRCLE})
                .addSizes(new Size[]{new Size(5, 5f)})
                .setPosition(floatActionButton.getWidth()/2,floatActionButton.getHeight()/2 + 0f)
                .streamFor(100, 1000L);
    }

    /**
     * The pager holds only homeFragment, so every page lookup in this class expects one page at
     * index 0.
     */
    private void initViewPager() {
        viewPager = (MyViewPager) findViewById(R.id.view_pager);
        homeFragment = new PadFragment();
        fragments = new ArrayList<>();
        fragments.add(homeFragment);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), fragments));
     }

    /**
     * Marked for API 16 because the system-UI layout flags set on the drawer below come from that
     * API level.
     */
    @TargetApi(16)
    private void initHeaderViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation);

        // Every drawer row is found inside header view 0 of the NavigationView; headerButton, by
        // contrast, is found in the activity layout.
        headerView = navigationView.getHeaderView(0);
        usernameView = (TextView) headerView.findViewById(R.id.username);
        avatarImage = (CircleImageView) headerView.findViewById(R.id.avatar_image_viewView);
        headerImageLayout = (RelativeLayout) headerView.findViewById(R.id.main_header_image_layout);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request 2050 opens the album screen; a result code of 321 from it carries the
                // chosen bitmap and file path, and onActivityResult uploads them as the avatar.
                launchActivityForResult(new Intent(context, PhotoAlbumActivity.class), 2050);
            }
        });

        ImageButton headerButton = (ImageButton) findViewById(R.id.user);

        //Account name
        accountNameView = (TextView) headerView.findViewById(R.id.username_name);
        //Fault feedback
        faultFeedbackLayout = (RelativeLayout) headerView.findViewById(R.id.fault_feedback);
        //About us
        aboutLayout = (RelativeLayout) headerView.findViewById(R.id.about_refinger);
        //Check net
        checkNetLayout = (RelativeLayout) headerView.findViewById(R.id.check_net);
        //Settings
        settingLayout = (RelativeLayout) headerView.findViewById(R.id.rl_setting);

        messageLayout = (RelativeLayout) headerView.findViewById(R.id.message_layout);

        orderLayout = (RelativeLayout) headerView.findViewById(R.id.order_layout);

        messageIcon = (ImageView) headerView.findViewById(R.id.icon_message);
        messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivityForResult(MessageListActivity.createIntent(context), messageRequestCode);
            }
        });

        orderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(OrdersActivityV1.createIntent(context));
            }
        });

        faultFeedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(FailureToDeclearActivity.createIntent(MainActivity.this, ""));
            }
        });
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened for a result with code 8888, so a logout in settings can close this
                // screen through onActivityResult.
                launchActivityForResult(SettingActivity.createIntent(context), 8888);
            }
        });
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AboutUsActivity.class);
                startActivity(intent);
            }
        });

        //On clicking on Check net
        checkNetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The speed test needs padControl with non-null pads and at least one control; the
                // || checks stop at the first failure, so no later getter is called on null.
                if( BriviTor.appInstance.padControl == null
                        || BriviTor.appInstance.padControl.getPads() == null
                        || BriviTor.appInstance.padControl.getControls() == null
                        || BriviTor.appInstance.padControl.getControls().size() == 0){
                    ToastUtil.showToast(context,getResources().getString(R.string.not_have_any_cloud_phone) );
                    return;
                }
                launchActivity(NetworkSpeedActivity.createIntent(context, 1,BriviTor.appInstance.padControl));
            }
        });
        // Lets the drawer content reach behind the status and navigation bars while keeping the
        // layout stable when those bars show or hide.
        drawerLayout.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        headerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer opens right away, without waiting for the user-info request, so the
                // header may show old values until refreshHeader runs.
                requestUserInfo();
                drawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    public void requestUserInfo() {
        // Each handler returns early when isResponseValid rejects the request, so a late response
        // does nothing.
        ServerApi.getInstance().getUserInfo(this, new ApiRequest(createTime,"get account balance") {//connect with server to get the account info
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if (!isResponseValid(this))
                    return;

                // The current userInfo is passed in; if the parser returns null, BriviTor.userName
                // and avatarUrl keep their old values and refreshHeader shows those.
                userInfo = ResponseParser.getInstance().parseUserInfo(response, userInfo, MainActivity.this);
                if (userInfo != null) {
                    BriviTor.userName = userInfo.getNickName();
                    BriviTor.avatarUrl = userInfo.getImageUrl();
                }
                refreshHeader();
            }

            @Override
            public void onErrorCode(JSONObject response) {
                super.onErrorCode(response);
                if (!isResponseValid(this))
                    return;
                // When handleSessionResult returns true, the user is sent to the login screen and
                // this screen is finished.
                if (NetworkUtil.handleSessionResult(MainActivity.this, response)) {
                    launchActivity(LoginActivity.newIntent(MainActivity.this));
                    finish();
                }
            }

            @Override
            public void onFailure(String msg) {
                super.onFailure(msg);
            }
        });
    }
    /**
     * Refresh the drawer header.
     */
    private void refreshHeader() {
        if (context != null) {
            // The stored username goes to AccountUtil, while the header shows BriviTor.userName,
            // which is the nickname from the server.
            String userName = (String) SharedPrefUtil.getPref(this, "username", "");
            AccountUtil.setUserName(userName);
            // BriviTor.userName is shown as the account name, and an empty value hides the view. A
            // non-empty BriviTor.avatarUrl is loaded as the avatar image; otherwise the default icon is
            // used.
            if (!TextUtils.isEmpty(BriviTor.userName)) {
                accountNameView.setVisibility(View.VISIBLE);
                accountNameView.setText(BriviTor.userName);
            } else {
                accountNameView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(BriviTor.avatarUrl)) {
                VolleyUtil.loadImage(context, avatarImage, BriviTor.avatarUrl);
            } else {
                avatarImage.setImageResource(R.drawable.icon_user_image);
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press and is closed; only a closed drawer lets the default
        // back handling run.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }
    @Override
    public void onNewNotices(final List<com.brivitor.tw.bean.Message> messages) {
        // The dialog is built inside runOnUiThread, so PadFragment may call this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the dialog reports a source, the pad page reloads its messages and the user
                // info is fetched again, but only if the page is found by its fixed tag.
                noticeDialog = new AnnouncementDialog(MainActivity.this, displayMetrics, new AnnouncementDialog.OnSourceListener() {
                    @Override
                    public void onSource(String source) {
                        PadFragment padFragment = (PadFragment) getSupportFragmentManager().findFragmentByTag(
                                "android:switcher:2131689695:0");
                        if (padFragment != null){
                            padFragment.requestMessages();
                            requestUserInfo();
                        }
                    }
                });
                // The dialog object is always created, but it is shown only when the list holds at
                // least one message.
                if (messages != null && messages.size() > 0)
                    showDialogFragment(noticeDialog, noticeDialog.createArguments(getResources().getString(R.string.notice), messages));
            }
        });
    }

    @Override
    public void onUnreadCount(int countNumber) {
        // The count is sent through messageHandler as what 2052 with the count in arg1; after
        // onDestroy sets the handler to null, counts are dropped.
        if(messageHandler != null){
            Message message = Message.obtain();
            message.arg1 = countNumber;
            message.what = 2052;
            messageHandler.sendMessage(message);
        }
    }
    @Override
    public void onReceiveTaskChanged(String valid) {
        if (floatActionButton != null) {
            if ("1".equals(valid))
                floatActionButton.setVisibility(View.VISIBLE);
            else
                floatActionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created during construction with the no-argument Handler constructor, so it is tied to the
     * looper of the thread that builds the activity and the badge is updated there.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Unread message count
                case 2052:
                    int unreadCount = msg.arg1;
                    showMessageBadge(unreadCount);
                    break;
            }
        }
    };

    public void showMessageBadge(int unreadMessageCount) {
        // Any count above zero shows the message icon, for example 3; zero or a negative count
        // hides it.
        if (unreadMessageCount > 0) {
            messageIcon.setVisibility(View.VISIBLE);
        } else {
            messageIcon.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View v) {
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("updata", "MainActivity requestCode：" + requestCode + "  resultCode:" + resultCode);
        switch (requestCode) {
            case messageRequestCode:
                // BriviTor.needRefreshMessageList is set before requestMessages runs, and the
                // block is skipped when the pager has no pages.
                if (fragments != null && fragments.size() >= 1) {
                    BriviTor.needRefreshMessageList = true;
                    ((PadFragment) fragments.get(0)).requestMessages();
                    requestUserInfo();
                }

                break;
            case 2049:       //When camera shoot
                Log.d("updata","REQUEST_IMAGE_BY_CAMERA");
                // A successful camera result is sent on to cropping with request 2051; the crop
                // uri's path is kept so the 2051 branch can upload it.
                if (Activity.RESULT_OK == resultCode) {
                    Uri cropUri = PhotoUtils.cropImage(cameraImageUri, this,2051);
                    cameraImagePath = cropUri != null ? cropUri.getPath() : null;
                }
                break;
            case 2050:         //Clip
                // Only result code 321 from the album screen counts; any other code, including a
                // cancel, leaves the avatar as it is.
                if (resultCode == 321) {
                    Bundle bundle = data.getBundleExtra("data");
                    Bitmap bitmap = bundle.getParcelable("bitmap");
                    uploadAvatar(data.getStringExtra("filePath"),bitmap);
                    Log.w("demoapp", "photo from image");
                }
                break;
            case 2051:   //The picture from the camera or the album
                if (data != null) {
                    Log.d("data","not null");
                    // The returned uri may be null
                    Uri uri = data.getData();
                    Bitmap bitmap = null;
                        if (uri == null) {
                            //Uri is empty
                            Bundle bundle = data.getExtras();
                            bitmap = bundle.getParcelable("data");
                            Log.d("data","uri null");
                        } else {
                            // Uri is not empty
                            bitmap = BitmapFactory.decodeFile(uri.getPath());
                        }
                        // The upload runs only when the camera branch recorded a crop path; the
                        // bitmap may still be null, since BitmapFactory.decodeFile returns null
                        // for a file it cannot decode.
                        if(cameraImagePath!= null){
                            uploadAvatar(cameraImagePath, bitmap);
                        }
                }
                break;
            // RESULT_LOGOUT from request 8888 closes this screen.
            case 8888:
                if(resultCode == SettingActivity.RESULT_LOGOUT){
                    Log.i("MainActivity","resultCode:" + resultCode);
                    finish();
                }
                break;
        }
    }
    private void uploadAvatar(String imagePath,final Bitmap bitmap) {
            // The path becomes a File here; uploadAvatarFile checks that it exists and is not
            // empty before any request is built.
            final File file = new  File(imagePath);
            Log.d("upload","file:" + file.getName());
            new  Thread( new  Runnable() {
                @Override
                public  void  run() {
                    uploadAvatarFile( file,bitmap);

                }
            }).run();
    }

    private void uploadAvatarFile(File file, final Bitmap bitmap) {
        // Sends a multipart POST with userId, sessionId and the image file to the stored hostUrl;
        // an empty or missing file only shows a toast.
        if (file.exists() && file.length() > 0) {
            //client param
            httpClient = new AsyncHttpClient();
            RequestParams requestParams = new RequestParams();
            // The userId default is an Integer 0, so toString yields "0" when no id is stored.
            requestParams.put("userId", SharedPrefUtil.getPref(this, "userId", Integer.valueOf(0)).toString());
            requestParams.put("sessionId", SharedPrefUtil.getPref(this, "session_id", "").toString());
            try {
                requestParams.put("imageFile", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            Log.d("upload","url:" + ConfigPrefs.getString(this, "hostUrl", "") + "/osfingerauth/user/updateUserDate.html?client=android");
            httpClient.post(ConfigPrefs.getString(this, "hostUrl", "") + "/osfingerauth/user/updateUserDate.html?client=android", requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // A resultCode of "0" means success: the bitmap then becomes both the
                        // avatar and the drawer header background, and resultInfo is shown as a
                        // toast whatever the code.
                        if (response.getString("resultCode").equals("0")) {
                            avatarImage.setImageBitmap(bitmap);
                            headerImageLayout.setBackground(new BitmapDrawable(bitmap));
                        }
                        Toast.makeText(MainActivity.this, response.getString("resultInfo"), Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.d("upload","throwable:" + throwable.toString());
                    // A network or HTTP failure shows a general retry message, whatever the status
                    // code.
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.network_exception_try_again), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                }
            });
        }else{
            Toast.makeText(this,getResources().getString(R.string.file_is_null), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) throws RuntimeException {
        Log.i("onKeyDown","onKeyDown:" + keyCode + "   " + event.toString());
        // Auto-repeat from a held key is ignored. Example: a press at 10000 ms with
        // lastBackPressTime 0 shows the toast and stores 10000; a press at 11000 is 1000 ms later,
        // within 1500, so the app exits; a press at 12000 instead would show the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if ((System.currentTimeMillis() - lastBackPressTime) > 1500) {
                exitToast = Toast.makeText(MainActivity.this, context.getResources().getString( R.string.press_the_exit_procedure_again), Toast.LENGTH_SHORT);
                exitToast.show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                if (exitToast != null) {
                    exitToast.cancel();
                }
                // The pending toast is cancelled first so it does not stay on screen after
                // AppCleaner exits the app.
                AppCleaner.getInstance().exitApp(context);
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
    @Override
    public void onDestroy() {
        Log.i("MainActivity","onDestroy");
        // Dismisses any loading dialog, drops messageHandler so onUnreadCount stops posting, and
        // sets mainScreenDestroyed, which makes a later onCreate skip the NewPlayer login step.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (messageHandler != null)
            messageHandler = null;
        BriviTor.mainScreenDestroyed = true;
        super.onDestroy();

    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both native libraries are loaded before BriviTor.initNativePlayer, and this runs on
        // every start, not just the first one.
        SoLoader.loadLocalSo("libredfinger2.0");
        SoLoader.loadLocalSo("libnetwork_test");
        BriviTor.initNativePlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("MainActivity", "onStop");
    }
    private void configureNetwork() {
        // Without a stored controller ip or port, the defaults are "" and 0; an empty ip is passed
        // to NetworkProbe as null instead of "".
        String hostIp = (String) SharedPrefUtil.getPref(context, "controller_ip", "");
        int hostPort = (int) SharedPrefUtil.getPref(context, "controller_port", 0);

        NetworkProbe.setTarget(hostIp.equals("") ? null : hostIp, hostPort, null);
        final boolean gatherController = (boolean) SharedPrefUtil.getPref(context, "gather_controller", false);
        final boolean gatherRequest = (boolean) SharedPrefUtil.getPref(context, "gather_request", false);
        Log.i("netWork",gatherController + "" + gatherRequest);
        // With both gather flags false, no background work is queued. Example: gather_request true
        // and gather_controller false runs only uploadPingResult.
        if (!gatherController && !gatherRequest){
            return;
        }
        // The pings run in ThreadOperator.execute, not in onCreate itself, and use the base
        // context instead of the activity.
        ThreadOperator.execute(new Runnable() {
            @Override
            public void run() {
                if (gatherRequest)
                    NetworkProbe.uploadPingResult(MainActivity.this.getBaseContext(), 0, "");
                if (gatherController)
                    NetworkProbe.uploadTcpPing(MainActivity.this.getBaseContext(), 0, null);
            }
        });
    }
}
