/*
 * Base for HTTP calls that exposes a Volley success listener and error listener and routes each
 * outcome to one of three overridable hooks. A body that parses as JSON with resultCode "0" goes
 * to onSuccess, and any other code goes to onErrorCode. A body that is empty or not JSON is
 * rerouted to errorListener as a ParseError. Transport errors become a readable message, which is
 * written to the upload log when storage permission is held and then passed to onFailure.
 * setContext supplies the context that permission checks and reconnectController depend on.
 */
package com.brivitor.tw.http;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivitor.tw.bean.download.ThreadOperator;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.utils.NetworkProbe;

import java.net.HttpURLConnection;
import java.sql.Timestamp;

public class ApiRequest {
	public Timestamp timestamp;
	private String tag;
	public Response.Listener<String> successListener;
	public Response.ErrorListener errorListener;
	protected Context requestContext;

	public void setContext(Context requestContext) {
		this.requestContext = requestContext;
	}

	public ApiRequest(Timestamp timestamp) {
		this(timestamp, "request");
	}

	/**
	 * Both listeners are created here and bound to this instance, so a subclass receives results
	 * only by overriding the three hooks.
	 */
	public ApiRequest(Timestamp timestamp, String tag) {
		super();
		this.timestamp = timestamp;
		this.tag = tag;
		this.successListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONObject jsonRes = null;
				try {
					jsonRes = JSONObject.parseObject(response);
				} catch (Exception e) {
				}
				// An empty or non-JSON body (an error page) takes the error path as a parse error.
				if (jsonRes == null) {
					errorListener.onErrorResponse(new ParseError());
					return;
				}
				// A missing resultCode reads as null, which does not equal "0", so it goes to
				// onErrorCode.
				String resultCode = jsonRes.getString("resultCode");
				if (!"0".equals(resultCode)) {
					// Nothing is logged when requestContext is null, because the permission check then
					// returns false.
					if (hasStoragePermission()) {
						CrashHandler.getInstance().saveUploadLog(
								ApiRequest.this.tag + " " + jsonRes.toString());
					}
					onErrorCode(jsonRes);
				} else {
					onSuccess(jsonRes);

				}
			}
		};
		this.errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("BriviTor", ApiRequest.this.tag
						+ ": request failed. error.toString(): "
						+ error.toString());
				Log.d("BriviTor", ApiRequest.this.tag
						+ ": request failed. error.getMessage(): "
						+ error.getMessage());

				String statusCode = "";
				String errorMsg = null;
				// Drops the first 19 characters, the length of "com.android.volley.", so the rest
				// starts with the simple class name; for example "com.android.volley.TimeoutError"
				// leaves "TimeoutError". A toString() shorter than 19 characters would throw here.
				String errorType = error.toString().substring(19);
				if (errorType.startsWith("NoConnectionError")) {
					errorMsg = "检测网络连接失败！";
				} else if (errorType.startsWith("AuthFailureError")) {
					errorMsg = "HTTP验证失败错误！";
				} else if (errorType.startsWith("NetworkError")) {
					errorMsg = "Socket关闭，服务器宕机错误！";
				} else if (errorType.startsWith("ParseError")) {
					errorMsg = "数据解析错误！";
				} else if (errorType.startsWith("TimeoutError")) {
					errorMsg = "连接服务器超时！";
				} else if (errorType.startsWith("ServerError")) {
					errorMsg = "服务器异常！";
				} else {
					errorMsg = "连接服务失败！";
				}
				String errorStr = "";
				// Only a status other than 200 adds the code to the message and triggers
				// reconnectController, whose exceptions are swallowed so onFailure still runs. For
				// example, a ServerError with status 503 yields "服务器异常！错误编号：503".
				if (error.networkResponse != null) {
					byte[] data = error.networkResponse.data;
					int code = error.networkResponse.statusCode;
					if (code != HttpURLConnection.HTTP_OK) {
						statusCode = "错误编号：" + code;
						errorStr = errorMsg + statusCode;
						try {
							ApiRequest.this.reconnectController();
						} catch (Exception e) {
						}
					} else {
						errorStr = errorMsg;
					}
				} else {
					errorStr = errorMsg;
				}
				if (hasStoragePermission()) {
					CrashHandler.getInstance().saveUploadLog(
							ApiRequest.this.tag + " " + errorStr);
				}
				onFailure(errorStr);
			}
		};
	}

	/**
	 * Empty hooks for subclasses to override: onErrorCode receives the whole JSON response, and
	 * onFailure receives the message built in errorListener.
	 */
	public void onSuccess(JSONObject response) {
	}

	public void onErrorCode(JSONObject response) {
	}

	public void onFailure(String errorStr) {
	}

	/**
	 * 检查读写权限
	 */
	private Boolean hasStoragePermission() {
		if (requestContext != null) {
			int permission = requestContext.getPackageManager().checkPermission(
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					requestContext.getPackageName());
			return Boolean.valueOf(permission == PackageManager.PERMISSION_GRANTED);
		} else {
			return false;
		}

	}

	/**
	 * Reads the saved controller address and port, turning a blank address into null, points
	 * NetworkProbe at them and then queues the ping upload.
	 */
	public void reconnectController() {
		String serverUrl = (String) SharedPrefUtil.getPref(requestContext,
				"controller_ip", "");
		int port = (Integer) SharedPrefUtil.getPref(requestContext, "controller_port", 0);
		if (serverUrl.equals("")) {
			serverUrl = null;
		}
		NetworkProbe.setTarget(serverUrl, port, null);
		// Pending until an upload succeeds; the main screen sends it again on its next start.
		SharedPrefUtil.putPref(requestContext, "gather_request", true);
		// The ping upload is handed to ThreadOperator.execute.
		ThreadOperator.execute(new Runnable() {
			@Override
			public void run() {
				NetworkProbe.uploadPingResult(requestContext, 0, "");
			}
		});
	}
}
