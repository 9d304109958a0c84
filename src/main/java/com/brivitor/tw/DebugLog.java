/*
 * Logs messages at debug level in brackets while the static flag is on.
 */
package com.brivitor.tw;

import android.util.Log;

public class DebugLog {
	private static boolean enabled = true;
	
	public static void log(String tag, String msg){
		if(enabled){
			Log.d(tag, "「" + msg + "」");
		}
	}
}
