/*
 * Shows the invite details fetched from the server: a reward-days summary, rule text, invite code
 * and number of people invited. The screen has pull-to-refresh and a button that copies the code.
 * createView wires the views and starts the first load, and each refresh calls loadInviteInfo
 * again. loadInviteInfo hides the content and shows a spinner; one of three ApiRequest callbacks
 * then switches to the content or to an error panel. bindInviteInfo fills the views from the
 * resultInfo object, and the loading flag keeps a second request from starting while one is out.
 */
package com.brivitor.tw.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.R;
import com.brivitor.tw.activity.LoginActivity;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.util.NetworkUtil;
import com.brivitor.tw.util.ToastUtil;
import com.brivitor.tw.widget.AutoAlignTextView;
import com.brivitor.tw.widget.ClassicHeader;
import com.brivitor.tw.widget.loadinganimation.AVLoadingIndicatorView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public class InviteFragment extends BaseFragment {
    private TextView daysText;
    private AutoAlignTextView ruleText;
    private TextView inviteCodeText;
    private TextView copyButton;
    private TextView personsText;
    private TextView loadingText;
    private RelativeLayout loadingLayout;
    private ImageView loadingImage;
    private SmartRefreshLayout refreshLayout;
    private LinearLayout rootLayout;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Used only to turn the 65 dp refresh header height into pixels.
     */
    com.scwang.smartrefresh.layout.util.DensityUtil dimens = new com.scwang.smartrefresh.layout.util.DensityUtil();
    /**
     * True from the start of a request until one of its callbacks runs; while it is true,
     * loadInviteInfo does nothing.
     */
    private boolean loading = false;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite, null);
        ruleText = (AutoAlignTextView) view.findViewById(R.id.tv_rule);
        inviteCodeText = (TextView) view.findViewById(R.id.tv_invite_code);
        // setFlags replaces the whole flag set with just the underline flag, which is why
        // anti-aliasing is switched back on in the next line.
        inviteCodeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);   //下划线
        inviteCodeText.getPaint().setAntiAlias(true);   //抗锯齿
        copyButton = (TextView) view.findViewById(R.id.tv_copy_invite);
        personsText = (TextView) view.findViewById(R.id.tv_persons);
        loadingText = (TextView) view.findViewById(R.id.load_tv);
        loadingImage = (ImageView) view.findViewById(R.id.load_iv);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.icon_view);
        daysText = (TextView) view.findViewById(R.id.tv_days);

        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refresh_invite);
        refreshLayout.setHeaderHeightPx(dimens.dip2px(65.0F));
        ClassicHeader classicsHeader = new ClassicHeader(context);
        refreshLayout.setRefreshHeader(classicsHeader);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loading);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies whatever the code view shows at tap time; that stays as inflated until a
                // load supplies a non-empty code.
                clipboard.setText(inviteCodeText.getText().toString());
                ToastUtil.showToast(context, context.getResources().getString(R.string.copy_success));
            }
        });

        refreshLayout.setEnableRefresh(true);
        // A pull-to-refresh while a load is out finds loading set and starts nothing.
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(com.scwang.smartrefresh.layout.api.RefreshLayout refreshlayout) {
                loadInviteInfo();
            }
        });
        // The first load starts here, after every view has been found, so the callbacks can update
        // them.
        loadInviteInfo();
        return view;
    }

    private void loadInviteInfo() {
        if (!loading) {
            loading = true;
            // With no host activity the flag is reset at once, so a later call can try again.
            if (getActivity() == null) {
                loading = false;
                return;
            }
            // The content is hidden and the spinner shown with an empty message until a callback
            // decides which panel to show.
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.VISIBLE);
                loadingIndicator.show();
            }
            if (loadingText != null) {
                loadingText.setText("");
            }
            if (loadingImage != null) {
                loadingImage.setVisibility(View.GONE);
            }
            if (rootLayout != null) {
                rootLayout.setVisibility(View.GONE);
            }
            // The request carries createdAt, the same Timestamp that BaseFragment.isCurrentRequest
            // compares by reference.
            ServerApi.getInstance().getTask(context, "3", "ganeralize", new ApiRequest(createdAt, "getInvation") {
                @Override
                public void onSuccess(JSONObject result) {
                    super.onSuccess(result);
                    if (rootLayout != null) {
                        rootLayout.setVisibility(View.VISIBLE);
                    }
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                    if (refreshLayout != null) {
                        refreshLayout.finishRefresh();
                    }
                    // bindInviteInfo ignores a null info, so if this yields null the earlier
                    // values stay on screen.
                    JSONObject info = result.getJSONObject("resultInfo");
                    bindInviteInfo(info);
                    loading = false;
                }

                @Override
                public void onErrorCode(JSONObject result) {
                    super.onErrorCode(result);
                    // On an error code, resultInfo is read as a message string rather than an
                    // object.
                    String msg = result.getString("resultInfo");
                    if (refreshLayout != null) {
                        refreshLayout.finishRefresh();
                    }
                    if (rootLayout != null) {
                        rootLayout.setVisibility(View.GONE);
                    }
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                    if (msg == null) {
                        msg = context.getResources().getString(R.string.load_data_failed);
                    }
                    if (loadingIndicator != null) {
                        loadingIndicator.setVisibility(View.GONE);
                    }
                    if (loadingText != null) {
                        loadingText.setText(msg);
                    }
                    if (loadingImage != null) {
                        loadingImage.setVisibility(View.VISIBLE);
                        loadingImage.setImageResource(R.drawable.icon_load_data_fail);
                    }
                    // Reset before the session check, so the flag is clear even when this screen
                    // is being left for login.
                    loading = false;
                    // When the session check reports, the user goes to login and the hosting
                    // activity is closed (if the user has not left it already).
                    if (NetworkUtil.handleSessionResult(context, result)) {
                        startIntent(LoginActivity.newIntent(context));
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                }

                @Override
                public void onFailure(String resultInfo) {
                    // Unlike onErrorCode, this shows a fixed connection-failure text and runs no
                    // session check.
                    super.onFailure(resultInfo);
                    if (rootLayout != null) {
                        rootLayout.setVisibility(View.GONE);
                    }
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                    if (refreshLayout != null) {
                        refreshLayout.finishRefresh();
                    }
                    if (loadingIndicator != null) {
                        loadingIndicator.setVisibility(View.GONE);
                    }
                    if (loadingText != null) {
                        loadingText.setText(context.getResources().getString(R.string.connect_to_server_fail));
                    }
                    if (loadingImage != null) {
                        loadingImage.setVisibility(View.VISIBLE);
                        loadingImage.setImageResource(R.drawable.icon_load_data_fail);
                    }
                    loading = false;
                }
            });
        }
    }

    /**
     * A field is applied only when it is non-empty, so a missing field keeps what the view showed
     * before; remark is the exception and falls back to the default rule text.
     */
    private void bindInviteInfo(JSONObject info) {
        if (info != null) {
            String days = info.getString("awardDays");
            String inviteCode = info.getString("inviteCode");
            String inviteCount = info.getString("inviteCount");
            String remark = info.getString("remark");
            if (!TextUtils.isEmpty(remark)) {
                ruleText.setText(remark);
            } else {
                ruleText.setText(context.getResources().getString(R.string.accept_rule));
            }
            if (!TextUtils.isEmpty(inviteCount)) {
                // Renders as the underlined count, a tab, then the invited-people label; for
                // example "4" gives an underlined 4 followed by that label.
                personsText.setText(Html.fromHtml(
                        "<u>" + inviteCount + "</u>" + "\t" + context.getResources().getString(R.string.invitation_people_num)));
            }
            if (!TextUtils.isEmpty(days)) {
                try {
                    String daysTailText;
                    int  daysInt = Integer.parseInt(days);
                    // Only 0 and 1 take the singular day string; for example "1" gives the day
                    // label, while "5" or "-3" give the plural label.
                    if (daysInt >= 0 && daysInt < 2) {
                        daysTailText = "\t" + context.getResources().getString(R.string.day) + ".";
                    } else {
                        daysTailText = "\t" + context.getResources().getString(R.string.days) + ".";
                    }
                    daysText.setText(Html.fromHtml(
                            context.getResources().getString(R.string.accumulated_for) + "\t<u>" + days + "</u>" + daysTailText));
                } catch (Exception e) {
                    Log.d("inviteFragment", "Exception parseInt:" + e.getMessage());
                    daysText.setText(Html.fromHtml(context.getResources().getString(R.string.accumulated_for) + "\t<u>" + days + "</u> days."));
                }
            }
            if (!TextUtils.isEmpty(inviteCode)) {
                inviteCodeText.setText(inviteCode);
            }
        }
    }

}
