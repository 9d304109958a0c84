/*
 * Shows the daily sign-in task and lets the user sign in. loadSignInfo calls getTask. On success,
 * the JSON is parsed on a new thread and message 0x4D2 then paints the rule text, the day count
 * and the button on the main thread. Pull-to-refresh and a successful sign-in both reload, and the
 * loading flag drops a request while one is running. When signStatus is "1", a tap calls
 * requestSign with taskCode and taskId. In some error paths, NetworkUtil.handleSessionResult can
 * send the user to LoginActivity and finish the host.
 */
package com.brivitor.tw.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.activity.LoginActivity;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.util.NetworkUtil;
import com.brivitor.tw.util.ToastUtil;
import com.brivitor.tw.widget.AutoAlignTextView;
import com.brivitor.tw.widget.ClassicHeader;
import com.brivitor.tw.widget.loadinganimation.AVLoadingIndicatorView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public class SignInFragment extends BaseFragment {
	/**
	 * Set when a load starts, and cleared in every callback path and when the fragment is
	 * detached.
	 */
	private boolean loading = false;
	private TextView signButton, signDayTextView;
	private AutoAlignTextView ruleTextView;
	private ImageView loadImageView;
	private AVLoadingIndicatorView loadingIndicator;
	private TextView loadTextView;
	private RelativeLayout loadingLayout;
	/**
	 * Set to 1 after a parse and to -1 on a failed or detached load.
	 */
	private int loadState;
	/**
	 * Used only to convert the 65 dp header height to pixels.
	 */
	com.scwang.smartrefresh.layout.util.DensityUtil dpHelper = new com.scwang.smartrefresh.layout.util.DensityUtil();
	private SmartRefreshLayout refreshLayout;
	/**
	 * taskCode, taskId, remark, signinCount and signStatus are written by parseSignInfo on a
	 * worker thread and read by the handler and requestSign.
	 */
	private String taskCode;
	private int taskId;
	private String remark;
	private int signinCount;
	private String signStatus;
	private RelativeLayout functionLayout;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0x4D2:
					if (null != ruleTextView) {
						if (!TextUtils.isEmpty(remark))
							ruleTextView.setText(remark);
						else
							ruleTextView.setText(context.getResources().getString(R.string.sign_rule));
						// A count of -1 means the server sent no usable value, and the line is
						// then left as it was.
						if (signinCount >= 0) {
							String day;
							// Counts 0 and 1 take the singular string: 1 gives "day" and 5 gives
							// "days".
							if (signinCount < 2)
								day = "\t" + context.getResources().getString(R.string.day);
							else
								day = "\t" + context.getResources().getString(R.string.days);
							signDayTextView.setText(Html.fromHtml(context.getResources().getString(R.string.you_signed_in)
							+ "\t<u>" + signinCount + "</u>" + day));
						}
						if (null != signButton) {
							// Status "1" means today's sign-in is still open; any other value
							// shows the completed, unclickable state.
							if ("1".equals(signStatus)) {
								signButton.setBackgroundResource(R.drawable.bg_button_blue_n);
								signButton.setText(context.getResources().getString(R.string.sign_in));
								signButton.setClickable(true);
							} else if (!"1".equals(signStatus)) {
								signButton.setBackgroundResource(R.drawable.bg_button_gray_n);
								signButton.setText(context.getResources().getString(R.string.completed));
								signButton.setClickable(false);
							} else {
								signButton.setBackgroundResource(R.drawable.bg_button_gray_n);
								signButton.setText(context.getResources().getString(R.string.error));
								signButton.setClickable(false);
							}
						}
					}
					// The function area is hidden while loading and shown again once the results
					// are painted.
					if (null != functionLayout)
						functionLayout.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sign_for_free, null);
		initViews(view);
		return view;
	}

	private void initViews(View view) {

		signButton = (TextView) view.findViewById(R.id.sign_button);
		signDayTextView = (TextView) view.findViewById(R.id.sign_day);
		ruleTextView = (AutoAlignTextView) view.findViewById(R.id.sign_rule);
		loadImageView = (ImageView) view.findViewById(R.id.load_iv);
		loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.icon_view);
		loadTextView = (TextView) view.findViewById(R.id.load_tv);
		loadingLayout = (RelativeLayout) view.findViewById(R.id.loading);
		refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refreshLayout);
		refreshLayout.setHeaderHeightPx(dpHelper.dip2px(65.0F));
		functionLayout = (RelativeLayout) view.findViewById(R.id.function);

		ClassicHeader classicsHeader = new ClassicHeader(context);
		refreshLayout.setRefreshHeader(classicsHeader);
		signButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do nothing unless the last load reported status "1".
				if ("1".equals(signStatus))
					requestSign();
			}
		});

		refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
			@Override
			public void onRefresh(com.scwang.smartrefresh.layout.api.RefreshLayout refreshLayout) {
				loadSignInfo();
			}
		});
		ruleTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		loadSignInfo();
	}

	private void requestSign() {
		if (null == context)
			return;
		// The button shows the loading text until a callback replaces it.
		if (null != signButton)
			signButton.setText(context.getResources().getString(R.string.loading));
		// taskId is sent as text, e.g. 42 becomes "42".
		ServerApi.getInstance().signedTask(context, taskCode, taskId + "", new ApiRequest(createdAt) {
			@Override
			public void onSuccess(JSONObject result) {
				super.onSuccess(result);
				// A successful sign-in sets the global needRefreshPadList flag and reloads, so the
				// button reflects the new status.
				BriviTor.needRefreshPadList = true;
				loadSignInfo();
				ToastUtil.showToast(getActivity(), result.getString("resultInfo"));
			}

			@Override
			public void onErrorCode(JSONObject error) {
				super.onErrorCode(error);
				// Result code "1" is shown as already signed. For "-9999", the toast is skipped
				// only when handleSessionResult returns true and the login screen opens.
				if (error.getString("resultCode").equals("1")) {
					signButton.setBackgroundResource(R.drawable.bg_button_gray_n);
					signButton.setText(context.getResources().getString(R.string.completed));
					signButton.setClickable(false);
				} else if (error.getString("resultCode").equals("-9999")) {
					if (NetworkUtil.handleSessionResult(context, error)) {
						startIntent(LoginActivity.newIntent(context));
						if (getActivity() != null) {
							getActivity().finish();
						}
						return;
					}
				}
				ToastUtil.showToast(getActivity(), error.getString("resultInfo"));
			}

			@Override
			public void onFailure(String message) {
				super.onFailure(message);
				// After a connection failure, the sign-in label returns so the user can retry.
				signButton.setText(context.getResources().getString(R.string.sign_in));
				ToastUtil.showToast(getActivity(), context.getResources().getString(R.string.connect_to_server_fail));
			}
		});
	}

	private void loadSignInfo() {
		// Example: a pull-to-refresh during the first load returns here without a second request.
		if (loading)
			return;
		loading = true;
		// Without an activity, the flag is released and the load is marked failed.
		if (getActivity() == null) {
			loading = false;
			loadState = -1;
			return;
		}
		if (null != loadingLayout)
			loadingLayout.setVisibility(View.VISIBLE);
		if (null != loadingIndicator) {
			loadingIndicator.setVisibility(View.VISIBLE);
			loadingIndicator.show();
		}
		if (null != loadTextView)
			loadTextView.setText("");
		if (null != loadImageView)
			loadImageView.setVisibility(View.GONE);
		if (null != functionLayout)
			functionLayout.setVisibility(View.GONE);

		// Requests the task using the fixed arguments "2" and "everyday".
		ServerApi.getInstance().getTask(getActivity(), "2", "everyday", new ApiRequest(createdAt) {
			@Override
			public void onSuccess(final JSONObject result) {
				super.onSuccess(result);
				if (null != loadingLayout)
					loadingLayout.setVisibility(View.GONE);
				if (null != refreshLayout)
					refreshLayout.finishRefresh();
				// Parsing runs on a new thread, and the views are updated only by the handler
				// message.
				new Thread() {
					@Override
					public void run() {
						parseSignInfo(result);
						loading = false;
						loadState = 1;

						// The handler becomes null in onDestroyView, so no message is sent after
						// the view is gone.
						if (handler != null)
							handler.sendEmptyMessage(0x4D2);
					}
				}.start();
			}

			@Override
			public void onErrorCode(JSONObject error) {

				super.onErrorCode(error);

				String message = error.getString("resultInfo");

				if (null != refreshLayout)
					refreshLayout.finishRefresh();
				// A missing resultInfo falls back to the generic load-failed text.
				if (message == null)
					message = context.getResources().getString(R.string.load_data_failed);
				if (null != loadTextView)
					loadTextView.setText(message);
				if (null != loadingIndicator)
					loadingIndicator.setVisibility(View.GONE);
				if (null != loadImageView) {
					loadImageView.setVisibility(View.VISIBLE);
					loadImageView.setBackgroundResource(R.drawable.icon_load_data_fail);
				}
				loading = false;
				loadState = -1;

				// The error is shown first, then an expired session may switch to the login
				// screen.
				if (NetworkUtil.handleSessionResult(context, error)) {
					startIntent(LoginActivity.newIntent(context));
					if (getActivity() != null) {
						getActivity().finish();
					}
				}
			}

			@Override
			public void onFailure(String message) {

				super.onFailure(message);

				if (null != refreshLayout)
					refreshLayout.finishRefresh();
				if (null != loadTextView)
					loadTextView.setText(context.getResources().getString(R.string.connect_to_server_fail));
				if (null != loadingIndicator)
					loadingIndicator.setVisibility(View.GONE);
				if (null != loadImageView) {
					loadImageView.setVisibility(View.VISIBLE);
					loadImageView.setBackgroundResource(R.drawable.icon_load_data_fail);
				}
				loading = false;
				loadState = -1;
			}
		});

	}

	/**
	 * Every field is reset first, so values from an earlier load never survive. With the default
	 * status "3", the button shows completed. fastjson's getIntValue returns 0 for a missing key,
	 * so a missing taskId becomes 0 rather than -1.
	 */
	private void parseSignInfo(JSONObject result) {
		taskId = -1;
		taskCode = "";
		remark = "";
		signinCount = -1;
		signStatus = "3";

		// When resultInfo is absent, all the defaults above stay.
		JSONObject jsonObject = result.getJSONObject("resultInfo");
		if (null != jsonObject) {
			String code = jsonObject.getString("taskCode");
			if (!TextUtils.isEmpty(code))
				taskCode = code;
			int taskTmp = jsonObject.getIntValue("taskId");
			if (taskTmp >= 0)
				taskId = taskTmp;
			String remarkTmp = jsonObject.getString("remark");
			if (!TextUtils.isEmpty(remarkTmp))
				remark = remarkTmp;
			String signStatusTmp = jsonObject.getString("signStatus");
			if (!TextUtils.isEmpty(signStatusTmp))
				signStatus = signStatusTmp;
			int signinCountTmp = jsonObject.getIntValue("signinCount");
			if (signinCountTmp >= 0)
				signinCount = signinCountTmp;
		}
	}

	/**
	 * Once the reference is null, the parse thread's check skips message 0x4D2.
	 */
	@Override
	public void onDestroyView() {
		if (null != handler) {
			handler = null;
		}
		super.onDestroyView();
	}
}
