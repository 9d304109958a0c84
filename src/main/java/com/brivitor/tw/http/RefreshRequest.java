/*
 * FlaggedRequest that also closes a RequestDialog when the request ends. super clears the flag and
 * logs first, and then the dialog is closed.
 */
package com.brivitor.tw.http;

import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.dialog.RequestDialog;

import java.sql.Timestamp;

public class RefreshRequest extends FlaggedRequest {

	private RequestDialog refresher;

	public RefreshRequest(Timestamp timestamp, String tag, RequestFlag requestFlag, RequestDialog refresher) {
		super(timestamp, tag, requestFlag);
		this.refresher = refresher;
	}

	@Override
	public void onSuccess(JSONObject response) {
		super.onSuccess(response);
		// A null dialog is allowed; otherwise close() runs for each of the three outcomes.
		if (refresher != null) {
			refresher.close();
		}
	}

	@Override
	public void onErrorCode(JSONObject response) {
		super.onErrorCode(response);
		if (refresher != null) {
			refresher.close();
		}
	}

	@Override
	public void onFailure(String errorStr) {
		super.onFailure(errorStr);
		if (refresher != null) {
			refresher.close();
		}
	}

}
