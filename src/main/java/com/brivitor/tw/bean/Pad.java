/*
 * Holds the state of one cloud phone as a Serializable bean: string status codes, remaining-time
 * counters in several units, grant, refund and expiry fields, and video and control endpoints. The
 * no-arg constructor fills placeholder defaults. The long constructor sets every field except
 * videoCode, videoUrl, controlCode and padModel, which only their setters assign. Several counters
 * are Integer fields that have both int and Integer setters, while some of their getters unbox to
 * int.
 */
package com.brivitor.tw.bean;

import java.io.Serializable;

/**
 * 数据模型，描述云手机数据。
 */
public class Pad implements Serializable {
	/**
	 * An explicit serialVersionUID keeps Java deserialization from rejecting stored instances only
	 * because the class changed in a compatible way.
	 */
	private static final long serialVersionUID = 5799610315200145163L;

	/**
	 * The status constants are plain strings, and many of them share a value. "1" is ONLINE,
	 * IS_AUTHORIZATION, MAINTAIN, ASSIGN_ACCOUNTS, PAD_CATEGORY_VIP and REFUND_STATUS_APPLY at
	 * once, so a value only has meaning next to the field it is compared with. The no-arg
	 * constructor's mPadStatus of "0" equals OFFLINE.
	 */
	public static final String ONLINE = "1";
	public static final String OFFLINE = "0";
	//判断云手机是否有授权资格
	public static final String NO_AUTHORIZATION = "0";
	public static final String IS_AUTHORIZATION = "1";
	public static final String BE_AUTHORIZATION = "2";

	/**
	 * EXPIRE has the same value "2" as BE_AUTHORIZATION, ASSIGN_CODE, PAD_CATEGORY_EXPERIENCE and
	 * REFUND_STATUS_ACCEPT.
	 */
	public static final String EXPIRE = "2";

	/**
	 * The no-arg constructor sets mMaintStatus to "0", which differs from MAINTAIN.
	 */
	public static final String MAINTAIN = "1"; //云手机正在维护中
	//分配账户启动控制服务器
	public static final String ASSIGN_ACCOUNTS = "1";
	//命令启动控制服务器
	public static final String ASSIGN_CODE = "2";
	/**
	 * Only PAD_CATEGORY_NORMAL and PAD_CATEGORY_VIP are accepted by UserInfo.getExchangeRate;
	 * passing "2" or "3" there throws IllegalStateException.
	 */
	public static final String PAD_CATEGORY_NORMAL = "0";
	public static final String PAD_CATEGORY_EXPERIENCE = "2";//新手体验
	public static final String PAD_CATEGORY_VIP = "1";
	public static final String PAD_CATEGORY_SUPER_VIP = "3";
	//退款状态
	//取消退款
	public static final String REFUND_STATUS_CANCEL = "0";
	//申请退款
	public static final String REFUND_STATUS_APPLY = "1";
	//审核通过
	public final static String REFUND_STATUS_ACCEPT = "2";
	//审核中
	public static final String REFUND_STATUS_VERIFY = "3";
	//已退款
	public static final String REFUND_STATUS_REFUNDS = "4";
	//系统级
	public static final String REFUND_STATUS_SYSTEM = "5";
	//拒绝退款
	public static final String REFUND_STATUS_BACK = "-1";
	//未购买
	public static final String REFUND_STATUS_UN = "-2";

	// 云手机的名字
	private String mPadName;
	// 云手机的编码
	private String mPadCode;
	//传递的私有属性
	private String tag;
	// 剩余在线时间
	private Integer mLeftOnlineTime;
	// 剩余可操作时间
	private Integer mLeftControlTime;
	// 回收前剩余时间（数字）	
	private Integer mLeftRecoveryDays;
	//云手机状态:1:在线;0:离线;
	private String mPadStatus;
	//服务等级
	private String mPadServiceLevel;
	//云手机是否在维护:0代表正常;1代表维护中;
	private String mMaintStatus;

	// 广告播放时间
	private Integer adPlayTime;
	//房间名
	private String roomName;
	//上传地址
	private String upLoadUrl;

	//剩余小时数
	private Integer leftTimeInHour;
	//剩余分钟数
	private Integer leftTimeInMinute;
	//剩余毫秒数
	private long leftTimeInMilliSecond;
	//过期时间
	private long expireTime;
	//离线通知状态 		0:未开启  1:已开启
	private Integer offlineNotifyStatus;
	//云手机是否已授权
	private String mPadGrantStatus;
	//授权类型
	private String mPadGrantMode;
	//云手机模式
	private String padModel;

	//云手机回收状态
	private String padRecoveryStr;
	//云手机过期提醒
	private String padExpireReminded;
	//退款状态
	private String refundStatus;

	//使用时长
	private String useDay;
	//云手机类型
	private String padType;

	/**
	 * This is a primitive int, so it is 0 when the no-arg constructor is used; toString includes
	 * it.
	 */
	private int padId;
	//手机过期状态
	private String expireFlag;
	private String isToolate;

	/**
	 * Stays null after the no-arg constructor. Nothing in this class derives it from, or keeps it
	 * in step with, the hour, minute or millisecond fields; each is stored as given.
	 */
	private Integer leftTimeInSecond;//剩余秒数

	//控制协议
	private String controlProtocol;

	/**
	 * Returns the boxed value as stored, so callers must handle null.
	 */
	public Integer getLeftTimeInSecond() {
		return leftTimeInSecond;
	}

	public void setLeftTimeInSecond(Integer leftTimeInSecond) {
		this.leftTimeInSecond = leftTimeInSecond;
	}

	/**
	 * A primitive long that stays 0 unless set; it is stored independently of the other
	 * remaining-time fields.
	 */
	public long getLeftTimeInMilliSecond() {
		return leftTimeInMilliSecond;
	}

	public void setLeftTimeInMilliSecond(long leftTimeInMilliSecond) {
		this.leftTimeInMilliSecond = leftTimeInMilliSecond;
	}

	public String getIsToolate() {
		return isToolate;
	}

	public void setIsToolate(String isToolate) {
		this.isToolate = isToolate;
	}

	public String getExpireFlag() {
		return expireFlag;
	}

	public void setExpireFlag(String expireFlag) {
		this.expireFlag = expireFlag;
	}

	public int getPadId() {
		return padId;
	}

	public void setPadId(int padId) {
		this.padId = padId;
	}

	/**
	 * Builds a placeholder Pad. It uses tag "addable", the text "无" for the name, code, room and
	 * upload address, and -1 as a sentinel for online time, recovery days, ad play time and
	 * service level; control time is 0. The fields it does not touch, such as leftTimeInHour,
	 * leftTimeInMinute, leftTimeInSecond, refundStatus, useDay and controlProtocol, stay null.
	 */
	public Pad() {
		this.tag = "addable";
		mPadName = "无";
		mPadCode = "无";
		mLeftOnlineTime = -1;
		mLeftControlTime = 0;
		mLeftRecoveryDays = -1;
		mPadStatus = "0";//默认离线
		mPadServiceLevel = "-1";
		mMaintStatus = "0";//0:正常
		adPlayTime = -1;
		roomName = "无";
		upLoadUrl = "无";
		offlineNotifyStatus = 0;//0:未开启
		mPadGrantStatus = "0";
		mPadGrantMode = "";
		padType = "";
		expireTime = 0l;
	}

	/**
	 * The int parameters are autoboxed, so their Integer fields cannot be null through this path.
	 * leftTimeInHour, leftTimeInMinute and leftTimeInSecond arrive as Integer and may be null.
	 * padCode comes before padName, and both are Strings, so swapped arguments still compile.
	 */
	public Pad(String tag, String padCode, String padName, int leftOnlineTime,
	           int leftControlTime, int leftRecoveryDays, String padStatus,
	           String padServiceLevel, int adPlayTime, String roomName, String upLoadUrl,
	           int offlineNotifyStatus, Integer leftTimeInHour,
	           Integer leftTimeInMinute, String maintStatus, String grantStatus,
	           String grantMode, long expireTime, String padExpireStr, String padRecoveryStr,
	           String refundStatus, String useDay, String padType, int padId, String expireFlag, String isToolate,
	           long leftTimeInMilliSecond, Integer leftTimeInSecond, String controlProtocol) {
		super();
		this.tag = tag;
		this.mPadCode = padCode;
		this.mPadName = padName;
		this.mLeftOnlineTime = leftOnlineTime;
		this.mLeftControlTime = leftControlTime;
		this.mLeftRecoveryDays = leftRecoveryDays;
		this.mPadStatus = padStatus;
		this.mPadServiceLevel = padServiceLevel;
		this.adPlayTime = adPlayTime;
		this.roomName = roomName;
		this.upLoadUrl = upLoadUrl;
		this.offlineNotifyStatus = offlineNotifyStatus;
		this.leftTimeInHour = leftTimeInHour;
		this.leftTimeInMinute = leftTimeInMinute;
		this.mMaintStatus = maintStatus;
		this.mPadGrantStatus = grantStatus;
		this.mPadGrantMode = grantMode;
		// The padExpireStr parameter is stored in padExpireReminded.
		this.padExpireReminded = padExpireStr;
		this.padRecoveryStr = padRecoveryStr;
		this.refundStatus = refundStatus;
		this.useDay = useDay;
		this.padType = padType;
		this.padId = padId;
		this.expireTime = expireTime;
		this.expireFlag = expireFlag;
		this.isToolate = isToolate;
		this.leftTimeInMilliSecond = leftTimeInMilliSecond;
		this.leftTimeInSecond = leftTimeInSecond;
		this.controlProtocol = controlProtocol;
	}

	public String getControlProtocol() {
		return controlProtocol;
	}

	public void setControlProtocol(String control) {
		this.controlProtocol = control;
	}

	public String getPadType() {
		return padType;
	}

	public void setPadType(String padType) {
		this.padType = padType;
	}

	/**
	 * These three fields are declared mid-class, and neither constructor sets them; they are null
	 * until their setters run.
	 */
	private String videoCode;
	private String videoUrl;
	private String controlCode;

	public String getVideoCode() {
		return videoCode;
	}

	public void setVideoCode(String videoCode) {
		this.videoCode = videoCode;
	}

	/**
	 * Exposes the serialization constant through a static accessor.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public String getUseDay() {
		return useDay;
	}

	public void setUseDay(String useDay) {
		this.useDay = useDay;
	}

	/*
	退款状态
	:0表示取消退款
	:1表示申请退款
	:2表示审核通过
	:3表示审核中
	:4表示已退款
	:5表示系统级
	:-1表示拒绝退款
	:-2表示未购买
	*/
	public String getRefundStatus() {
		return refundStatus;
	}

	public void setRefundStatus(String refundStatus) {
		this.refundStatus = refundStatus;
	}

	/**
	 * This Integer overload sits alongside an int overload of the same name. An int argument
	 * selects the int version, while an Integer or null argument selects this one; a stored null
	 * then makes the int-returning getter throw.
	 */
	public void setAdPlayTime(Integer adPlayTime) {
		this.adPlayTime = adPlayTime;
	}

	public void setLeftRecoveryDays(Integer mLeftRecoveryDays) {
		this.mLeftRecoveryDays = mLeftRecoveryDays;
	}

	public void setLeftControlTime(Integer mLeftControlTime) {
		this.mLeftControlTime = mLeftControlTime;
	}

	/**
	 * getLeftOnlineTime returns Integer, so a null stored here passes through instead of throwing,
	 * unlike the other counters.
	 */
	public void setLeftOnlineTime(Integer mLeftOnlineTime) {
		this.mLeftOnlineTime = mLeftOnlineTime;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getControlCode() {
		return controlCode;
	}

	public void setControlCode(String controlCode) {
		this.controlCode = controlCode;
	}

	public String getPadRecoveryStr() {
		return padRecoveryStr;
	}

	public void setPadRecoveryStr(String recoveryStr) {
		this.padRecoveryStr = recoveryStr;
	}

	public String getPadExpireReminded() {
		return padExpireReminded;
	}

	public void setPadExpireReminded(String expireReminded) {
		this.padExpireReminded = expireReminded;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getPadName() {
		return mPadName;
	}

	public void setPadName(String mPadName) {
		this.mPadName = mPadName;
	}

	public String getPadCode() {
		return mPadCode;
	}

	public void setPadCode(String mPadCode) {
		this.mPadCode = mPadCode;
	}

	/**
	 * Returns -1 after the no-arg constructor, and null if null was stored through the Integer
	 * setter.
	 */
	public Integer getLeftOnlineTime() {
		return mLeftOnlineTime;
	}

	public void setLeftOnlineTime(int leftTime) {
		this.mLeftOnlineTime = leftTime;
	}


	/**
	 * Returns int, so a null stored through the Integer setter throws NullPointerException here.
	 * The same holds for getLeftRecoveryDays and getAdPlayTime.
	 */
	public int getLeftControlTime() {
		return mLeftControlTime;
	}

	public void setLeftControlTime(int leftControlTime) {
		this.mLeftControlTime = leftControlTime;
	}

	public int getLeftRecoveryDays() {
		return mLeftRecoveryDays;
	}

	public void setLeftRecoveryDays(int mLeftRecoveryDays) {
		this.mLeftRecoveryDays = mLeftRecoveryDays;
	}

	public String getPadServiceLevel() {
		return mPadServiceLevel;
	}

	public void setPadServiceLevel(String mPadServiceLevel) {
		this.mPadServiceLevel = mPadServiceLevel;
	}

	/**
	 * Callers compare this value with ONLINE or OFFLINE; it is "0" after the no-arg constructor.
	 */
	public String getPadStatus() {
		return mPadStatus;
	}

	public void setPadStatus(String mPadStatus) {
		this.mPadStatus = mPadStatus;
	}

	public int getAdPlayTime() {
		return adPlayTime;
	}

	public void setAdPlayTime(int adPlayTime) {
		this.adPlayTime = adPlayTime;
	}

	/**
	 * Compare with MAINTAIN to detect maintenance.
	 */
	public String getMaintStatus() {
		return mMaintStatus;
	}

	public void setMaintStatus(String mMaintStatus) {
		this.mMaintStatus = mMaintStatus;
	}


	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	/**
	 * May return null when null was passed to the setter; it is 0 after the no-arg constructor.
	 */
	public Integer getOfflineNotifyStatus() {
		return offlineNotifyStatus;
	}

	public void setOfflineNotifyStatus(Integer offlineNotifyStatus) {
		this.offlineNotifyStatus = offlineNotifyStatus;
	}

	public String getUpLoadUrl() {
		return upLoadUrl;
	}

	public void setUpLoadUrl(String uploadUrl) {
		this.upLoadUrl = uploadUrl;
	}

	public Integer getLeftTimeInHour() {
		return leftTimeInHour;
	}

	public void setLeftTimeInHour(Integer leftTimeInHour) {
		this.leftTimeInHour = leftTimeInHour;
	}

	public Integer getLeftTimeInMinute() {
		return leftTimeInMinute;
	}

	public void setLeftTimeInMinute(Integer leftTimeInMinute) {
		this.leftTimeInMinute = leftTimeInMinute;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	/**
	 * Defaults to "0" in the no-arg constructor; only the setter and the long constructor change
	 * it.
	 */
	public String getPadGrantStatus() {
		return mPadGrantStatus;
	}

	public void setPadGrantStatus(String mPadGrantStatus) {
		this.mPadGrantStatus = mPadGrantStatus;
	}

	public String getPadGrantMode() {
		return mPadGrantMode;
	}

	public void setPadGrantMode(String mPadGrantMode) {
		this.mPadGrantMode = mPadGrantMode;
	}

	public String getPadModel() {
		return padModel;
	}

	public void setPadModel(String padModel) {
		this.padModel = padModel;
	}


	/**
	 * isToolate, leftTimeInMilliSecond, leftTimeInSecond and controlProtocol are left out of this
	 * string, so log output will not show them.
	 */
	@Override
	public String toString() {
		return "Pad{" +
				"tag='" + tag + '\'' +
				", mPadName='" + mPadName + '\'' +
				", mPadCode='" + mPadCode + '\'' +
				", mLeftOnlineTime=" + mLeftOnlineTime +
				", mLeftControlTime=" + mLeftControlTime +
				", mLeftRecoveryDays=" + mLeftRecoveryDays +
				", mPadStatus='" + mPadStatus + '\'' +
				", mPadServiceLevel='" + mPadServiceLevel + '\'' +
				", adPlayTime=" + adPlayTime +
				", mMaintStatus='" + mMaintStatus + '\'' +
				", roomName='" + roomName + '\'' +
				", upLoadUrl='" + upLoadUrl + '\'' +
				", offlineNotifyStatus=" + offlineNotifyStatus +
				", padId=" + padId +
				", leftTimeInHour=" + leftTimeInHour +
				", leftTimeInMinute=" + leftTimeInMinute +
				", expireTime=" + expireTime +
				", mPadGrantStatus='" + mPadGrantStatus + '\'' +
				", padExpireReminded='" + padExpireReminded + '\'' +
				", mPadGrantMode='" + mPadGrantMode + '\'' +
				", padRecoveryStr='" + padRecoveryStr + '\'' +
				", refundStatus='" + refundStatus + '\'' +
				", useDay='" + useDay + '\'' +
				", padType='" + padType + '\'' +
				", padModel='" + padModel + '\'' +
				", expireFlag='" + expireFlag + '\'' +
				", videoCode='" + videoCode + '\'' +
				", controlCode='" + controlCode + '\'' +
				", videoUrl='" + videoUrl + '\'' +
				'}';
	}
}
