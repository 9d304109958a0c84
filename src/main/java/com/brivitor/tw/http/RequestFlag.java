/*
 * Boolean marker that starts disabled, is set by enable() and is cleared by disable(), with no
 * synchronization.
 */
package com.brivitor.tw.http;

/** 请求标志，请求结束后由 FlaggedRequest 清除 */
public class RequestFlag {

	private boolean enabled = false;

	public void enable() {
		enabled = true;
	}

	public void disable() {
		enabled = false;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
