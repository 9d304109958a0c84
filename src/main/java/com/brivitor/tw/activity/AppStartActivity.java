/*
 * Runs the launch screen: it fetches either guide pages or a single start picture from the server,
 * shows them, and then starts LoginActivity. A stored openMark flag picks the path, and pressing
 * the start button on the guide pager sets it to 1, so later launches request the start picture
 * instead. A failure, an error code or an empty answer falls back to the bundled start image,
 * followed by a two-second delay before login. onCreate also settles a device identifier, taking a
 * hidden file first, then a stored preference, then a new random UUID, and writes it back to
 * preferences.
 */
package com.brivitor.tw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.adapter.ViewListPagerAdapter;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.api.ServerConfig;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.bean.SplashBean;
import com.brivitor.tw.util.FileUtil;
import com.brivitor.tw.util.NetworkUtil;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.utils.ConfigPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AppStartActivity extends BaseActivity implements ViewPager.OnPageChangeListener{

    private ViewGroup indicatorContainer;
    private ImageView indicatorView;
    private ImageView [] indicatorViews;
    private List<View> viewList;
    
    private ViewPager viewPager;
    private RelativeLayout rootLayout;
    private RelativeLayout splashLayout;
    private ImageView launchImage;
    private TextView startButton;

    /**
     * The openMark value read at startup: "1" once the start button has been pressed, otherwise
     * the default "0".
     */
    private String guideFlag;

    /**
     * Image addresses copied from splashList in the same order; its size is the page count that
     * the pager callbacks rely on.
     */
    private List<String> urlList;
    private List<SplashBean> splashList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.app_start_activity);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        splashLayout = (RelativeLayout) findViewById(R.id.rl_vp);
        startButton = (TextView) findViewById(R.id.guide_ib_start);
        launchImage = (ImageView) findViewById(R.id.iv_launch);
        indicatorContainer = (ViewGroup) findViewById(R.id.guide_ll_point);
        viewPager = (ViewPager) findViewById(R.id.vp_viewpager);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before leaving, so the next launch skips the guide and asks for the
                // start picture.
                SharedPrefUtil.putPref(context, "openMark", "1");
                goToLogin();
            }
        });
        // is it guide  page?
        guideFlag = SharedPrefUtil.getPref(context, "openMark", "0").toString();

        ServerConfig.setMainUrl(ServerConfig.mainUrl);

        // Any value other than "1", including the default "0", requests the guide pages.
        if (!TextUtils.isEmpty(guideFlag) && guideFlag.equals("1")) {
            this.loadSplashPages("startPage");
        } else {
            this.loadSplashPages("guidePage");
        }

        // 打开页面时，唯一标识符生成
        String uuidCode = SharedPrefUtil.getPref(this, "uuid_code", "").toString();
        String uuid = FileUtil.readFile(BriviTor.hiddenFilePath);

        // A non-empty hidden file wins over the stored value, and a new random UUID is made only
        // when both are empty. Writing the result back below keeps it the same on later launches.
        if (TextUtils.isEmpty(uuid)) {
            if (TextUtils.isEmpty(uuidCode)) {
                uuidCode = UUID.randomUUID().toString();
            }
        } else {
            uuidCode = uuid;
        }

        // 存储uuid到应用首选项
        SharedPrefUtil.putPref(this, "uuid_code", uuidCode);
    }

    private void loadSplashPages(final String splashType) {
        if (null != context) {
        	
        	// hostUrl holds the main URL used by the last successful picture request. When the
        	// current main URL differs from it, polling is switched off before the request, and
        	// the success handler stores the current URL again.
        	String hostUrl = ConfigPrefs.getString(context, "hostUrl", "");
			if(!hostUrl.equals(ServerConfig.mainUrl)){
				ServerConfig.setPollEnabled(false);
			}
            
            ServerApi.getInstance().getPicture(context, splashType, new ApiRequest(this.createTime, "get picture") {
                @Override
                public void onSuccess(JSONObject returnJson) {
                    super.onSuccess(returnJson);
                    
                   // Stored before the validity check, so every success callback records the
                   // current host, even one whose result is then rejected.
                   ConfigPrefs.setString(context, "hostUrl", ServerConfig.mainUrl);

                    if (!isResponseValid(this)) {
                        return;
                    }

                    JSONArray data = returnJson.getJSONArray("resultInfo");

                    // An empty splashType matches neither branch and leaves the screen unchanged;
                    // the callers in this class pass only guidePage or startPage.
                    if (!TextUtils.isEmpty(splashType)) {
                        if (splashType.equals("guidePage")) {
                            // have guide pages, but didn't load success
                            if (null == data) {
                                showBundledStartPicture();
                                return;
                            } else {
                                // Null entries are skipped, so the list can end up shorter than
                                // data or even empty, and the size check below sends an empty list
                                // to the bundled picture.
                                splashList = new ArrayList<>();

                                // have loaded success
                                for (int index = 0; index < data.size(); index++) {
                                    JSONObject o = data.getJSONObject(index);
                                    if (null != o) {
                                        // set picture bean
                                        String pictureUrl = o.getString("pictureUrl");
                                        int playTime = o.getInteger("playTime");
                                        SplashBean splash = new SplashBean(pictureUrl, playTime, "");
                                        
                                        // put bean to list
                                        if(null != splashList) {
                                            splashList.add(splash);
                                        }
                                    }
                                }

                                if (null != splashList && splashList.size() > 0) {
                                    // The pager layout replaces the single-picture layout, and the
                                    // pager's start button then leads to login.
                                    splashLayout.setVisibility(View.VISIBLE);
                                    rootLayout.setVisibility(View.GONE);
                                    // initialize view pager
                                    initViewPager();
                                } else {
                                    showBundledStartPicture();
                                }
                            }
                        } else {
                            // have not guide page
                            // start picture
                            if (data != null && data.size() > 0) {
                                splashLayout.setVisibility(View.GONE);
                                rootLayout.setVisibility(View.VISIBLE);
                                // Only the first entry is shown; any further entries are ignored.
                                String pictureUrl = data.getJSONObject(0).getString("pictureUrl");
                                if (!TextUtils.isEmpty(pictureUrl)) {
                                    // The bundled image stays in place while the remote picture
                                    // loads.
                                    Glide
                                            .with(getApplicationContext())
                                            .load(pictureUrl)
                                            .placeholder(R.drawable.hyperspace_start)
                                            .crossFade()
                                            .into(launchImage);
                                } else {
                                    launchImage.setImageResource(R.drawable.hyperspace_start);
                                }
                                // Login follows three seconds after a start picture from the
                                // server, one second later than the bundled fallback.
                                findViewById(R.id.rl_app_start).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        goToLogin();
                                    }
                                }, 3000);
                            } else {
                                showBundledStartPicture();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(String errorMsg) {
                    super.onFailure(errorMsg);
                    showBundledStartPicture();
                }

                @Override
                public void onErrorCode(JSONObject returnJson) {
                    super.onErrorCode(returnJson);
                    // Called for its session handling; whatever it returns, the bundled picture is
                    // shown next.
                    if (NetworkUtil.handleSessionResult(context, returnJson)) {

                    }
                    // show the local picture
                    showBundledStartPicture();
                }
            });
        }
    }

    /**
     * Shared fallback: hides the pager, shows the bundled image and starts login after 2000 ms. It
     * is used for null or empty data, a failed request and error codes.
     */
    private void showBundledStartPicture() {
        splashLayout.setVisibility(View.GONE);
        rootLayout.setVisibility(View.VISIBLE);
        launchImage.setImageResource(R.drawable.hyperspace_start);
        findViewById(R.id.rl_app_start).postDelayed(new Runnable() {
            @Override
            public void run() {
                goToLogin();
            }
        }, 2000);
    }

    /**
     * Only starts LoginActivity; this activity is not finished here.
     */
    private void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    // add indicators
    private void addIndicators() {
        // One indicator per page, each 30 by 30 px with 10 px side margins. The first starts blue
        // because the pager opens on page 0, and the rest start gray.
        indicatorViews = new ImageView[viewList.size()];
        for (int i = 0, len = viewList.size(); i < len; i++) {
            // indicators
            indicatorView = new ImageView(this);
            // params
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(30, 30);
            layoutParams.setMargins(10, 0, 10, 0);
            indicatorView.setLayoutParams(layoutParams);
            indicatorViews[i] = indicatorView;
            if (i == 0) {
                indicatorView.setBackgroundResource(R.drawable.bg_circle_in_blue);
            } else {
                indicatorView.setBackgroundResource(R.drawable.bg_circle_in_gray_n);
            }
            indicatorContainer.addView(indicatorViews[i]);
        }
    }

    // initialize view pager
    private void initViewPager() {
        // Needs splashList already filled. urlList and viewList keep the same order, so index i in
        // each refers to page i.
        urlList = new ArrayList<>();
        for (int i = 0; i < splashList.size(); i++) {
            urlList.add(splashList.get(i).getUrlAddress());
        }
        viewList = new ArrayList<>();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int maxSize = urlList.size();
        for (int i = 0; i < maxSize; i++) {
            ImageView adView = new ImageView(this);
            adView.setLayoutParams(layoutParams);

            //set scale type
            adView.setScaleType(ImageView.ScaleType.FIT_XY);

            // Addresses ending in gif load as animated GIFs, with the source data kept in the disk
            // cache; all other addresses load as still images. Both show the bundled start image
            // until the load finishes.
            if (urlList.get(i).endsWith("gif")) {
                Glide
                        .with(getApplicationContext())
                        .load(urlList.get(i))
                        .asGif()
                        .placeholder(R.drawable.hyperspace_start)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(adView);
            } else {
                Glide
                        .with(getApplicationContext())
                        .load(urlList.get(i))
                        .placeholder(R.drawable.hyperspace_start)
                        .crossFade()
                        .into(adView);
            }
            viewList.add(adView);
        }

        // set adapter
        viewPager.setAdapter(new ViewListPagerAdapter(viewList));
        
        //add indicator
        addIndicators();
        
        //set btm start visible when there is only one page
        if(urlList.size() == 1){
        	// With a single page no later page selection can reveal the button, so it is shown at
        	// once.
        	startButton.setVisibility(View.VISIBLE);
        }
        // set listener
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Marks the selected indicator blue and every other one gray. Example with three pages and
        // position 1: index 1 is blue, and indexes 0 and 2 are gray.
        for (int index = 0, showLength = urlList.size(); index < showLength; index++) {
            indicatorViews[position].setBackgroundResource(R.drawable.bg_circle_in_blue);

            if (position != index) {
                indicatorViews[index].setBackgroundResource(R.drawable.bg_circle_in_gray_n);
            }
        }

        // The start button appears only on the last page. With three pages that is position 2, and
        // swiping back hides it again.
        if (position == (urlList.size() - 1)) {
            startButton.setVisibility(View.VISIBLE);
        } else {
            startButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Switches the main server URL when a message with what 0 arrives. obj is an Integer that
     * picks backup (1), upload (2), download (3) or stream (4); any other value leaves the URL as
     * it is.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                int hostIndex = (Integer) msg.obj;
                switch (hostIndex) {
                    case 1:
                        ServerConfig.setMainUrl(ServerConfig.backupUrl);
                        break;
                    case 2:
                        ServerConfig.setMainUrl(ServerConfig.uploadUrl);
                        break;
                    case 3:
                        ServerConfig.setMainUrl(ServerConfig.downloadUrl);
                        break;
                    case 4:
                        ServerConfig.setMainUrl(ServerConfig.streamUrl);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        if(null != messageHandler) {
            messageHandler = null;
        }
        super.onDestroy();
    }
}
