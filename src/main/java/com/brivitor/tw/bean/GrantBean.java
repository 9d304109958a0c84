/*
 * Serializable record of one grant, with every status and mode kept as a string code such as "0",
 * "1" or "2" rather than an enum. The no-argument constructor builds a fixed default state, and
 * the nine-argument constructor copies each value as given. The public constants name the codes
 * those defaults use, and callers compare codes as strings.
 */
package com.brivitor.tw.bean;

import java.io.Serializable;

/**
 * 授权实体类
 */
public class GrantBean implements Serializable {

	private String mGrantCode;// 授权码
	private String mGrantAccount;// 受托人邮箱
	private String mGrantCodeExpireStatus;// 授权码过期状态- 0=未过期1=过期
	private String mGrantCodeExpireTime;// 授权码过期时间
	private String mGrantCodeStatus;// 授权码状态--0=未使用1=已使用
	private String mGrantMode;// 云机授权方式 1=授权2=验证码
	/**
	 * GRANT_AUTHORITY ("1") and GRANT_WATCH ("2") are the two named codes used for this field.
	 */
	private String mGrantOperate;// 授权操作方式
	private String mGrantStatus;// 授权状态--0=未授权1=已授权2 撤销授权
	private String mGrantExpireTime;// 授权过期时间
	/**
	 * Holds the same string "2" as GRANT_WATCH; because codes are plain strings, what "2" means
	 * depends on which field holds it, not on which constant put it there.
	 */
	public static final String CODE_AUTHORIZATION = "2";
	public static final String GRANT_AUTHORITY = "1";
	public static final String GRANT_WATCH = "2";
	/**
	 * The default constructor stores this in mGrantStatus, so by the field comment a fresh bean
	 * reads as granted ("1").
	 */
	public static final String ACCOUNT_AUTHORIZATION = "1";
	// 授权码状态--0=未使用1=已使用
	public static final String GRANT_CODE_NO_USE = "0";
	public static final String GRANT_CODE_YES_USE = "1";

	/**
	 * Defaults: empty code, account and code expiry time, code not expired ("0"), code already
	 * used ("1"), mode by verification code ("2"), operate "1" and status "1". mGrantExpireTime is
	 * not set, so getGrantExpireTime returns null until a setter runs.
	 */
	public GrantBean() {
		mGrantCode = "";
		mGrantAccount = "";
		mGrantCodeExpireStatus = "0";
		mGrantCodeExpireTime = "";
		mGrantCodeStatus = GRANT_CODE_YES_USE;
		mGrantMode = CODE_AUTHORIZATION;
		mGrantOperate = GRANT_AUTHORITY;
		mGrantStatus = ACCOUNT_AUTHORIZATION;
	}

	/**
	 * 
	 * @param grantCode 授权码
	 * @param grantAccount 受托人邮箱
	 * @param grantCodeExpireStatus 授权码过期状态-0=未过期1=过期
	 * @param grantCodeExpireTime 授权码过期时间
	 * @param grantCodeStatus 授权码状态--0=未使用1=已使用
	 * @param grantMode 云机授权方式1=授权2=验证码
	 * @param grantOperate 授权操作方式
	 * @param grantStatus 授权状态0=未授权1=已授权2=撤销授权
	 * @param grantExpireTime 授权状态过期时间
	 */
	public GrantBean(String grantCode, String grantAccount, String grantCodeExpireStatus, String grantCodeExpireTime,
			String grantCodeStatus, String grantMode, String grantOperate, String grantStatus, String grantExpireTime) {
		// Every value is stored as given, so nulls and codes outside the documented ranges are
		// accepted without checks.
		this.mGrantCode = grantCode;
		this.mGrantAccount = grantAccount;
		this.mGrantCodeExpireStatus = grantCodeExpireStatus;
		this.mGrantCodeExpireTime = grantCodeExpireTime;
		this.mGrantCodeStatus = grantCodeStatus;
		this.mGrantMode = grantMode;
		this.mGrantOperate = grantOperate;
		this.mGrantStatus = grantStatus;
		this.mGrantExpireTime = grantExpireTime;
	}

	public String getGrantCode() {
		return mGrantCode;
	}

	public void setGrantCode(String mGrantCode) {
		this.mGrantCode = mGrantCode;
	}

	public String getGrantAccount() {
		return mGrantAccount;
	}

	public void setGrantAccount(String mGrantAccount) {
		this.mGrantAccount = mGrantAccount;
	}

	public String getGrantCodeExpireStatus() {
		return mGrantCodeExpireStatus;
	}

	public void setGrantCodeExpireStatus(String mGrantCodeExpireStatus) {
		this.mGrantCodeExpireStatus = mGrantCodeExpireStatus;
	}

	public String getGrantCodeExpireTime() {
		return mGrantCodeExpireTime;
	}

	public void setGrantCodeExpireTime(String mGrantCodeExpireTime) {
		this.mGrantCodeExpireTime = mGrantCodeExpireTime;
	}

	public String getGrantCodeStatus() {
		return mGrantCodeStatus;
	}

	public void setGrantCodeStatus(String mGrantCodeStatus) {
		this.mGrantCodeStatus = mGrantCodeStatus;
	}

	public String getGrantMode() {
		return mGrantMode;
	}

	public void setGrantMode(String mGrantMode) {
		this.mGrantMode = mGrantMode;
	}

	public String getGrantOperate() {
		return mGrantOperate;
	}

	public void setGrantOperate(String mGrantOperate) {
		this.mGrantOperate = mGrantOperate;
	}

	public String getGrantStatus() {
		return mGrantStatus;
	}

	public void setGrantStatus(String mGrantStatus) {
		this.mGrantStatus = mGrantStatus;
	}

	public String getGrantExpireTime() {
		return mGrantExpireTime;
	}

	public void setGrantExpireTime(String mGrantExpireTime) {
		this.mGrantExpireTime = mGrantExpireTime;
	}

}
