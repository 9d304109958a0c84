/*
 * ApiRequest that clears a RequestFlag when a request ends with success, an error code or a
 * transport failure, logging each outcome while BriviTor.verboseLog is set. A null flag is allowed
 * and skipped.
 */
package com.brivitor.tw.http;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.BriviTor;

import java.sql.Timestamp;

public class FlaggedRequest extends ApiRequest {

	public RequestFlag requestFlag;

	public FlaggedRequest(Timestamp timestamp, String tag, RequestFlag requestFlag) {
		super(timestamp, tag);
		this.requestFlag = requestFlag;
	}

	@Override
	public void onSuccess(JSONObject response) {
		super.onSuccess(response);
		// Responses are logged only while BriviTor.verboseLog is set.
		if(BriviTor.verboseLog){
			Log.d("http_volley_success", response.toString());
		}
		// Because all three outcomes clear the flag, isEnabled() reads false as soon as any result
		// arrives.
		if (requestFlag != null) {
			requestFlag.disable();
		}
	}

	@Override
	public void onErrorCode(JSONObject response) {
		super.onErrorCode(response);
		if(BriviTor.verboseLog){
			Log.d("http_volley_errorcode", response.toString());
		}
		if (requestFlag != null) {
			requestFlag.disable();
		}
	}

	@Override
	public void onFailure(String errorStr) {
		super.onFailure(errorStr);
		if(BriviTor.verboseLog){
			Log.d("http_volley_failure", errorStr);
		}
		if (requestFlag != null) {
			requestFlag.disable();
		}
	}

}
