/*
 * Shows cloud phones as swipeable pages and runs the actions on each. refreshPadList shows a
 * loader and after 500 ms requestPadList fetches the list; a worker thread parses it into a new
 * mPadList and posts message 4, whose handler rebuilds the pages with createPadView and installs
 * them in setupPageAdapter, which starts the screenshot loop when pads exist. ScreenshotThread and
 * page selection call requestScreenshot, whose download thread posts each bitmap to mHandler,
 * which shows it only while that pad is still current. Dialogs and page buttons start renewal,
 * reboot, reset, upload and play, and requestMessages reports unread counts to the host through
 * PadCallback.
 */
package com.brivitor.tw.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.gc.new_brivitor.NewPlayer;
import com.google.android.gms.analytics.HitBuilders;
import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.activity.AgentPayActivity;
import com.brivitor.tw.activity.FailureToDeclearActivity;
import com.brivitor.tw.activity.GooglePayActivity;
import com.brivitor.tw.activity.LoginActivity;
import com.brivitor.tw.activity.PlayActivity;
import com.brivitor.tw.activity.UploadActivity;
import com.brivitor.tw.adapter.RenewalAdapter;
import com.brivitor.tw.adapter.ViewPagerAdapter;
import com.brivitor.tw.api.ResponseParser;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.http.FlaggedRequest;
import com.brivitor.tw.http.RefreshRequest;
import com.brivitor.tw.http.RequestFlag;
import com.brivitor.tw.bean.BitmapBean;
import com.brivitor.tw.bean.Message;
import com.brivitor.tw.bean.Pad;
import com.brivitor.tw.bean.RenewalData;
import com.brivitor.tw.dialog.BaseDialog;
import com.brivitor.tw.dialog.ConfirmDialog;
import com.brivitor.tw.dialog.RequestDialog;
import com.brivitor.tw.dialog.ViewHolder;
import com.brivitor.tw.util.FileUtil;
import com.brivitor.tw.util.GalleryUtil;
import com.brivitor.tw.util.NetworkUtil;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.util.TimeUtil;
import com.brivitor.tw.util.ToastUtil;
import com.brivitor.tw.widget.AlphaPageTransformer;
import com.brivitor.tw.widget.PadListViewPage;
import com.brivitor.tw.widget.RoundImageView;
import com.brivitor.tw.widget.Xcircleindicator;
import com.brivitor.tw.widget.loadinganimation.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

/**
 * Fields used here without a declaration in this class, such as context, createdAt, requestFlag
 * and tracker, are inherited. Several fields below are written by worker threads started from
 * request callbacks and read later on the handler's thread, so their order of writing and posting
 * matters.
 */
public class PadFragment extends BaseFragment {

    /**
     * Pager for the pad pages; besides paging, PadListViewPage reports a swipe speed that
     * setupPageListener reads to skip several pages at once, and it receives its touch events by
     * hand from the parent layout's listener in createView.
     */
    private PadListViewPage mViewPager;
    private PadCallback mCallback;
    private ViewPagerAdapter mPageAdapter;
    /**
     * 加载相关
     */
    private RelativeLayout mLoadView;
    /**
     * Loading overlay parts; showLoading, hideLoading and showLoadFailed switch between the
     * spinner, the failure icon with its text, and the pager.
     */
    private ImageView mLoadIcon;
    private AVLoadingIndicatorView mLoadingIndicator;
    private TextView mLoadText;

    /**
     * Page dots; buildPageViews sizes it to one dot per pad plus one for the add page and hides it
     * when there are no pads.
     */
    private Xcircleindicator mPageIndicator;

    /**
     * 已选中的设备
     */
    private Pad mSelectedPad;
    /**
     * Pages handed to the adapter, in pager order: pad i at index i followed by the add page, or a
     * single no-pad page when the list is empty. buildPageViews clears and refills it.
     */
    private List<View> mPageViews = new ArrayList<>();
    /**
     * Replaced whole by requestPadList's worker thread and read on the main thread; volatile makes
     * the new list reference visible to readers without a lock. refreshPadList empties it in place
     * before each fetch.
     */
    private volatile List<Pad> mPadList = new ArrayList<>();
    /**
     * Receive-task flag from the pad list response, "0" when the key is absent; the worker thread
     * sets it and the handler for message 4 passes it to the host.
     */
    String mIsShowReceiveTask;

    /**
     * Dialog handles are kept so the button listeners created inside each dialog can dismiss it.
     */
    private BaseDialog mNotWifiDialog;
    private BaseDialog mRebootDialog;
    private BaseDialog mResetDialog;
    private BaseDialog mRenewalDialog;

    /**
     * Id given to each page's screenshot caption so the screenshot icon can be placed above it
     * with RelativeLayout.ABOVE; the id only has to be unique inside one page's screenshot layout,
     * so every page reuses it.
     */
    int mIdBase = 2131724424;
    /**
     * Guards against a second reboot or reset request while one is running; see showRebootDialog
     * and showResetDialog.
     */
    private boolean mIsRebooting = false;
    private boolean mIsResetting = false;
    com.scwang.smartrefresh.layout.util.DensityUtil densityUtil = new com.scwang.smartrefresh.layout.util.DensityUtil();
    private RequestDialog requestDialog;
    /**
     * Together these throttle the screenshot fetched on page selection: a fetch starts only when
     * at least 500 ms have passed since the last one, so fast swiping over several pages sends at
     * most one such request per half second.
     */
    private long mPageSelectTime;
    private long mLastScreenshotTime = 0;
    /**
     * Renewal choices built by buildRenewalData from pads flagged as near expiry and sorted by
     * time left; the renewal dialog's RecyclerView shows them.
     */
    private RenewalAdapter mRenewalAdapter;
    private List<RenewalData> mRenewalDataList;
    private RecyclerView mRecyclerView;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Layout params of the dialogs' main rows, captured in bindViews; only the renewal one is
     * resized here, from the expiry type and the number of choices.
     */
    ViewGroup.LayoutParams mRenewalLayoutParams;
    ViewGroup.LayoutParams mResetLayoutParams;
    ViewGroup.LayoutParams mRebootLayoutParams;
    /**
     * Both hold TimeUtil.getCurrentTime strings; each request sends the seconds between
     * mStartTime, reset in createView and onStart, and mRequestTime, taken as the request is
     * built.
     */
    private String mRequestTime;
    private String mStartTime;
    /**
     * Play mode passed to PlayActivity; nothing in this class changes it from 0.
     */
    private int mPlayType = 0;
    /**
     * Set from the response's showGuide value by the worker in requestPadList; a value of -1
     * leaves it unchanged.
     */
    private boolean mShowGuide = false;


    /**
     * Handler message codes; 4 (pad list parsed, rebuild pages) and 5 (toast text in obj) are
     * written as literals in handleMessage.
     */
    private final int MSG_SCREENSHOT_RENDER = 7;
    private final int MSG_OFFLINE = 9;
    private final int MSG_SCREENSHOT_REFRESH = 17;
    private final int MSG_SHOW_RENEWAL = 6;
    /**
     * Pause in milliseconds between rounds of ScreenshotThread, so a visible pad gets a new
     * screenshot roughly every 6.5 seconds plus the request time.
     */
    private final int mScreenshotInterval = 6500;
    /**
     * Set while a message request runs so requestMessages returns at once instead of sending a
     * second, overlapping request; every callback of that request clears it.
     */
    public boolean mIsLoadingMessages = false;
    /**
     * Set in onStart when the app-wide pad refresh flag is raised; while true, onResume does not
     * start screenshots on the old list, and the rebuild after the fetch starts them through
     * setupPageAdapter.
     */
    private boolean mNeedRefreshPadList = false;


    //截屏
    private RelativeLayout mCurrentItemView;
    /**
     * The pad, its code and its cover view for the page now shown; setupPageAdapter and
     * onPageSelected update them together, and the screenshot handler compares incoming pad codes
     * with mCurrentPadCode.
     */
    private Pad mCurrentPad;
    private ImageView mCurrentScreenshot;
    /**
     * Cover views of pad pages only, so index i holds pad i's cover; the no-pad and add pages add
     * nothing here.
     */
    private List<ImageView> mScreenshotViews = new ArrayList<>();
    private String mCurrentPadCode;
    /**
     * Checked on each round of ScreenshotThread's loop; startScreenshots sets it and
     * stopScreenshots clears it.
     */
    private boolean mScreenshotEnabled = true;
    private ScreenshotThread mScreenshotThread;
    /**
     * URL from the last screenshot response, written in the response callback and read by the
     * download thread started right after.
     */
    private String mScreenshotUrl;


    /**
     * mAllMessages holds the last parsed message page; mNewNotices is the subset marked for pop-up
     * and still unread, handed to the host.
     */
    private List<Message> mNewNotices = new ArrayList<>();
    private List<Message> mAllMessages = new ArrayList<>();
    private ImageView mRecordUpView;
    private ImageView mRecordDownView;
    /**
     * Touch points of the bottom panel's gesture, compared on ACTION_UP to tell a vertical swipe
     * from a horizontal one.
     */
    private float mDownX;
    private float mUpX;
    private float mDownY;
    /**
     * Start x and horizontal travel of a gesture on the pager's parent layout; the travel decides
     * whether ACTION_UP reaches the pager.
     */
    float mTouchStartX;
    float mTouchDeltaX;
    private float mUpY;
    private float mDeltaX;
    private float mDeltaY;
    /**
     * Screen density, read in createPadView to turn 120 dp into the pixel value of
     * mSwipeThreshold.
     */
    private float mDensity;
    private LinearLayout mTopLayout;
    /**
     * Value of isShowBombBox in the pad list response: "1" and "2" pick special renewal dialog
     * texts, any other non-empty value except "0" the normal list, and an empty value or "0" shows
     * no dialog.
     */
    private String mExpireType;
    /**
     * Id of the renewal choice the user tapped; when empty, the normal dialog's renew button falls
     * back to the first, soonest-expiring choice.
     */
    private String mSelectedRenewalId;
    private boolean mNeedRefresh = true;//数据需要刷新
    /**
     * Pager index of the selected page, -1 until a page is selected or setupPageAdapter sets it to
     * 0; it equals mPadList.size() on the add page.
     */
    private int mCurrentPosition = -1;

    /**
     * Initial value only; createPadView recomputes it as 120 dp in pixels, which is 240 at density
     * 2.0.
     */
    private int mSwipeThreshold = 240;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // PadCallback.
        mCallback = (PadCallback) getActivity();
    }

    /**
     * Implemented by the host activity to show the unread count, the receive-task entry and pop-up
     * notices outside this fragment.
     */
    public interface PadCallback {
        void onUnreadCount(int count);

        void onReceiveTaskChanged(String isShowReceiveTask);

        void onNewNotices(List<Message> messages);
    }

    /**
     * Main-thread end of the background paths: worker and download threads post here, and the view
     * changes happen in handleMessage. The no-argument Handler binds to the Looper of the thread
     * that creates the fragment. onDestroyView sets the field to null, so posting threads read it
     * once into a local and skip sending when it is null.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Pad list parsed: tell the host the receive-task flag, then rebuild every page
                // from the new mPadList. buildPageViews ends in setupPageAdapter, which selects
                // the first pad and restarts screenshots.
                case 4:
                    if (mCallback != null) {
                        mCallback.onReceiveTaskChanged(mIsShowReceiveTask);

                    }
                    if (mPageIndicator != null) {
                        mPageIndicator.setVisibility(View.GONE);
                    }

                    buildPageViews();
                    mNeedRefresh = true;

                    if (BriviTor.verboseLog) {
                        Log.d("padAdapter", "getPadList,setmAdapter");
                    }
                    break;
                // Shows the string carried in obj as a toast.
                case 5:
                    String result = (String) msg.obj;
                    ToastUtil.showToast(context, result);
                    break;
                case MSG_SCREENSHOT_RENDER:
                    // Screenshot downloaded; obj is the BitmapBean built by requestScreenshot's
                    // download thread, holding the image and the pad code it was fetched for.
                    BitmapBean bitmapBean = (BitmapBean) msg.obj;

                    if (bitmapBean != null) {
                        String padCode = bitmapBean.getPadCode();

                        Bitmap bitmap = bitmapBean.getBitmap();
                        // The bean no longer holds the bitmap; the branches below either show it
                        // or recycle it to free its memory at once.
                        bitmapBean.setBitmap(null);
                        if (bitmap != null) {
                            if (BriviTor.verboseLog) {
                                Log.d("Screenshot", "MESSAGE_SCREENSHOT_RENDER_BITMAP:mPosition" + mCurrentPosition);
                            }
                            // Acts only when mCurrentPosition agrees with the pager's current
                            // item. The image is shown only when the current pad's service level
                            // is not "0", its status is not "0", its expire flag is not "1", it is
                            // not in maintenance, a cover view exists and the codes match; the
                            // rejecting branches recycle the bitmap.
                            if (mCurrentPosition == mViewPager.getCurrentItem()) {
                                if (!mCurrentPad.getPadServiceLevel().equals("0")) {
                                    if (!mCurrentPad.getPadStatus().equals("0")) {
                                        if (!mCurrentPad.getExpireFlag().equals("1")) {
                                            if (!mCurrentPad.getMaintStatus().equals("1") && mCurrentScreenshot != null) {
                                                if (padCode != null) {
                                                    // Stops an image from landing on the wrong pad: if
                                                    // the user swipes from pad A to pad B while A's
                                                    // image downloads, A's code no longer equals
                                                    // mCurrentPadCode and the image is recycled.
                                                    if (padCode.equals(mCurrentPadCode)) {
                                                        mCurrentScreenshot.setVisibility(View.VISIBLE);
                                                        mCurrentScreenshot.setImageBitmap(bitmap);
                                                        bitmapBean.setPadCode(null);
                                                    } else {
                                                        //设备code不符合
                                                        bitmap.recycle();
                                                        bitmapBean.setPadCode(null);
                                                    }
                                                }
                                            } else {
                                                //维护中或没有截屏视图
                                                bitmap.recycle();
                                                bitmapBean.setPadCode(null);
                                            }

                                        } else {
                                            //到期设备
                                            bitmap.recycle();
                                            bitmapBean.setPadCode(null);
                                        }
                                    } else {
                                        //设备离线
                                        bitmap.recycle();
                                        bitmapBean.setPadCode(null);
                                    }
                                } else {
                                    //体验设备
                                    bitmap.recycle();
                                    bitmapBean.setPadCode(null);
                                }

                            }
                        }
                    }
                    break;
                case MSG_OFFLINE:
                    //离线
                    boolean isClick = (boolean) msg.obj;
                    if (!isClick) {
                        final int position = msg.arg1;
                        ConfirmDialog confirmDialog;
                        confirmDialog = new ConfirmDialog();
                        confirmDialog.setConfirmListener(new ConfirmDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // The pad is read from mPadList when the user confirms, not when
                                // the dialog is built.
                                startIntent(FailureToDeclearActivity.createIntent(context, mPadList.get(position).getPadCode()));
                            }
                        });
                        showDialogFragment(PadFragment.this, confirmDialog, confirmDialog.newArguments(null, "Equipment offline, jump to Error report page?"));

                    }
                    break;
                // Posted by requestPadList's worker after message 4 when the response asks for the
                // expiry dialog; the queue keeps that order, so the pages are rebuilt before the
                // dialog appears.
                case MSG_SHOW_RENEWAL:
                    //到期
                    showExpireDialog();
                    break;
                // Posted when a page is selected off Wi-Fi instead of fetching a screenshot: a
                // usable pad's cover is cleared, any other pad's cover is made visible as it is.
                case MSG_SCREENSHOT_REFRESH:
                    if (!mCurrentPad.getMaintStatus().equals("1") && !mCurrentPad.getPadServiceLevel().equals("0")
                            && !mCurrentPad.getPadStatus().equals("0") && !mCurrentPad.getExpireFlag().equals("1")) {
                        if (BriviTor.verboseLog) {
                            Log.d("Screenshot", "getmPadStatus:" + mCurrentPad.getPadStatus());
                        }
                        mCurrentScreenshot.setImageDrawable(null);
                    } else {
                        mCurrentScreenshot.setVisibility(View.VISIBLE);
                    }

                    break;
            }
        }
    };

    /**
     * Builds the full-screen renewal dialog from mExpireType and mRenewalDataList; nothing is
     * shown while the activity is finishing, since adding a window to a finishing activity can
     * fail with a bad token error.
     */
    private void showExpireDialog() {
        if (!getActivity().isFinishing()) {
            // bindViews reads mExpireType and mRenewalDataList, which the pad list worker sets
            // before it posts MSG_SHOW_RENEWAL.
            mRenewalDialog = new BaseDialog(context, R.layout.dialog_prompt) {

                @Override
                public void bindViews(ViewHolder holder) {
                    // Captured so the list row's height can be set below from the expiry type.
                    mRenewalLayoutParams = holder.findView(R.id.rl_relative).getLayoutParams();
                    holder.setOnClickListener(R.id.tv_dialog_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancelling still sends the expiry status request through
                            // requestPadStatus, as renewing does in startRenewal.
                            requestPadStatus();
                            if (mRenewalDialog != null) {
                                mRenewalDialog.dismissIfShowing();
                            }
                        }
                    });

                    mRecyclerView = (RecyclerView) holder.findView(R.id.rc_dialog);
                    // Type "1" shows the list row at a fixed px_96 height, "2" hides the list, and
                    // any other value shows the list sized for two or more rows.
                    if (mExpireType.equals("1")) {
                        //full
                        if (context != null) {
                            holder.setText(R.id.tv_dialog_content, getResources().getString(R.string.more_device_expiration));
                        }
                        holder.setText(R.id.tv_dialog_agree, context.getResources().getString(R.string.renewal));
                        holder.findView(R.id.tv_view).setVisibility(View.GONE);
                        holder.findView(R.id.rl_relative).setVisibility(View.VISIBLE);
                        mRenewalLayoutParams.height = (int) context.getResources().getDimension(R.dimen.px_96);
                        // The full type uses the same list wiring as the normal type.
                        setupRenewalList();


                    } else if (mExpireType.equals("2")) {
                        //experience
                        if (context != null) {
                            holder.setText(R.id.tv_dialog_content, getResources().getString(R.string.experience_device_expiration));
                        }
                        holder.setText(R.id.tv_dialog_agree, context.getResources().getString(R.string.renewal));
                        holder.findView(R.id.ll_recycler).setVisibility(View.GONE);

                    } else {
                        //normal
                        if (context != null) {
                            holder.setText(R.id.tv_dialog_content, getResources().getString(R.string.more_device_expiration));
                        }
                        holder.setText(R.id.tv_dialog_agree, context.getResources().getString(R.string.renewal));
                        holder.findView(R.id.tv_view).setVisibility(View.VISIBLE);
                        holder.findView(R.id.rl_relative).setVisibility(View.VISIBLE);
                        // Exactly two choices use px_180; one, three or more use px_270.
                        if (mRenewalDataList.size() == 2) {
                            mRenewalLayoutParams.height = (int) context.getResources().getDimension(R.dimen.px_180);
                        } else {
                            mRenewalLayoutParams.height = (int) context.getResources().getDimension(R.dimen.px_270);
                        }

                        setupRenewalList();
                    }


                    holder.setOnClickListener(R.id.tv_dialog_agree, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String padCode = null;
                            // Types "1" and "2" renew the first choice, the soonest to expire
                            // after sorting, or pass null when the list is empty; the normal
                            // dialog uses the tapped choice or else the first.
                            if (mExpireType.equals("1")) {
                                //full
                                if (mRenewalDataList.size() > 0) {
                                    padCode = mRenewalDataList.get(0).getId();
                                }

                            } else if (mExpireType.equals("2")) {
                                //experience
                                if (mRenewalDataList.size() > 0) {
                                    padCode = mRenewalDataList.get(0).getId();
                                }
                            } else {
                                //normal
                                padCode = TextUtils.isEmpty(mSelectedRenewalId) ? mRenewalDataList.get(0).getId() : mSelectedRenewalId;
                            }
                            startRenewal(padCode);
                        }
                    });
                }
            }.setBottomAnimation().matchWidth().matchHeight().setDimAmount(0.5).show().
                    setCanceledOnTouchOutside(false);
        }
    }


    /**
     * Sends the status request, opens the current channel's payment screen with selectType "1" and
     * the pad code, then closes the renewal dialog. A channel code matching neither branch opens
     * nothing but still closes the dialog.
     */
    private void startRenewal(String padCode) {
        if (context != null) {
            requestPadStatus();
            if (ServerApi.channelCode.equals("com.brivitor.agent")) {
                startActivityWithPad(AgentPayActivity.class, "1", "click_renewal_dialog_renewal_pad", padCode);
            } else if (ServerApi.channelCode.equals("com.brivitor.global")) {
                startActivityWithPad(GooglePayActivity.class, "1", "click_renewal_dialog_renewal_pad", padCode);
            }

            if (mRenewalDialog != null) {
                mRenewalDialog.dismissIfShowing();
            }

        }

    }

    /**
     * Wires the renewal list. Tapping a row makes it the only chosen row, records its id in
     * mSelectedRenewalId and redraws every row so the old choice is cleared on screen.
     */
    private void setupRenewalList() {
        mRenewalAdapter = new RenewalAdapter(context, mRenewalDataList, new RenewalAdapter.RenewalClickListener() {

            @Override
            public void onClick(View view, Object data, int position) {
                for (int i = 0; i < mRenewalDataList.size(); i++) {
                    if (position == i) {
                        mRenewalDataList.get(i).setChoice(true);
                        mSelectedRenewalId = mRenewalDataList.get(i).getId();
                    } else {
                        mRenewalDataList.get(i).setChoice(false);
                    }
                    mRenewalAdapter.notifyItemChanged(i);
                }
                // Scrolls one row past the tapped one so the next choice comes into view; the last
                // row scrolls to itself. With three rows, tapping row 0 scrolls to 1 and tapping
                // row 2 stays on 2.
                if (position == mRenewalDataList.size() - 1) {
                    mRecyclerView.scrollToPosition(position);
                } else {
                    mRecyclerView.scrollToPosition(position + 1);
                }

            }
        });
        // A staggered grid with one span and vertical orientation lays out as a plain vertical
        // list.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        mRecyclerView.setAdapter(mRenewalAdapter);
    }

    /**
     * Sends the pad expiry request; the callbacks add nothing to ApiRequest's own handling, and no
     * result is used here.
     */
    private void requestPadStatus() {
        ServerApi.getInstance().padExpire(context, new ApiRequest(createdAt) {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
            }

            @Override
            public void onErrorCode(JSONObject errRes) {
                super.onErrorCode(errRes);
            }

            @Override
            public void onFailure(String errorMsg) {
                super.onFailure(errorMsg);
            }
        });
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pad, null);
        mStartTime = TimeUtil.getCurrentTime();
        mViewPager = (PadListViewPage) root.findViewById(R.id.pad_list_viewpage);
        mLoadView = (RelativeLayout) root.findViewById(R.id.load_view);
        mPageIndicator = (Xcircleindicator) root.findViewById(R.id.xc_indicator);
        mPageIndicator.setVisibility(View.GONE);

        mLoadIcon = (ImageView) root.findViewById(R.id.icon_load);
        mLoadingIndicator = (AVLoadingIndicatorView) root.findViewById(R.id.icon_view);
        mLoadText = (TextView) root.findViewById(R.id.load_tv);

        RelativeLayout pageLayout = (RelativeLayout) root.findViewById(R.id.pad_list_viewpage_layout);
        mDisplayMetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        // The pager's parent takes the touches and forwards them to the pager by hand, so a short
        // drag does not finish a page change. DOWN, MOVE and other actions are forwarded; UP is
        // forwarded only when the horizontal travel since DOWN exceeds 150 px.
        pageLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mTouchStartX = event.getX();
                    Log.d("touchevent", "motionEvent:ACTION_DOWN" + mTouchStartX);
                    result = mViewPager.dispatchTouchEvent(event);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    mTouchDeltaX = Math.abs(event.getX() - mTouchStartX);
                    result = mViewPager.dispatchTouchEvent(event);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // With DOWN at x=300 and a MOVE to x=380 the travel is 80, so UP is not passed
                    // on and the listener returns true; a travel of 200 lets UP through to the
                    // pager.
                    if (mTouchDeltaX > 150) {
                        result = mViewPager.dispatchTouchEvent(event);
                    }
                } else {
                    result = mViewPager.dispatchTouchEvent(event);
                }
                return result;
            }
        });


        // First fetch of pads and messages; later ones come through onStart's app-wide flags or
        // refreshIfNeeded. The pad request itself runs 500 ms later from refreshPadList.
        if (context != null) {
            refreshPadList();
            requestMessages();
            if (BriviTor.verboseLog) {
                Log.d("onRefresh", "pad Fragment getData();:");
            }
        }

        setupPageListener();
        return root;


    }

    @Override
    public void onStart() {
        super.onStart();

        mStartTime = TimeUtil.getCurrentTime();
        if (BriviTor.verboseLog) {
            Log.d("onRefresh", "needRefreshPadList:" + BriviTor.needRefreshPadList);
        }
        // An app-wide flag asks for a fresh pad list; it is reset once the fetch starts, so the
        // next onStart does not refetch unless it is raised again.
        if (BriviTor.needRefreshPadList) {

            // Keeps onResume from starting screenshots on the old list before the new one arrives.
            mNeedRefreshPadList = true;
            refreshPadList();
            BriviTor.needRefreshPadList = false;
        }
        // A logged-out user has no messages, so the host's unread badge is set to 0.
        if (BriviTor.isLoggedOut(getActivity())) {
            if (mCallback != null) {
                mCallback.onUnreadCount(0);
            }
        }
        if (BriviTor.verboseLog) {
            Log.d("onRefresh", "needRefreshMessageList:" + BriviTor.needRefreshMessageList);
        }
        // The same consume-and-reset rule applies to the app-wide message refresh flag.
        if (BriviTor.needRefreshMessageList) {
            requestMessages();
            BriviTor.needRefreshMessageList = false;
        }

        //隐藏输入框
        try {
            // Hides any soft keyboard left from another screen; errors, such as a null activity
            // while detaching, are only logged.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

        } catch (Exception e) {
            Log.d("padFragment", "inputMethodError:" + e.getMessage());
        }


    }

    @Override
    public void onDestroyView() {
        // The screenshot loop stops before the views go, so no round runs against a page that no
        // longer exists.
        stopScreenshots();

        if (mHandler != null) {
            // With the handler gone, threads still running read null and post nothing to this
            // fragment.
            mHandler = null;
        }
        super.onDestroyView();
    }

    /**
     * 构建设备列表的页面视图
     */
    private void buildPageViews() {
        // Rebuilds from scratch: the old page views, current item, current cover view and cover
        // index are cleared before createPadView refills them.
        mPageViews.clear();
        mCurrentItemView = null;
        mCurrentScreenshot = null;

        //清除索引
        mScreenshotViews.clear();


        if (BriviTor.verboseLog) {
            Log.d("mainCheckVersion", " 是否有设备:" + mPadList.size());
        }

        // With no pads, a single page invites the user to get a first phone and the dots stay
        // hidden; hasPads is kept in the app-wide BriviTor state.
        if (mPadList.size() == 0) {
            //一个设备都没有
            BriviTor.hasPads = false;
            mCurrentItemView = createPadView(-1);
            mPageViews.add(mCurrentItemView);
            if (mPageIndicator != null) {
                mPageIndicator.setVisibility(View.GONE);
            }
        } else {
            BriviTor.hasPads = true;
            // createPadView never returns null, so page i matches pad i and index i of
            // mScreenshotViews.
            for (int i = 0, size = mPadList.size(); i < size; i++) {
                mCurrentItemView = createPadView(i);
                if (mCurrentItemView != null) {
                    mPageViews.add(mCurrentItemView);
                }
            }
            int dotRadius;
            // Dot radius follows screen height: heights up to 1281 use 13, taller screens 18.
            if (BriviTor.screenHeightFloat <= 1281) {
                dotRadius = 13;
            } else {
                dotRadius = 18;
            }

            if (mPageIndicator != null) {
                mPageIndicator.setVisibility(View.VISIBLE);

                // One dot per pad plus the add page: three pads give four dots, starting on the
                // first.
                mPageIndicator.initData(mPadList.size() + 1, -1);//count
                mPageIndicator.setRadius(dotRadius);//radius
                mPageIndicator.setCircleInterval(30);//space
                mPageIndicator.setStrokeColor(getResources().getColor(R.color.n_gray));
                mPageIndicator.setFillColor(getResources().getColor(R.color.toolbar_title));
                mPageIndicator.setCurrentPage(0);
            }


            //最后添加的一页
            mCurrentItemView = createPadView(-2);
            mPageViews.add(mCurrentItemView);

        }
        // Installs the pages; with pads and a logged-in user this also selects pad 0 and starts
        // screenshots.
        setupPageAdapter();
    }

    /**
     * 创建设备视图 RelativeLayout mCurrentItemView
     *
     * @param padIndex 设备在列表中的索引，-1 表示没有设备，-2 表示添加设备页
     * @return 设备视图 mCurrentItemView
     */
    private RelativeLayout createPadView(int padIndex) {
        //封面
        RoundImageView padCover = new RoundImageView(context);
        //截屏
        RelativeLayout layoutScreenshot = new RelativeLayout(context);
        TextView screenshotText = new TextView(context);
        ImageView screenshotIcon = new ImageView(context);

        LinearLayout infoLayout = new LinearLayout(context);
        //提示文字
        TextView titleText = new TextView(context);
        ImageView addIcon = new ImageView(context);
        //提示文字
        TextView tipText = new TextView(context);
        LinearLayout tipLayout = new LinearLayout(context);
        /**
         * 设备列表页面视图布局参数
         */
        RelativeLayout.LayoutParams padCoverParams = new RelativeLayout.LayoutParams(getResources().
                getDimensionPixelOffset(R.dimen.pad_width), getResources().
                getDimensionPixelOffset(R.dimen.pad_height));
        /**
         * RelativeLayout mCurrentItemView
         */
        mCurrentItemView = new RelativeLayout(context);
        // The whole page is built in code. padIndex indexes mPadList, -1 for the no-pad page or -2
        // for the add page. Besides returning the view, this method overwrites mCurrentItemView,
        // mTopLayout, mRecordUpView and mRecordDownView, so after a full build they refer to the
        // last page built.
        mCurrentItemView.setBackground(context.getResources().getDrawable(R.drawable.pad_bg));
        /**
         * RoundImageView padCover
         */
        padCoverParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Rounded cover centered on the page; for a usable pad it shows the screenshot, and
        // clicking it opens the pad.
        padCover.setBorderRadius(15);
        padCover.setType(RoundImageView.TYPE_ROUND);
        mCurrentItemView.addView(padCover, padCoverParams);

        /**
         * LinearLayout  infoLayout;
         */
        RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        infoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        infoLayout.setGravity(Gravity.CENTER);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        mCurrentItemView.addView(infoLayout, infoParams);
        /**
         * TextView titleText;
         */
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(getResources().getColor(R.color.brivitor_text_primary));
        titleText.setTextSize(getResources().getDimensionPixelOffset(R.dimen.dl_text_big));
        messageParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.dl_px_45), 0, getResources().getDimensionPixelOffset(R.dimen.dl_px_45), 0);
        infoLayout.addView(titleText, messageParams);
        /**
         * TextView tipText;
         */
        LinearLayout.LayoutParams padTipParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipText.setGravity(Gravity.CENTER);
        tipText.setTextColor(getResources().getColor(R.color.n_black));
        tipText.setTextSize(getResources().getDimensionPixelOffset(R.dimen.dl_text_big));
        padTipParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.dl_px_45), 0, getResources().getDimensionPixelOffset(R.dimen.dl_px_45), 0);
        infoLayout.addView(tipText, padTipParams);
        /**
         * ImageView addIcon;
         */
        LinearLayout.LayoutParams padAddParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        padAddParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.dl_px_45), 0, 0);

        infoLayout.addView(addIcon, padAddParams);
        // Hidden here; each branch below decides whether the info block or the cover shows.
        infoLayout.setVisibility(View.GONE);




        /*
          RelativeLayout、截屏外层布局
         */
        RelativeLayout.LayoutParams layoutPadMaskParams = new RelativeLayout.LayoutParams(getResources().
                getDimensionPixelOffset(R.dimen.pad_screenshots_width), getResources().
                getDimensionPixelOffset(R.dimen.pad_screenshots_height));
        layoutPadMaskParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutScreenshot.setBackgroundResource(R.drawable.bg_fillet_pad_mask_black);
        mCurrentItemView.addView(layoutScreenshot, layoutPadMaskParams);
        // Every branch below hides this layer again, so its caption and icon stay hidden.
        layoutScreenshot.setVisibility(View.VISIBLE);
        /**
         * 截屏布局TextView screenshotText
         */
        RelativeLayout.LayoutParams screenshotTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        screenshotTextParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.px_13), 0, getResources().getDimensionPixelOffset(R.dimen.px_13), 0);
        screenshotTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        screenshotText.setTextColor(Color.WHITE);
        // mIdBase + 1 is the anchor the icon below uses to sit above the caption.
        screenshotText.setId(mIdBase + 1);
        screenshotText.setGravity(Gravity.CENTER);
        screenshotText.setTextSize(getResources().getDimensionPixelOffset(R.dimen.dl_text_mid));
        layoutScreenshot.addView(screenshotText, screenshotTextParams);
        screenshotText.setVisibility(View.GONE);

        /**
         * 截屏布局ImageView screenshotIcon
         */
        RelativeLayout.LayoutParams screenshotIconParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        screenshotIconParams.setMargins(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.px_30));
        screenshotIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        screenshotIconParams.addRule(RelativeLayout.ABOVE, mIdBase + 1);

        layoutScreenshot.addView(screenshotIcon, screenshotIconParams);
        screenshotIcon.setVisibility(View.GONE);

        /**
         * TextView dayLeftText;
         */
        RelativeLayout timeLeft = new RelativeLayout(context);
        RelativeLayout.LayoutParams timeLeftParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeLeftParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.px_9), 0, getResources().getDimensionPixelOffset(R.dimen.px_64), 0);

        TextView dayLeftText = new TextView(context);
        dayLeftText.setTextSize(getResources().getDimensionPixelOffset(R.dimen.dl_text_normal));
        dayLeftText.setTextColor(context.getResources().getColor(R.color.white));

        // Replaced by the time-left text on pad pages; the no-pad and add pages hide the bottom
        // panel that holds it.
        dayLeftText.setText("28天");
        timeLeft.addView(dayLeftText, timeLeftParams);

        /**
         * TextView padNameText;
         */
        RelativeLayout typeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams padNameParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        padNameParams.setMargins(0, 0, getResources().getDimensionPixelOffset(R.dimen.px_45), 0);
        padNameParams.addRule(RelativeLayout.ALIGN_RIGHT);
        TextView padNameText = new TextView(context);
        padNameText.setTextSize(getResources().getDimensionPixelOffset(R.dimen.dl_text_normal));
        padNameText.setTextColor(context.getResources().getColor(R.color.white));
        // Replaced by the pad name, or emptied, on pad pages.
        padNameText.setText("HS-2");
        padNameText.setGravity(Gravity.RIGHT);
        typeLayout.addView(padNameText, padNameParams);

        /**
         * RelativeLayout trialLayout ;
         * TextView trialText;
         */
        RelativeLayout trialLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams trialParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        trialParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.px_16), getResources().getDimensionPixelOffset(R.dimen.px_45), 0);
        trialParams.addRule(RelativeLayout.ALIGN_RIGHT);
        TextView trialText = new TextView(context);
        trialText.setBackground(context.getResources().getDrawable(R.drawable.bg_button_gray_in_white));
        trialText.setTextSize(10);
        trialText.setTextColor(context.getResources().getColor(R.color.white));
        trialText.setGravity(Gravity.RIGHT);
        // Replaced from the service level on pad pages; levels other than "1" and "2" keep this
        // text.
        trialText.setText("体验设备");
        trialText.setPadding(20, 2, 10, 2);

        trialLayout.addView(trialText, trialParams);


        /**
         * RelativeLayout padCodeLayout
         */
        RelativeLayout padCodeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams padCodeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        padCodeLayoutParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.px_45), getResources().getDimensionPixelOffset(R.dimen.px_45), 0, 0);
        padCodeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        padCodeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        TextView padCodeText = new TextView(context);
        padCodeText.setTextSize(getResources().getDimensionPixelOffset(R.dimen.dl_text_normal));
        padCodeText.setTextColor(context.getResources().getColor(R.color.white));
        // Replaced with "ID:" and the pad code on pad pages.
        padCodeText.setText("VM10025225658526");
        padCodeLayout.addView(padCodeText, padCodeLayoutParams);

        /**
         * 功能按钮布局
         */

        RelativeLayout functionLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams functionLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        functionLayoutParams.setMargins(0, 0, 0, 0);

        LinearLayout functionContentLayout = new LinearLayout(context);
        functionContentLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Four buttons with weight 1 each share the row's spare width equally.
        functionContentLayout.setWeightSum(4);

        TextView rebootText = new TextView(context);
        TextView resetText = new TextView(context);
        TextView renewalText = new TextView(context);

        rebootText.setText(context.getResources().getString(R.string.reboot));
        rebootText.setTextSize(12.0f);
        rebootText.setTextColor(Color.WHITE);
        rebootText.setGravity(Gravity.CENTER_HORIZONTAL);
        Drawable rebootIcon = getResources().getDrawable(R.drawable.icon_reboot);// 得到一个 Drawable 对象
        // setCompoundDrawables uses the bounds already set on the drawable, unlike
        // setCompoundDrawablesWithIntrinsicBounds, so each icon gets its own size here before it
        // is placed above its label.
        rebootIcon.setBounds(0, 0, rebootIcon.getMinimumWidth(), rebootIcon.getMinimumHeight());// 设置图片的范围

        resetText.setText(context.getResources().getString(R.string.reset_cloud_phone));
        resetText.setTextSize(12.0f);
        resetText.setTextColor(Color.WHITE);
        resetText.setGravity(Gravity.CENTER_HORIZONTAL);
        Drawable resetIcon = getResources().getDrawable(R.drawable.icon_reset);// 得到一个 Drawable 对象
        resetIcon.setBounds(0, 0, resetIcon.getMinimumWidth(), resetIcon.getMinimumHeight());// 设置图片的范围

        renewalText.setText(context.getResources().getString(R.string.renewal));
        renewalText.setTextSize(12.0f);
        renewalText.setTextColor(Color.WHITE);
        renewalText.setGravity(Gravity.CENTER_HORIZONTAL);
        Drawable renewalIcon = getResources().getDrawable(R.drawable.icon_renewal);// 得到一个 Drawable 对象
        renewalIcon.setBounds(0, 0, renewalIcon.getMinimumWidth(), renewalIcon.getMinimumHeight());// 设置图片的范围

        TextView uploadText = new TextView(context);
        uploadText.setText(context.getResources().getString(R.string.upload));
        uploadText.setTextSize(12.0f);
        uploadText.setTextColor(Color.WHITE);
        uploadText.setGravity(Gravity.CENTER_HORIZONTAL);
        Drawable uploadIcon = getResources().getDrawable(R.drawable.icon_upload);// 得到一个 Drawable 对象
        uploadIcon.setBounds(0, 0, uploadIcon.getMinimumWidth(), uploadIcon.getMinimumHeight());// 设置图片的范围

        // 图标显示在文字上方
        rebootText.setCompoundDrawables(null, rebootIcon, null, null);
        resetText.setCompoundDrawables(null, resetIcon, null, null);
        renewalText.setCompoundDrawables(null, renewalIcon, null, null);
        uploadText.setCompoundDrawables(null, uploadIcon, null, null);

        LinearLayout.LayoutParams functionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        functionParams.weight = 1;
        functionParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.px_20), 0, getResources().getDimensionPixelOffset(R.dimen.px_20));
        functionContentLayout.addView(rebootText, functionParams);
        functionContentLayout.addView(resetText, functionParams);
        functionContentLayout.addView(renewalText, functionParams);
        functionContentLayout.addView(uploadText, functionParams);
        functionLayout.addView(functionContentLayout, functionLayoutParams);

        /**
         * 展开/收起箭头布局
         */
        RelativeLayout recordLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams recordParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        recordParams.setMargins(0, 0, 0, 0);
        recordParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout recordDownLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams recordDownParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        recordDownParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        recordDownParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.px_13), 0, getResources().getDimensionPixelOffset(R.dimen.px_20));

        RelativeLayout recordUpLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams recordUpParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        recordUpParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        recordUpParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.px_13), 0, getResources().getDimensionPixelOffset(R.dimen.px_20));

        mRecordDownView = new ImageView(context);
        mRecordUpView = new ImageView(context);

        mRecordUpView.setImageResource(R.drawable.record_up);
        mRecordDownView.setImageResource(R.drawable.record_down);

        recordUpLayout.addView(mRecordUpView, recordUpParams);
        // The panel starts collapsed: the down arrow shows and the up arrow is hidden.
        recordUpLayout.setVisibility(View.GONE);

        recordLayout.addView(recordUpLayout, recordParams);

        recordDownLayout.addView(mRecordDownView, recordDownParams);

        recordLayout.addView(recordDownLayout, recordParams);


        LinearLayout topRightLayout = new LinearLayout(context);
        topRightLayout.setWeightSum(2);
        LinearLayout.LayoutParams topRightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topRightParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.px_35), 0, 0, 0);
        topRightParams.gravity = Gravity.RIGHT;
        topRightLayout.addView(trialLayout, topRightParams);
        topRightLayout.addView(typeLayout, topRightParams);
        topRightLayout.setOrientation(LinearLayout.VERTICAL);

        // Top row of the bottom panel with time left on the left and the trial label and pad name
        // on the right; tapping it toggles the panel.
        mTopLayout = new LinearLayout(context);
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.px_35), 0, 0, 0);

        mTopLayout.addView(timeLeft, topParams);
        mTopLayout.addView(topRightLayout, topParams);


        mTopLayout.setOrientation(LinearLayout.HORIZONTAL);


        LinearLayout expandLayout = new LinearLayout(context);
        expandLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams expandParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        expandParams.setMargins(0, 0, 0, 0);


        expandLayout.addView(padCodeLayout, expandParams);
        expandLayout.addView(functionLayout, expandParams);

        LinearLayout bottomLayout = new LinearLayout(context);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setBackgroundResource(R.drawable.pull_layout);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.setMargins(0, 0, 0, 0);
        bottomLayout.setWeightSum(3);
        // Panel stack from top to bottom: the top row, the expandable pad code and action buttons,
        // then the arrow row.
        bottomLayout.addView(mTopLayout, bottomParams);

        bottomLayout.addView(expandLayout, bottomParams);


        bottomLayout.addView(recordLayout, bottomParams);
        // Collapsed until tapped or swiped down.
        expandLayout.setVisibility(View.GONE);

        mCurrentItemView.addView(bottomLayout);
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setFocusable(false);


            }
        });
        // The top row and the arrow row both toggle the panel; the arrows show the direction of
        // the next change, down when collapsed and up when expanded.
        mTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (expandLayout.getVisibility() == View.VISIBLE) {
                    expandLayout.setVisibility(View.GONE);
                    recordDownLayout.setVisibility(View.VISIBLE);
                    recordUpLayout.setVisibility(View.GONE);

                } else {

                    expandLayout.setVisibility(View.VISIBLE);
                    recordDownLayout.setVisibility(View.GONE);
                    recordUpLayout.setVisibility(View.VISIBLE);

                }
            }
        });
        recordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandLayout.getVisibility() == View.VISIBLE) {
                    expandLayout.setVisibility(View.GONE);
                    recordDownLayout.setVisibility(View.VISIBLE);
                    recordUpLayout.setVisibility(View.GONE);
                } else {
                    expandLayout.setVisibility(View.VISIBLE);
                    recordDownLayout.setVisibility(View.GONE);
                    recordUpLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // 120 dp in pixels, rounded: at density 3.0 this is (int) 360.5, which is 360.
        mDensity = getResources().getDisplayMetrics().density;
        mSwipeThreshold = (int) (120 * mDensity + 0.5);
        // On release, the larger of the x and y travel picks the gesture: horizontal travel does
        // nothing, downward travel expands the panel and upward travel collapses it. Down at (100,
        // 200) and up at (110, 320) gives dx 10 and dy 120, so the panel expands.
        bottomLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        //获取按下的坐标
                        mDownX = event.getX();
                        mDownY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        mUpX = event.getX();
                        mUpY = event.getY();
                        mDeltaX = mUpX - mDownX;
                        mDeltaY = mUpY - mDownY;
                        if (Math.abs(mDeltaX) >= Math.abs(mDeltaY)) {
                            // 水平滑动不处理
                            if (mDeltaX > 0) {
                            }
                        } else if (mDeltaY > 0) {
                            // 垂直下滑，展开
                            if (expandLayout.getVisibility() == View.GONE) {
                                expandLayout.setVisibility(View.VISIBLE);
                                recordDownLayout.setVisibility(View.GONE);
                                recordUpLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // 垂直上滑，收起
                            if (expandLayout.getVisibility() == View.VISIBLE) {
                                expandLayout.setVisibility(View.GONE);
                                recordDownLayout.setVisibility(View.VISIBLE);
                                recordUpLayout.setVisibility(View.GONE);

                            }
                        }

                        break;

                }
                // Returning true claims the gesture from DOWN, so this same listener receives its
                // UP.
                return true;
            }
        });

        //position  = -1，一个设备都没有，直接显示自定义的提示页面
        if (padIndex == -1) {
            if (BriviTor.verboseLog) {
                Log.d("mask_view", "i == mPadData.size()" + "启动云手机" + padIndex);
            }
            // No pads: only the invite text and add icon show, the bottom panel is hidden, and the
            // icon opens the channel's purchase screen with selectType "0".
            padCover.setVisibility(View.GONE);
            tipLayout.setVisibility(View.GONE);
            layoutScreenshot.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
            titleText.setText(R.string.welcome);
            titleText.setVisibility(View.GONE);
            tipText.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            addIcon.setImageResource(R.drawable.icon_add_pad);

            mCurrentItemView.setBackgroundResource(R.drawable.pad_bg);
            String padTipText = context.getResources().getString(R.string.get_first_cloud_phone);
            tipText.setText(padTipText);
            Spannable padTipSpan = new SpannableString(tipText.getText());
            // Span ranges are fixed character offsets into the localized string, one pair for
            // en_US and one for other languages; they must follow the string resource, since
            // setSpan throws IndexOutOfBoundsException when a range passes the text's end. The
            // first span sets part of the text to 60 px, the second colors from its start to the
            // end.
            if (ServerApi.getLanguageType().equals("en_US")) {
                padTipSpan.setSpan(new AbsoluteSizeSpan(60), 20, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                padTipSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.toolbar_title)), 20, padTipText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                padTipSpan.setSpan(new AbsoluteSizeSpan(60), 8, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                padTipSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.toolbar_title)), 8, padTipText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tipText.setText(padTipSpan);
            // The click checks the channel code; a channel matching neither branch opens nothing.
            addIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context != null) {
                        Log.i("info", "不同的：：：：" + ServerApi.channelCode + "   com.brivitor.tw");
                        if (ServerApi.channelCode.equals("com.brivitor.agent")) {
                            startActivityWithPad(AgentPayActivity.class, "0", "firstLoginAddPad", null);
                        } else if (ServerApi.channelCode.equals("com.brivitor.global")) {
                            startActivityWithPad(GooglePayActivity.class, "0", "firstLoginAddPad", null);
                        }
                    }

                }
            });

        } else if (padIndex == -2) {
            //买设备后的显示界面
            padCover.setVisibility(View.GONE);
            // Add page after the pad pages: the same layout as the no-pad page with a different
            // icon and text and a 52 px span, whose offsets again depend on the localized string.
            tipLayout.setVisibility(View.GONE);
            layoutScreenshot.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            addIcon.setImageResource(R.drawable.add_pad);
            mCurrentItemView.setBackgroundResource(R.drawable.pad_bg);
            String padAddText = context.getResources().getString(R.string.want_another_cloud_phone);
            tipText.setText(padAddText);
            Spannable padAddTextSpan = new SpannableString(tipText.getText());
            if (ServerApi.getLanguageType().equals("en_US")) {
                padAddTextSpan.setSpan(new AbsoluteSizeSpan(52), 14, 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                padAddTextSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.toolbar_title)), 14, padAddText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                padAddTextSpan.setSpan(new AbsoluteSizeSpan(52), 5, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                padAddTextSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.toolbar_title)), 4, padAddText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tipText.setText(padAddTextSpan);

            addIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        Log.i("info", "不同的：：：：" + ServerApi.channelCode + "   com.brivitor.tw");
                        if (ServerApi.channelCode.equals("com.brivitor.agent")) {
                            startActivityWithPad(AgentPayActivity.class, "0", "firstLoginAddPad", null);
                        } else if (ServerApi.channelCode.equals("com.brivitor.global")) {
                            // On this page the global channel passes "click_has_pad_add" as the
                            // name extra, while the agent channel passes the same value as on the
                            // no-pad page.
                            startActivityWithPad(GooglePayActivity.class, "0", "click_has_pad_add", null);
                        }
                    }


                }
            });
        } else {
            //一个或多个设备的显示界面
            if (BriviTor.verboseLog) {
                Log.d("mask_view", "i != mPadData.size()" + "i=" + padIndex);
            }
            // A pad page takes one state in priority order: expired, then offline (status "0"),
            // then maintenance, else the normal cover. Only the normal state keeps the bottom
            // panel with its actions visible.
            Pad pad = mPadList.get(padIndex);

            if (pad.getExpireFlag().equals("1")) {
                //设备到期
                padCover.setVisibility(View.GONE);
                tipLayout.setVisibility(View.GONE);
                layoutScreenshot.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
                titleText.setText("");
                tipText.setVisibility(View.VISIBLE);
                addIcon.setImageResource(R.drawable.icon_add_pad);
                mCurrentItemView.setBackgroundResource(R.drawable.pad_bg);
                bottomLayout.setVisibility(View.GONE);
                tipText.setText(context.getResources().getString(R.string.cloud_phone_subscription_expired));
                tipText.setTextColor(context.getResources().getColor(R.color.n_blue));
                Spannable padTipSpan = new SpannableString(tipText.getText());
                // The first seven characters are enlarged to 78 px and colored black over the blue
                // text; these offsets also depend on the string resource.
                padTipSpan.setSpan(new AbsoluteSizeSpan(78), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                padTipSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.n_black)), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tipText.setText(padTipSpan);
                addIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (context != null) {
                            Log.i("info", "不同的：：：：" + ServerApi.channelCode + "   com.brivitor.tw");
                            if (ServerApi.channelCode.equals("com.brivitor.agent")) {
                                startActivityWithPad(AgentPayActivity.class, "0", "click_expire_pad_add_pad", null);

                            } else if (ServerApi.channelCode.equals("com.brivitor.global")) {
                                startActivityWithPad(GooglePayActivity.class, "0", "click_expire_pad_add_pad", null);
                            }
                        }

                    }
                });
            } else if (pad.getPadStatus().equals("0")) {
                //设备离线
                padCover.setVisibility(View.GONE);
                tipLayout.setVisibility(View.GONE);
                layoutScreenshot.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                tipText.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                tipText.setText(context.getResources().getString(R.string.cloud_phone_something_went_wrong));
                tipText.setTextColor(context.getResources().getColor(R.color.n_blue));
            } else if (pad.getMaintStatus().equals("1")) {
                //维护中
                padCover.setVisibility(View.GONE);
                tipLayout.setVisibility(View.GONE);
                layoutScreenshot.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                tipText.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                tipText.setText(context.getResources().getString(R.string.cloud_phone_is_during_maintenance));
                tipText.setTextColor(context.getResources().getColor(R.color.n_blue));
                Spannable padTipSpan = new SpannableString(tipText.getText());
                // The whole maintenance message is sized to 65 px.
                padTipSpan.setSpan(new AbsoluteSizeSpan(65), 0, tipText.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tipText.setText(padTipSpan);
            } else {
                padCover.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.GONE);
                layoutScreenshot.setVisibility(View.GONE);
                tipLayout.setVisibility(View.GONE);
            }

            // Every pad page adds its cover, even when hidden, so the cover index stays aligned
            // with the pad list.
            mScreenshotViews.add(padCover);

            // The pad code is shown with an "ID:" prefix in the expandable panel.
            padCodeText.setText("ID:" + pad.getPadCode());

            padCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BriviTor.verboseLog) {
                        Log.d("pagerInfo", "screenshotsViewClick:mPosition=" + mCurrentPosition + " finalI1=" + padIndex);
                    }
                    // Only the page the user is on opens its pad, and offline pads are ignored;
                    // onPadClicked makes the remaining checks.
                    if (mCurrentPosition == padIndex) {
                        if (mPadList.size() != 0) {
                            if (!mPadList.get(padIndex).getPadStatus().equals("0")) {
                                onPadClicked(padIndex);
                            }
                        }


                    }
                }
            });

            // Time left shows days, except under a day on a pad whose tag is not "0": then hours,
            // or minutes below one hour. Day 0 with 5 hours gives "5 hours left"; day 0, 0 hours,
            // 40 minutes gives "40 mins left"; tag "0" with day 0 gives "0 days left".
            int day = pad.getLeftOnlineTime();//天
            int hours = pad.getLeftTimeInHour();
            int minutes = pad.getLeftTimeInMinute();

            String tag = pad.getTag();

            String mTimeUnit;
            String mTimeNumber;
            if (BriviTor.verboseLog) {
                Log.d("pagerInfo", "LeftOnlineTime:" + day);
            }

            if (day <= 0 && !tag.equals("0")) {
                //不足一天时显示小时或分钟
                if (hours <= 0) {
                    mTimeUnit = "mins";
                    mTimeNumber = String.valueOf(minutes);
                } else {
                    mTimeNumber = String.valueOf(hours);
                    mTimeUnit = "hours";
                }

            } else {
                mTimeNumber = String.valueOf(day);
                mTimeUnit = "days";
            }
            SpannableString ss = new SpannableString(mTimeNumber + " " + mTimeUnit + " left");
            // Only the number is enlarged, to 35 dip, since the true flag selects dip units.
            ss.setSpan(new AbsoluteSizeSpan(35, true), 0, mTimeNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            dayLeftText.setText(ss);

            String padName = pad.getPadName();
            if (!TextUtils.isEmpty(padName)) {
                padNameText.setText(padName);
            } else {
                padNameText.setText("");
            }
            // "1" and "2" set the label text; empty or other levels keep the default label.
            String serviceLevel = pad.getPadServiceLevel();
            if (!TextUtils.isEmpty(serviceLevel)) {
                if (serviceLevel.equals("1")) {
                    trialText.setText("Premium");
                } else if (serviceLevel.equals("2")) {
                    trialText.setText("Free Trail");
                }
            }

        }

        // These buttons sit in the bottom panel, which only pad pages in the normal state show;
        // the size check also stops a click after refreshPadList has emptied the list.
        rebootText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPadList.size() > padIndex) {
                    Pad pad = mPadList.get(padIndex);
                    showRebootDialog(pad.getPadCode());
                }
            }
        });

        resetText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPadList.size() > padIndex) {
                    Pad pad = mPadList.get(padIndex);
                    showResetDialog(pad.getPadCode());
                }
            }
        });

        renewalText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPadList.size() > padIndex && context != null) {
                    Pad pad = mPadList.get(padIndex);
                    String padCode = pad.getPadCode();
                    // Renewal from the page button: the agent channel passes selectType "0", the
                    // global channel "1", both with this pad's code.
                    if (ServerApi.channelCode.equals("com.brivitor.agent")) {
                        startActivityWithPad(AgentPayActivity.class, "0", "click_renewal_button_renewal_pad", padCode);
                    } else if (ServerApi.channelCode.equals("com.brivitor.global")) {
                        startActivityWithPad(GooglePayActivity.class, "1", "click_renewal_button_renewal_pad", padCode);
                    }
                }


            }
        });
        uploadText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Pad pad = mPadList.get(padIndex);
                String padCode = pad.getPadCode();
                // Upload is only opened for service level "1"; other pads get a toast.
                if (pad.getPadServiceLevel().equals("1")) {
                    openUploadActivity(padCode);
                } else {
                    ToastUtil.showToast(getContext(), getString(R.string.grade_experience_pad_tip));
                }

            }
        });

        return mCurrentItemView;

    }

    /**
     * 设备选项点击,进入设备
     *
     * @param padIndex 点击进入设备的索引
     */
    private void onPadClicked(final int padIndex) {
        // Resets the app-wide idle counter on each pad tap, before any check can return.
        BriviTor.idleCount = 0;
        if (getActivity() == null || context == null) {
            return;
        } else {
            // Devices whose ABI string lacks "armeabi", such as x86, get a prompt instead of
            // playing.
            String cpu = "CPU_ABI: " + Build.CPU_ABI;
            if (cpu.indexOf("armeabi") == -1) {
                ToastUtil.showToast(context, getResources().getString(R.string.cpu_model_prompt));
            } else {
                //获取连接状态
                boolean connectedOrConnecting = NetworkUtil.isNetworkConnected(getActivity());
                if (connectedOrConnecting) {
                    // Checks run in order: network, tag "0" (expired), maintenance, then status:
                    // "1" plays, "0" offers the error report, and any other status does nothing.
                    if (mPadList.get(padIndex).getTag().equals("0")) {
                        ToastUtil.showToast(context, context.getResources().getString(R.string.cloud_phone_is_expire));
                    } else {
                        if (mPadList.get(padIndex).getMaintStatus().equals("1")) {
                            Toast.makeText(context, context.getResources().getString(R.string.equipment_maintenance), Toast.LENGTH_SHORT).show();
                        } else {
                            if (mPadList.get(padIndex).getPadStatus().equals("1")) {
                                if (BriviTor.verboseLog) {
                                    Log.d("play", "showAlertDialogIfNotWifi:  " + padIndex);
                                }
                                playPad(padIndex);

                            } else if (mPadList.get(padIndex).getPadStatus().equals("0")) {
                                ConfirmDialog confirmDialog;
                                confirmDialog = new ConfirmDialog();
                                confirmDialog.setConfirmListener(new ConfirmDialog.OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        startIntent(FailureToDeclearActivity.createIntent(context, mPadList.get(padIndex).getPadCode()));
                                    }
                                });

                                showDialogFragment(this, confirmDialog, confirmDialog.newArguments(null, context.getResources().getString(R.string.equipment_offline_to_jump)));
                            }
                        }
                    }
                } else {
                    ToastUtil.showToast(context, getResources().getString(R.string.no_available_network));
                }

            }

        }
    }


    /**
     * 启动截屏功能
     */

    private synchronized void startScreenshots(int padIndex) {
        // requestFlag is passed into the FlaggedRequest and RefreshRequest objects, so it has to
        // exist before the first screenshot or reset request is built.
        if (requestFlag == null) {
            requestFlag = new RequestFlag();
        }
        // Stopping first and then creating a thread gives a fresh Thread object each time, as a
        // Thread can be started only once; stopScreenshots nulls the field, so the null check
        // below always passes after it.
        stopScreenshots();
        // Re-enabled after stopScreenshots cleared it, so the new loop's first check passes.
        mScreenshotEnabled = true;
        if (mScreenshotThread == null) {
            mScreenshotThread = new ScreenshotThread();
        }
        mScreenshotThread.start();

    }

    /**
     * 停止截屏功能
     */
    private void stopScreenshots() {
        if (BriviTor.verboseLog) {
            Log.d("Screenshot", "stopScreenshot1");
        }
        if (mScreenshotThread != null) {
            if (BriviTor.verboseLog) {
                Log.d("Screenshot", "stopScreenshot2");
            }
            // Clearing mRunning ends the loop at its next check and interrupt cuts its 6.5 s sleep
            // short; the old thread's own flag is what stops it once a new thread has filled the
            // shared field again.
            mScreenshotThread.mRunning = false;
            mScreenshotThread.interrupt();
            mScreenshotThread = null;
        }
        mScreenshotEnabled = false;
    }

    /**
     * 截屏线程
     */
    class ScreenshotThread extends Thread {

        /**
         * Per-thread stop flag; the loop also checks the shared mScreenshotEnabled and
         * mScreenshotThread fields.
         */
        public boolean mRunning = true;

        @Override
        public void run() {
            if (BriviTor.verboseLog) {
                Log.d("Screenshot", "run");
            }
            // The loop runs until screenshots are disabled, the shared thread field is null, this
            // thread is interrupted outside a sleep, or its own flag is cleared.
            while (mScreenshotEnabled && mScreenshotThread != null &&
                    !mScreenshotThread.isInterrupted() && this.mRunning) {
                if (BriviTor.verboseLog) {
                    Log.d("Screenshot", "mScreenshotUrl:run");
                }

                // On Wi-Fi every round requests a screenshot; off Wi-Fi only when the stored
                // networkSetting preference is false, which is its default.
                if (isWifiConnected()) {
                    requestScreenshot();

                    if (BriviTor.verboseLog) {
                        Log.d("Screenshot", "WIFI下开始截图");
                    }
                } else {

                    if (BriviTor.verboseLog) {
                        Log.d("Screenshot", "流量情况下不需要截图：" + SharedPrefUtil.getPref(context, "networkSetting", false));
                    }
                    if (!(Boolean) SharedPrefUtil.getPref(context, "networkSetting", false)) {

                        requestScreenshot();
                    }
                }

                // An interrupt during the sleep is swallowed; stopScreenshots clears mRunning
                // before interrupting, so the loop condition then ends the thread.
                try {
                    Thread.sleep(mScreenshotInterval);
                } catch (InterruptedException e) {
                    //ignore
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Screenshots restart on resume only when no rebuild requested in onStart is pending and
        // pads exist, since onPause stopped them.
        if (!mNeedRefreshPadList) {
            if (mPadList.size() > 0) {
                startScreenshots(1);
            }
            if (BriviTor.verboseLog) {
                Log.d("onRefresh", "onResume");
            }

        }
        // Records a screen view with the analytics tracker when one is set.
        if (tracker != null) {
            tracker.setScreenName("Page:Pad");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops screenshot polling while the fragment is not in the foreground.
        stopScreenshots();
        if (BriviTor.verboseLog) {
            Log.d("Screenshot", "onPause");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (BriviTor.verboseLog) {
            Log.d("Screenshot", "onPause");
        }
    }

    /**
     * 获取云手机列表
     */
    private void refreshPadList() {
        if (mPageIndicator != null) {
            mPageIndicator.setVisibility(View.GONE);
        }
        // Emptied before every fetch; a null list is replaced by an empty one.
        if (mPadList != null) {
            mPadList.clear();
        } else {
            mPadList = new ArrayList<>();
            mPadList.clear();
        }
        // Three outcomes: without an activity nothing is fetched and a later refresh is allowed;
        // when logged out, the empty list becomes the no-pad page at once; otherwise the loader
        // shows and the fetch starts after 500 ms.
        if (getActivity() == null) {
            if (BriviTor.verboseLog) {
                Log.d("memoryBug", "PadFragment:mContext == null");
            }
            hideLoading();
            mNeedRefresh = true;

        } else if (BriviTor.isLoggedOut(getActivity())) {
            if (BriviTor.verboseLog) {
                Log.d("memoryBug", "PadFragment:BriviTor.nullUser(getActivity())");
            }
            mPadList.clear();
            hideLoading();
            // Logged out: the cleared list is rebuilt as the single no-pad page without any
            // request.
            buildPageViews();
            mNeedRefresh = true;
        } else {
            showLoading();
            if (BriviTor.verboseLog) {
                Log.d("memoryBug", "PadFragment:getDataFromServer");
            }
            if (mLoadView != null) {
                // postDelayed runs requestPadList on the main thread after 500 ms; with no loader
                // view, no fetch is scheduled.
                mLoadView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestPadList();
                    }
                }, 500);
            }

        }

    }

    private void requestPadList() {
        // Start time kept only to log how long the response took.
        final long startTime = System.currentTimeMillis();
        mRequestTime = TimeUtil.getCurrentTime();
        // runTime is the seconds from mStartTime to now, sent with the uuid and the session read
        // from local storage.
        String runTime = String.valueOf(TimeUtil.elapsedSeconds(mRequestTime, mStartTime));
        String uuid = FileUtil.readUuid(BriviTor.hiddenFilePath);

        String session = FileUtil.getSession(context);
        ServerApi.getInstance().getPadList(getActivity(), uuid, runTime, session, new ApiRequest(createdAt, "get Pad") {

            @Override
            public void onSuccess(final JSONObject jsonObject) {
                super.onSuccess(jsonObject);

                // Responses to requests that are no longer current are dropped before any state
                // changes.
                if (!isCurrentRequest(this)) {
                    return;
                }
                long time = System.currentTimeMillis() - startTime;
                if (BriviTor.verboseLog) {
                    Log.d("time", "getDeviceData time" + time);
                }

                if (BriviTor.verboseLog) {
                    Log.d("zlq", jsonObject.toString());
                }
                if (BriviTor.verboseLog) {
                    Log.d("getPadList", "getDeviceData " + jsonObject.toString());
                }

                // The loader is hidden before parsing; the pages appear once message 4 is handled.
                hideLoading();


                // Parsing runs on its own thread and hands results back through mHandler; nothing
                // in it touches views.
                Thread updateThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        String padListJson = null;
                        try {
                            // The regrouped JSON goes to NewPlayer; if regrouping throws, null is
                            // passed on.
                            padListJson = ResponseParser.getInstance().regroup(jsonObject).toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        NewPlayer.updatePadList(padListJson);
                        NewPlayer.showLog(padListJson);
                        JSONObject resultInfo = jsonObject.getJSONObject("resultInfo");
                        if (resultInfo != null) {
                            int showGuide = resultInfo.getIntValue("showGuide");
                            // fastjson's getIntValue reads a missing key as 0, so an absent value
                            // clears mShowGuide, while -1 leaves it unchanged.
                            if (showGuide != -1) {

                                if (showGuide == 1) {

                                    mShowGuide = true;
                                } else {

                                    mShowGuide = false;
                                }
                            }

                            // fastjson's getString returns null for a missing key; "0" is used
                            // then.
                            mIsShowReceiveTask = resultInfo.getString("isShowReceiveTask");
                            if (mIsShowReceiveTask == null) {
                                mIsShowReceiveTask = "0";
                            }

                        }
                        // parseControlBean fills a new list, which then replaces mPadList whole,
                        // so the main thread never reads a list this thread is changing.
                        List<Pad> padList = new ArrayList<>();

                        /**
                         * PadControl 赋值
                         */
                        BriviTor.appInstance.padControl = ResponseParser.getInstance().parseControlBean(jsonObject, padList);
                        mPadList = padList;
                        mExpireType = resultInfo != null ? resultInfo.getString("isShowBombBox") : null;
                        // buildRenewalData reads the new mPadList and context strings, so it must
                        // run after the assignment above and before the renewal message is posted.
                        buildRenewalData();

                        // Stores false under a per-user key: the stored userId, default 0,
                        // followed by "firstResume".
                        SharedPrefUtil.putPref(context, SharedPrefUtil.getPref(context, "userId", 0) + "firstResume", false);
                        // This code runs on a background thread, so the pages are rebuilt on the
                        // handler's thread through message 4 rather than here.
                        // mHandler is read once: onDestroyView may set it to null between a check
                        // and its use.
                        Handler target = mHandler;
                        android.os.Message message = android.os.Message.obtain();
                        message.what = 4;
                        if (target != null) {
                            target.sendMessage(message);
                        }
                        // The expiry dialog is requested only for a non-empty type other than "0",
                        // and it is queued after message 4.
                        if (!TextUtils.isEmpty(mExpireType) && !mExpireType.equals("0")) {

                            android.os.Message renewalMessage = android.os.Message.obtain();
                            renewalMessage.what = MSG_SHOW_RENEWAL;

                            if (target != null) {
                                target.sendMessage(renewalMessage);
                            }
                        }

                    }


                });


                updateThread.start();

            }

            @Override
            public void onErrorCode(JSONObject jsonObject) {
                super.onErrorCode(jsonObject);
                // Failure allows refreshIfNeeded to try again and shows the load-failed view.
                mNeedRefresh = true;
                showLoadFailed();

                // A session error sends the user to login; any other error shows the server's
                // resultInfo text.
                if (NetworkUtil.handleSessionResult(context, jsonObject)) {
                    startIntent(LoginActivity.newIntent(context));
                } else {
                    ToastUtil.showToast(context, jsonObject.getString("resultInfo"));
                }

            }

            @Override
            public void onFailure(String errorMsg) {
                super.onFailure(errorMsg);
                // A network failure takes the same recovery path without a message.
                mNeedRefresh = true;
                showLoadFailed();

            }
        });
    }

    private void buildRenewalData() {
        // Lists pads whose isToolate is "1", each with its time left in the largest non-zero unit.
        // Day 0, 0 hours, 12 minutes gives 12, a tab and the minutes string; when days, hours and
        // minutes are all 0, seconds are used.
        mRenewalDataList = new ArrayList<>();
        if (mPadList != null && mPadList.size() > 0) {
            for (int i = 0; i < mPadList.size(); i++) {
                RenewalData data = new RenewalData();
                if (mPadList.get(i).getIsToolate().equals("1")) {
                    data.setId(mPadList.get(i).getPadCode());
                    data.setLeftTimeInMilliSecond(mPadList.get(i).getLeftTimeInMilliSecond());
                    data.setPadName(mPadList.get(i).getPadName());
                    int day = mPadList.get(i).getLeftOnlineTime();
                    int hours = mPadList.get(i).getLeftTimeInHour();
                    int minutes = mPadList.get(i).getLeftTimeInMinute();
                    int seconds = mPadList.get(i).getLeftTimeInSecond();
                    if (day == 0) {
                        if (hours == 0) {
                            if (minutes == 0) {
                                data.setResidueTime(String.valueOf(seconds) + "\t" + context.getResources().getString(R.string.seconds));
                            } else {
                                data.setResidueTime(String.valueOf(minutes) + "\t" + context.getResources().getString(R.string.minutes));
                            }
                        } else {
                            data.setResidueTime(String.valueOf(hours) + "\t" + context.getResources().getString(R.string.hours));
                        }
                    } else {
                        data.setResidueTime(String.valueOf(day) + "\t" + context.getResources().getString(R.string.days));
                    }
                    data.setChoice(false);
                    mRenewalDataList.add(data);
                }
            }
            // Sorted only with two or more entries; sorting also marks the first entry chosen, so
            // a single entry starts unchosen.
            if (mRenewalDataList != null && mRenewalDataList.size() >= 2) {
                sortRenewalData(mRenewalDataList);
            }
        }

    }

    private void sortRenewalData(List<RenewalData> content) {
        Collections.sort(content, new Comparator<RenewalData>() {
            @Override
            public int compare(RenewalData model1, RenewalData model2) {
                return compareLeftTime(model1, model2);
            }

            public int compareLeftTime(RenewalData model1, RenewalData model2) {

                // Ascending by milliseconds left, so the pad closest to expiry comes first;
                // entries with 3600000 and 86400000 order as the hour-left pad, then the day-left
                // pad.
                return model1.getLeftTimeInMilliSecond() > model2.getLeftTimeInMilliSecond() ? 1 : model1.getLeftTimeInMilliSecond() == model2.getLeftTimeInMilliSecond() ? 0 : -1;
            }
        });
        // The soonest-expiring entry starts chosen, matching the normal dialog's fallback to the
        // first entry.
        content.get(0).setChoice(true);
    }

    //获取消息列表
    public void requestMessages() {
        // One message request at a time; a call while one runs is dropped, not queued.
        if (mIsLoadingMessages) {
            return;
        }
        if (getActivity() == null || BriviTor.isLoggedOut(getActivity())) {
            return;
        } else {
            mIsLoadingMessages = true;
            String requestSessionId = FileUtil.getSession(context);
            mRequestTime = TimeUtil.getCurrentTime();
            String runTime = String.valueOf(TimeUtil.elapsedSeconds(mRequestTime, mStartTime));
            String uuid = FileUtil.readUuid(BriviTor.hiddenFilePath);

            ServerApi.getInstance().getUserNoticePage(getActivity(), uuid, requestSessionId, runTime, "padFragment", new ApiRequest(createdAt, "get message") {
                @Override
                public void onSuccess(JSONObject result) {
                    super.onSuccess(result);
                    Log.i("info", "设备" + result.toString());
                    // Cleared before the current-request check, so a stale response still lets the
                    // next call through.
                    mIsLoadingMessages = false;
                    if (!isCurrentRequest(this)) {
                        return;
                    }


                    // Cleared before parsing, so the list reflects only the latest response.
                    mAllMessages.clear();
                    if (BriviTor.verboseLog) {
                        Log.d("padmessage", "json   " + result.toString());
                    }
                    ResponseParser.getInstance().parseMessages(result, mAllMessages);


                    int unreadCount = 0;


                    // Unread means status "0"; the count goes to preferences and to the host
                    // badge.
                    for (int i = 0; i < mAllMessages.size(); i++) {
                        Message notice = mAllMessages.get(i);
                        if (notice.getUserNoticeStatus().equals("0")) {
                            unreadCount++;
                            if (BriviTor.verboseLog) {
                                Log.d("padmessage", "unread   " + unreadCount);
                            }
                        }
                    }


                    // String.valueOf of an int is never empty, so the count is always stored.
                    if (!TextUtils.isEmpty(String.valueOf(unreadCount))) {
                        SharedPrefUtil.putPref(getActivity(), "unreadMessage", unreadCount);
                    }


                    if (mCallback != null) {
                        mCallback.onUnreadCount(unreadCount);
                    }

                    if (mNewNotices == null) {
                        mNewNotices = new ArrayList<>();
                    }
                    mNewNotices.clear();
                    for (int i = 0; i < mAllMessages.size(); i++) {
                        Message notice = mAllMessages.get(i);
                        // New notices are unread messages with pop status "1"; they are sorted in
                        // reverse of Message's natural order, which Collections.reverseOrder needs
                        // Message to define, and go to the host only when there is at least one.
                        if (notice.getPopStatus().equals("1") && notice.getUserNoticeStatus().equals("0")) {
                            mNewNotices.add(notice);
                        }
                    }
                    if (BriviTor.verboseLog) {
                        Log.d("padmessage", "mNewNoticeBean:" + mNewNotices.size());
                    }
                    Collections.sort(mNewNotices, Collections.reverseOrder());
                    if (mNewNotices.size() > 0 && mCallback != null) {
                        mCallback.onNewNotices(mNewNotices);
                    }
                }

                @Override
                public void onErrorCode(JSONObject errRes) {
                    super.onErrorCode(errRes);
                    if (BriviTor.verboseLog) {
                        Log.d("padmessage", "ErrorCodejson   " + errRes.toString());
                    }
                    mIsLoadingMessages = false;
                }

                @Override
                public void onFailure(String errorMsg) {
                    super.onFailure(errorMsg);
                    if (BriviTor.verboseLog) {
                        Log.d("padmessage", "onFailurejson   " + errorMsg.toString());
                    }
                    mIsLoadingMessages = false;
                }
            });
        }


    }


    /**
     * Wi-Fi state through NetworkUtil; called from the screenshot thread, page-selection threads
     * and playPad.
     */
    private boolean isWifiConnected() {
        return NetworkUtil.isWifiConnected(context);
    }

    private void playPad(int padIndex) {
        long lastTime = 0l;

        // lastTime_OK holds the millisecond time when the check box of the non-Wi-Fi dialog was
        // last ticked, or "0".
        String storedLastTime = String.valueOf(SharedPrefUtil.getPref(context, "lastTime_OK", "0"));
        lastTime = Long.valueOf(storedLastTime);
        // Playback starts directly on Wi-Fi, or off Wi-Fi when the box was ticked less than 5 days
        // ago by TimeUtil.getDaySub; ticked 3 days ago gives daySub 3 and no dialog. Otherwise a
        // dialog asks first, unless the activity is finishing.
        long daySub = TimeUtil.getDaySub(lastTime, System.currentTimeMillis());


        Log.d("date", "getDaySub   " + daySub);
        if (isWifiConnected()) {
            Pad pad = mPadList.get(padIndex);
            if (pad != null) {
                startIntent(PlayActivity.newIntent(context, pad, mPlayType));
            }
        } else if (daySub < 5 && lastTime != 0) {
            //5天内已确认过使用流量
            Pad pad = mPadList.get(padIndex);
            if (pad != null) {
                startIntent(PlayActivity.newIntent(context, pad, mPlayType));
            }

        } else if (!getActivity().isFinishing()) {
            // Non-Wi-Fi prompt: NO dismisses and clears the stored time, OK plays this pad and
            // dismisses, and the check box records or clears the time that skips this prompt for
            // the next 5 days.
            mNotWifiDialog = new BaseDialog(context, R.layout.dialog_not_wifi) {
                @Override
                public void bindViews(ViewHolder holder) {
                    holder.setText(R.id.tv_tips, context.getResources().getString(R.string.tips));
                    holder.setText(R.id.tv_dialog_content, context.getResources().getString(R.string.cellular_non_wifi_environment));
                    holder.findView(R.id.tv_dialog_no).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mNotWifiDialog != null) {
                                mNotWifiDialog.dismissIfShowing();
                            }
                            // Declining resets the stored time, so the prompt shows again next
                            // time.
                            SharedPrefUtil.putPref("lastTime_OK", "0");

                        }
                    });

                    holder.findView(R.id.tv_dialog_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Pad pad = mPadList.get(padIndex);
                            if (pad != null) {
                                startIntent(PlayActivity.newIntent(context, pad, mPlayType));
                            }
                            if (mNotWifiDialog != null) {
                                mNotWifiDialog.dismissIfShowing();
                            }
                        }
                    });
                    CheckBox check = (CheckBox) holder.findView(R.id.check_box);
                    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean flag) {
                            // Ticking stores the current time; unticking stores "0".
                            if (flag) {
                                SharedPrefUtil.putPref("lastTime_OK", "" + System.currentTimeMillis());
                            } else {
                                SharedPrefUtil.putPref("lastTime_OK", "0");
                            }
                        }

                    });
                }

            }.setBottomAnimation()
                    .matchWidth()
                    .matchHeight()
                    .setDimAmount(0.5)
                    .show()
                    .setCanceledOnTouchOutside(false);
        }
    }


    private void setupPageListener() {
        // Gap between pages and a fade transform while pages slide.
        mViewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_margin));
        mViewPager.setPageTransformer(true, new AlphaPageTransformer());

        mViewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                                               int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Page changes are ignored without pads, since the only page is the no-pad
                        // page.
                        if (mPadList.size() != 0) {
                            mPageIndicator.setCurrentPage(position);
                            mCurrentPosition = position;

                            if (BriviTor.verboseLog) {
                                Log.d("Screenshot", "onPageSelected:" + position);
                            }
                            //快速滑动时一次跳过4页
                            if (mViewPager.getSpeed() < -3000) {

                                // A fast forward swipe, as PadListViewPage reports it, jumps four
                                // more pages, clamped to the add page at mPadList.size(); with 6
                                // pads from page 3 the target 7 becomes 6. The speed is reset
                                // before setCurrentItem because that call selects a page again
                                // through this listener, and the zero speed stops a second jump.
                                mViewPager.setSpeed(0);
                                mCurrentPosition = position + 4;
                                if (mPadList.size() <= mCurrentPosition) {
                                    mCurrentPosition = mPadList.size();
                                }
                                mViewPager.setCurrentItem(mCurrentPosition);

                            } else if (mViewPager.getSpeed() > 3000 && position > 0) {
                                mViewPager.setSpeed(0);
                                // A fast backward swipe jumps back four, or to the first page when
                                // there are four pads or fewer; with 10 pads from page 7 the
                                // target is 3.
                                mCurrentPosition = position - 4;
                                if (mPadList.size() <= 4) {
                                    mCurrentPosition = 0;
                                }
                                mViewPager.setCurrentItem(mCurrentPosition);

                            }

                            // Index mPadList.size() is the add page, which has no pad and no
                            // cover. Clearing needScreenshots makes requestScreenshot send
                            // nothing while this page is shown.
                            if (mCurrentPosition >= mPadList.size()) {

                                BriviTor.needScreenshots = false;
                            } else {
                                BriviTor.needScreenshots = true;
                                if (mCurrentPosition < mPadList.size() && mPadList.size() > 0) {

                                    mPageSelectTime = System.currentTimeMillis();
                                    mSelectedPad = mPadList.get(mCurrentPosition);
                                    mCurrentPadCode = mSelectedPad.getPadCode();
                                    if (BriviTor.verboseLog) {
                                        Log.d("Screenshot", "mpadCode:" + mCurrentPadCode);
                                    }
                                    // Cover view of the selected pad; mScreenshotViews shares the
                                    // pad list's indices.
                                    mCurrentScreenshot = mScreenshotViews.get(mCurrentPosition);

                                    mCurrentPad = mSelectedPad;

                                    // Throttled fetch on selection: on Wi-Fi a screenshot request
                                    // starts on a new thread; off Wi-Fi MSG_SCREENSHOT_REFRESH
                                    // asks the handler to clear or show the cover instead.
                                    if (mPageSelectTime - mLastScreenshotTime >= 500) {
                                        mLastScreenshotTime = System.currentTimeMillis();
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isWifiConnected()) {
                                                    requestScreenshot();
                                                } else {
                                                    android.os.Message message = android.os.Message.obtain();
                                                    message.what = MSG_SCREENSHOT_REFRESH;
                                                    Handler target = mHandler;
                                                    if (target != null) {
                                                        target.sendMessage(message);
                                                    }
                                                }
                                            }
                                        }).start();
                                    }

                                }

                            }
                        }


                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                }
        );

    }

    private void setupPageAdapter() {
        // The adapter is created once and reused with the same mPageViews list, which
        // buildPageViews refills before calling this.
        if (mPageAdapter == null) {
            mPageAdapter = new ViewPagerAdapter(context, mPageViews);
        }
        mViewPager.setAdapter(mPageAdapter);
        // Every page is kept alive offscreen, so covers that receive screenshots stay attached
        // while swiping.
        mViewPager.setOffscreenPageLimit(mPageViews.size());
        // When pad pages exist for a logged-in user, pad 0 becomes current and its screenshot loop
        // starts.
        if (mScreenshotViews.size() != 0) {
            if (!BriviTor.isLoggedOut(context) && mPadList.size() != 0) {

                mSelectedPad = mPadList.get(0);
                mCurrentPadCode = mSelectedPad.getPadCode();
                mCurrentPad = mSelectedPad;
                mCurrentScreenshot = mScreenshotViews.get(0);
                mCurrentPosition = 0;
                BriviTor.needScreenshots = true;
                startScreenshots(0);
            }
        }

        // Marks that refreshIfNeeded may refetch.
        mNeedRefresh = true;

    }

    /**
     * 执行截屏请求
     */
    private synchronized void requestScreenshot() {
        // This shares the fragment's lock with startScreenshots. Nothing is sent while the add
        // page has cleared needScreenshots.
        if (BriviTor.needScreenshots) {
            // The pad code is taken at request time; the download below starts only if it still
            // equals mCurrentPadCode, so an image of a pad the user has left is not downloaded.
            final String padCode = mCurrentPadCode;

            if (context != null) {
                ServerApi.getInstance().screen(context, padCode, new FlaggedRequest(createdAt, "screenshot", requestFlag) {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        super.onSuccess(jsonObject);
                        if (!isCurrentRequest(this)) {
                            return;
                        }
                        // Stored in a field and read by the download thread started next.
                        mScreenshotUrl = jsonObject.getString("resultInfo");
                        if (BriviTor.verboseLog) {
                            Log.d("Screenshot", "getScreenshot mpadCode:" + mCurrentPadCode);
                        }
                        if (BriviTor.verboseLog) {
                            Log.d("Screenshot", "getScreenshot padcode:" + padCode);
                        }

                        // The download runs off the main thread; the result goes to the handler as
                        // a BitmapBean with the pad code, where it is checked again because the
                        // user may switch pads during the download.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (padCode.equals(mCurrentPadCode)) {
                                    Bitmap bitmap = GalleryUtil.downloadBitmap(mScreenshotUrl);
                                    // Read once, as the pad list's worker does.
                                    Handler target = mHandler;
                                    if (target != null) {
                                        android.os.Message message = android.os.Message.obtain();
                                        message.what = MSG_SCREENSHOT_RENDER;
                                        BitmapBean bitmapBean = new BitmapBean();
                                        bitmapBean.setBitmap(bitmap);
                                        bitmapBean.setPadCode(padCode);
                                        message.obj = bitmapBean;
                                        target.sendMessage(message);
                                    }

                                }
                            }
                        }).start();

                    }

                    @Override
                    public void onErrorCode(JSONObject jsonObject) {
                        super.onErrorCode(jsonObject);
                        Log.d("Screenshot", "ErrorCodejson :" + jsonObject.toString());
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        super.onFailure(errorMsg);
                        Log.d("Screenshot", "onFailure :" + errorMsg);
                    }
                });


            }
        } else {
            Log.d("Screenshot", "needScreenshots :" + BriviTor.needScreenshots);

        }
    }


    private void showLoading() {
        // Without the loader view the app is restarted through restartApp; otherwise the spinner
        // shows, the icon and text hide, and the pager hides until hideLoading.
        if (mLoadView == null) {
            BriviTor.getInstance().restartApp();
        } else {
            mLoadView.setVisibility(View.VISIBLE);
            if (mLoadingIndicator != null) {
                mLoadingIndicator.show();
            }
            mLoadIcon.setVisibility(View.INVISIBLE);
            mLoadText.setText("");
            mLoadText.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
        }

    }

    private void hideLoading() {
        if (mLoadView == null) {
            BriviTor.getInstance().restartApp();
        } else {
            mLoadView.setVisibility(View.GONE);
            if (mLoadingIndicator != null) {
                mLoadingIndicator.hide();

            }
            // Shows the pager again; its old pages stay until message 4 rebuilds them.
            mViewPager.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Failed state: spinner hidden, failure icon and text shown, pager hidden; a later
     * refreshIfNeeded can retry.
     */
    private void showLoadFailed() {
        mLoadView.setVisibility(View.VISIBLE);
        if (mLoadingIndicator != null) {
            mLoadingIndicator.hide();
        }

        mViewPager.setVisibility(View.GONE);
        mLoadIcon.setVisibility(View.VISIBLE);
        mLoadText.setVisibility(View.VISIBLE);

        mLoadText.setText(context.getResources().getString(R.string.load_data_failed));
    }

    /**
     * 显示重置设备对话框
     */
    private void showResetDialog(final String padCode) {
        // Ignored while a reset runs or before any pad page is selected; maintenance ("1") and
        // offline ("0") pads get a toast instead of the dialog.
        if (mIsResetting || mSelectedPad == null) {
            return;
        }
        if ("1".equals(mSelectedPad.getMaintStatus())) {
            ToastUtil.showToast(context, context.getResources().getString(R.string.cloud_phone_maintainning_unable_to_use));
        } else if ("0".equals(mSelectedPad.getPadStatus())) {
            ToastUtil.showToast(context, context.getResources().getString(R.string.cloud_phone_error_unable_to_use));
        } else {
            // The flag is set when RESET sends the request, so a second reset cannot start while
            // one is running. It is cleared by every callback of the reset request; closing the
            // dialog with NO or Back leaves it clear.

            if (!getActivity().isFinishing()) {
                mResetDialog = new BaseDialog(context, R.layout.dialog_common) {

                    @Override
                    public void bindViews(ViewHolder holder) {
                        mResetLayoutParams = holder.findView(R.id.ll_dialog).getLayoutParams();
                        String resetLabel = "";
                        // The confirm label depends on the language type: zh_CN gets Chinese text,
                        // all others RESET.
                        if (ServerApi.getLanguageType().equals("zh_CN")) {
                            resetLabel = "重置";
                        } else {
                            resetLabel = "RESET";
                        }
                        holder.setText(R.id.tv_dialog_content, getResources().getString(R.string.reset_device));
                        holder.setText(R.id.tv_dialog_ok, resetLabel);
                        holder.setText(R.id.tv_dialog_no, "NO");
                        holder.findView(R.id.tv_dialog_ok).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if (mSelectedPad != null) {
                                    String session = FileUtil.getSession(context);
                                    mRequestTime = TimeUtil.getCurrentTime();
                                    String runTime = String.valueOf(TimeUtil.elapsedSeconds(mRequestTime, mStartTime));
                                    String uuid = FileUtil.readUuid(BriviTor.hiddenFilePath);

                                    if (mResetDialog != null) {
                                        mResetDialog.dismissIfShowing();
                                    }
                                    mIsResetting = true;
                                    ServerApi.getInstance().resetPad(context, padCode, uuid, session, runTime, new RefreshRequest(createdAt, "DefaultSetting pad", requestFlag, requestDialog) {

                                        @Override
                                        public void onFailure(String errorMsg) {
                                            super.onFailure(errorMsg);
                                            mIsResetting = false;
                                            ToastUtil.showToast(context, getResources().getString(R.string.connect_to_server_fail));
                                        }

                                        @Override
                                        public void onSuccess(JSONObject result) {
                                            super.onSuccess(result);
                                            mIsResetting = false;
                                            // The flag is cleared before the current-request
                                            // check, so even a stale response frees the next
                                            // reset.
                                            if (isCurrentRequest(this)) {
                                                try {

                                                    ToastUtil.showToast(context, result.getString("resultInfo"));

                                                } catch (Exception e) {

                                                }
                                            }
                                        }

                                        @Override
                                        public void onErrorCode(JSONObject errRes) {
                                            super.onErrorCode(errRes);
                                            mIsResetting = false;
                                            if (isCurrentRequest(this)) {


                                                // A session error finishes the activity and opens
                                                // login; other errors show the server's message, and
                                                // a failure to read it is ignored.
                                                if (NetworkUtil.handleSessionResult(context, errRes)) {
                                                    if (getActivity() != null) {
                                                        getActivity().finish();
                                                    }
                                                    startIntent(LoginActivity.newIntent(context));
                                                } else {
                                                    try {
                                                        ToastUtil.showToast(context, errRes.getString("resultInfo"));
                                                    } catch (Exception e) {

                                                    }
                                                }

                                            }
                                        }
                                    });


                                }
                            }
                        });

                        holder.findView(R.id.tv_dialog_no).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mIsResetting = false;
                                if (mResetDialog != null) {
                                    mResetDialog.dismissIfShowing();
                                }
                            }
                        });
                    }

                }.setBottomAnimation()
                        .matchWidth()
                        .matchHeight()
                        .setDimAmount(0.5)
                        .show()
                        .setCanceledOnTouchOutside(false);

            }
        }
    }

    /**
     * 显示重启设备对话框
     */
    private void showRebootDialog(final String padCode) {
        // Same entry rules as showResetDialog: no dialog while a reboot runs or before a pad is
        // selected, and a toast for maintenance or offline pads.
        if (mIsRebooting || mSelectedPad == null) {
            return;
        }
        if ("1".equals(mSelectedPad.getMaintStatus())) {
            ToastUtil.showToast(context, context.getResources().getString(R.string.cloud_phone_maintainning_unable_to_use));
        } else if ("0".equals(mSelectedPad.getPadStatus())) {
            ToastUtil.showToast(context, context.getResources().getString(R.string.cloud_phone_error_unable_to_use));
        } else {
            // This follows the same rule as mIsResetting: set when REBOOT sends the request,
            // cleared by any callback of the reboot request.
            if (!getActivity().isFinishing()) {
                mRebootDialog = new BaseDialog(context, R.layout.dialog_common) {

                    @Override
                    public void bindViews(ViewHolder holder) {
                        mRebootLayoutParams = holder.findView(R.id.ll_dialog).getLayoutParams();
                        holder.setText(R.id.tv_dialog_content, getResources().getString(R.string.reboot_device));
                        // The confirm label is Chinese for zh_CN and REBOOT for other languages.
                        holder.setText(R.id.tv_dialog_ok, ServerApi.getLanguageType().equals("zh_CN") ? "重啟" : "REBOOT");
                        holder.setText(R.id.tv_dialog_no, "NO");
                        holder.findView(R.id.tv_dialog_ok).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                String session = FileUtil.getSession(context);
                                mRequestTime = TimeUtil.getCurrentTime();
                                String runTime = String.valueOf(TimeUtil.elapsedSeconds(mRequestTime, mStartTime));
                                String uuid = FileUtil.readUuid(BriviTor.hiddenFilePath);

                                if (mRebootDialog != null) {
                                    mRebootDialog.dismissIfShowing();
                                }
                                mIsRebooting = true;
                                ServerApi.getInstance().reboot(context, padCode, uuid, session, runTime, new ApiRequest(createdAt, "reboot pad") {

                                    @Override
                                    public void onFailure(String errorMsg) {
                                        super.onFailure(errorMsg);
                                        mIsRebooting = false;
                                        if (isCurrentRequest(this)) {
                                            ToastUtil.showToast(context, getResources().getString(R.string.connect_to_server_fail));
                                        }
                                    }

                                    @Override
                                    public void onSuccess(JSONObject result) {
                                        super.onSuccess(result);
                                        mIsRebooting = false;
                                        if (isCurrentRequest(this)) {
                                            ToastUtil.showToast(context, result.getString("resultInfo"));
                                        }
                                    }

                                    @Override
                                    public void onErrorCode(JSONObject errRes) {
                                        super.onErrorCode(errRes);
                                        mIsRebooting = false;
                                        if (isCurrentRequest(this)) {
                                            // A session error opens login and closes the host
                                            // activity; other errors show the server's message.
                                            if (NetworkUtil.handleSessionResult(context, errRes)) {
                                                startIntent(LoginActivity.newIntent(context));
                                                if (getActivity() != null) {
                                                    getActivity().finish();
                                                }

                                            } else {

                                                ToastUtil.showToast(context, errRes.getString("resultInfo"));
                                            }

                                        }
                                    }
                                });


                            }
                        });

                        holder.findView(R.id.tv_dialog_no).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                mIsRebooting = false;
                                if (mRebootDialog != null) {
                                    mRebootDialog.dismissIfShowing();
                                }
                            }
                        });
                    }
                }.setBottomAnimation()
                        .matchWidth()
                        .matchHeight()
                        .setDimAmount(0.5)
                        .show()
                        .setCanceledOnTouchOutside(false);

            }
        }
    }

    public void refreshIfNeeded() {
        // Runs once per raise of mNeedRefresh; setupPageAdapter, message 4, the failure callbacks
        // and refreshPadList's early paths raise it again.
        if (mNeedRefresh) {
            mNeedRefresh = false;

            refreshPadList();
            requestMessages();
            mPageIndicator.setVisibility(View.GONE);
            if (mPadList != null) {

            }
        }
    }

    private void startActivityWithPad(Class activity, String itemType, String content, String renewalPadCode) {

        Intent intent = new Intent(context, activity);

        // selectType and name tell the payment screen how it was opened; padCode is added only
        // when a specific pad is renewed.
        intent.putExtra("selectType", itemType);
        intent.putExtra("name", content);
        if (renewalPadCode != null) {
            intent.putExtra("padCode", renewalPadCode);
        }

        startActivity(intent);


    }

    private void openUploadActivity(String padCode) {
        Intent intent = new Intent(context, UploadActivity.class);
        // UploadActivity receives the pad code under the key "mPadCode".
        intent.putExtra("mPadCode", padCode);
        startActivity(intent);
    }

}
