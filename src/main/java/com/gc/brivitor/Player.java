/*
 * Java side of a native pad player. Each instance is bound to one pad ID given at construction,
 * and its public methods forward play, stop, input and setup calls to private native methods with
 * that ID added first. Loading the class runs BriviTor.initNativePlayer before anything else.
 * Events come back through the private onEvent methods to the handler given to setEventHandler,
 * which must be set before any event arrives. The class also defines native result codes, grouped
 * by hex range, and a nested set of event codes.
 */
package com.gc.brivitor;

import com.gc.ParentPlayer;
import com.brivitor.tw.BriviTor;

import java.nio.ByteBuffer;

public final class Player extends ParentPlayer {
	/**
	 * The static block sets these to 1, 2, 4, 8 and 16, so each is a different single bit and they
	 * can be tested with bitwise masks.
	 */
	public static int SEND_KEY_DOWN;
	public static int SEND_KEY_UP;
	public static int SEND_PAD_TOUCH_DOWN;
	public static int SEND_PAD_MOVE;
	public static int SEND_PAD_TOUCH_UP;

	public static final int ERROR_CONNECTSUCCESS = 0;// info == success

	static {
		// Runs when the class is first loaded, before the SEND values are assigned.
		// initNativePlayer catches exceptions from the native init, so a failure there does not
		// stop the class from loading.
		BriviTor.initNativePlayer();
		SEND_KEY_DOWN = 1;
		SEND_KEY_UP = 2;
		SEND_PAD_TOUCH_DOWN = 4;
		SEND_PAD_MOVE = 8;
		SEND_PAD_TOUCH_UP = 16;
	}

	/**
	 * PadId is an inherited field. Every instance method below passes it to native code, so one
	 * Player serves exactly one pad.
	 */
	public Player(final String padName) {
		PadId = padName;
	}

	@Override
	public void setEventHandler(EventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	/**
	 * This forwarder and the next two throw if no handler is set, so setEventHandler has to be
	 * called first.
	 */
	private void onEvent(int event) throws Exception {
		if (null == eventHandler)
			throw new Exception("Must call setEventHandler first.");
		eventHandler.onEvent(event);
	}

	private void onEventII(int event, int param1, int param2) throws Exception {
		if (null == eventHandler)
			throw new Exception("Must call setEventHandler first.");
		eventHandler.onEventII(event, param1, param2);
	}

	private void onEventPI(int event, ByteBuffer data, int size)
			throws Exception {
		if (null == eventHandler)
			throw new Exception("Must call setEventHandler first.");
		eventHandler.onEventPI(event, data, size);
	}

	/**
	 * Unlike the three forwarders above, this one and the telnet one do not check the handler, so
	 * a null handler gives a NullPointerException here.
	 */
	private void onEvent_Ping(int cookie, String ipaddr, String result)
			throws Exception {
		eventHandler.onEvent_Ping(cookie, ipaddr, result);
	}

	private void onEvent_Telnet(int cookie, String ipaddr, int port, int result)
			throws Exception {
		eventHandler.onEvent_Telnet(cookie, ipaddr, port, result);
	}

	/**
	 * Each override from here on adds the bound PadId and calls the private native method of the
	 * same name.
	 */
	@Override
	public int play(final int quality, final int autoQuality) {
		return play(PadId, quality, autoQuality);
	}

	@Override
	public void stop() {
		stop(PadId);
	}

	@Override
	public void sendPadTouchEvent(int type, int pointerCount, int[] x, int[] y,
			float[] pressure) {
		// Only the first four points are sent, so x and y each need at least four elements or this
		// throws ArrayIndexOutOfBoundsException; pointerCount and pressure are not passed on.
		sendPadTouchEvent(PadId, type, x[0], y[0], x[1], y[1], x[2], y[2],
				x[3], y[3]);
	}

	@Override
	public void sendKeyEvent(int type, int scanCode) {
		sendKeyEvent(PadId, type, scanCode);
	}

	@Override
	public void setupPlay(int quality, int autoQuality) {
		setupPlay(PadId, quality, autoQuality);
	}

	@Override
	public void requestControlGrant(int seconds) {
		requestControlGrant(PadId, seconds);
	}

	@Override
	public void sendCharEvent(int type, String what, int vk) {
		sendCharEvent(PadId, type, what, vk);
	}

	/**
	 * Every instance-level native takes the pad ID as its first argument; the overrides above are
	 * its only callers in this class.
	 */
	private native int play(final String PadId, final int quality,
			final int autoQuality);

	private native void stop(final String PadId);

	private native void sendKeyEvent(final String PadId, int type, int scanCode);

	private native void sendPadTouchEvent(final String PadId, int type,
			int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4);

	private native void setupPlay(final String PadId, int quality, int autoQuality);

	private native void requestControlGrant(final String PadId, int seconds);

	private native void sendCharEvent(final String PadId, int type,
			String what, int vk);

	/**
	 * The static natives take no pad ID and need no Player instance.
	 */
	public static native int updatePadList(String padXmlTxt);

	public static native void updateLoginData(int userId,
			String sessionKey, String sessionSecret);

	public static native void showLog(String log);

	private static native void addPingAddr(String addr);

	public static native int telnet(String addr, int port);

	public static native int connectControlTest(String host, int port);

	public static native int connectVideoTest(String v_guid, String host,
			int port, String ticket);

	/**
	 * This one takes a single directory, while initNativePlayer calls NewPlayer.onInit with the
	 * log path passed twice.
	 */
	public static native void onInit(String file_dir);

	public static native void onDestory();

	public static native void onWait();

	/** 控制连接 start **/
	public static final int CONTROL_SERVICE_CONNECT_SUCCESS = 0x2000;
	/**
	 * Control results start at 0x2000, and success is CONTROL_SERVICE_CONNECT_SUCCESS (0x2000),
	 * not 0, so callers must compare against that constant rather than test for zero.
	 */
	public static final int CONTROL_SERVICE_WRONG_PAD_INFO = 0x2001;
	public static final int CONTROL_SERVICE_WRONG_SERVER_INFO = 0x2002;
	public static final int CONTROL_SERVICE_SOCKET_ERROR = 0x2003;
	public static final int CONTROL_SERVICE_HOSTNAME_UNKNOWN = 0x2004;
	public static final int CONTROL_SERVICE_CONNECT_FAILED = 0x2005;
	public static final int CONTROL_SERVICE_CHECK_OK = 0x2006;
	public static final int CONTROL_SERVICE_ALREADY_CONNECT = 0x2007;
	public static final int CONTROL_SERVICE_INIT_ERROR = 0x2008;

	/** 控制连接 end **/

	/** 视频连接 start **/
	public static final int VIDEO_SERVICE_OK = 0x1000;
	/**
	 * Video results follow the same pattern in the 0x1000 block, with success at VIDEO_SERVICE_OK
	 * (0x1000).
	 */
	public static final int VIDEO_SERVICE_INVALID_ARGUMENTS = 0x1001;
	public static final int VIDEO_SERVICE_CONNECT_SERVER_FAILED = 0x1002;
	public static final int VIDEO_SERVICE_CONNECT_VIDEO_FAILED = 0x1003;
	public static final int VIDEO_SERVICE_FIND_DECODER_FAILED = 0x1004;
	public static final int VIDEO_SERVICE_REPLAY = 0x1005;
	public static final int VIDEO_SERVICE_CONNECT_AUTH_ERROR = 0x1006;
	public static final int VIDEO_SERVICE_CONNECTED_ALREADY = 0x1007;
	public static final int VIDEO_SERVICE_INIT_ERROR = 0x1008;
	/** 视频连接 end **/

	public static final int PLAYING_SERVICE_WRONG_PAD_INFO = 0x4001;
	/**
	 * The playing codes use the 0x4000 block, starting at 0x4001, and this group has no success
	 * value.
	 */
	public static final int PLAYING_SERVICE_INIT_ERROR = 0x4002;
	public static final int PLAYING_SERVICE_ALREADY_PLAYING = 0x4003;
	public static final int PLAYING_ALL_CONTROL_CONNECT_FAILED = 0x4004;
	public static final int PLAYING_ALL_VIDEO_CONNECT_FAILED = 0x4005;
	/** 判断控制连接 start **/
	public static final int CHECK_CONTROL_OK = 0x3000;
	public static final int CHECK_CONTROL_INFO_ERROR = 0x3001;
	public static final int CHECK_CONTROL_CREATE_SOCKET_ERROR = 0x3002;
	public static final int CHECK_CONTROL_ALL_NOT_CONNECTABLE = 0x3003;
	public static final int CHECK_CONTROL_CONNECT_FAILED = 0x3004;
	public static final int CHECK_CONTROL_CONNECTFD_NOTMATCH = 0x3005;
	/** 判断控制连接 end **/

	/** 判断视频连接 start **/
	public static final int CHECK_VIDEO_OK = 0x3010;
	/**
	 * The video checks mirror the control checks: each CHECK_VIDEO value is its CHECK_CONTROL
	 * counterpart plus 0x10, for example CONNECT_FAILED 0x3004 + 0x10 = 0x3014.
	 */
	public static final int CHECK_VIDEO_INFO_ERROR = 0x3011;
	public static final int CHECK_VIDEO_CREATE_SOCKET_ERROR = 0x3012;
	public static final int CHECK_VIDEO_ALL_NOT_CONNECTABLE = 0x3013;
	public static final int CHECK_VIDEO_CONNECT_FAILED = 0x3014;
	public static final int CHECK_VIDEO_CONNECTFD_NOTMATCH = 0x3015;
	/** 判断视频连接 end **/

	public class EventCode {

		/*--------------------------------1线通知--------------------*/
		public static final int NOTIFY_EVENT_BASE = 0x2400;
		/**
		 * 0x2400 + 0x00 = 0x2400, so this code equals NOTIFY_EVENT_BASE itself.
		 */
		public static final int EVENT_SYS_SESSION_EXPIRED = (NOTIFY_EVENT_BASE + 0x00);

		public static final int EVENT_CONTROL_DEVICE_NOT_EXIST 			= 0x4406;

		public static final int EVENT_CONTROL_DEVICE_NOT_BELONG_USER 	= 0x4407;
		
		public static final int EVENT_CONTROL_DEVICE_EXPIRED = 0x4408;/* 设备过期*/
		public static final int EVENT_CONTROL_DEVICE_DISABLED = 0x4409;
		public static final int EVENT_CONTROL_USER_DISABLED = 0x4405;/* 用户不允许使用*/
		public static final int EVENT_CONTROL_INVALID_DATA = 0x4404;/* 无效数据*/
		public static final int EVENT_CONTROL_PLAY_QUEUE_SIZE_CHANGE = 0x4403;/* 播放队列大小改变*/

		/**
		 * ECE_RECONNECT_DONE is 0, the same value as ERROR_CONNECTSUCCESS in the outer class.
		 */
		public static final int ECE_TRYING_RECONNECT = 0x0001;
		public static final int ECE_RECONNECT_DONE = 0x0000;

		public static final int EVENT_CONTROL_DROPPED_BY_IDLE					= 0x4401;
		public static final int EVENT_CONTROL_DROPPED_BY_USER					= 0x4402;

		/*---------------------------------2线连接---------------------*/
		public static final int EVENT_CONTROL_CONNECT_FAILED = 0x3400;
		public static final int EVENT_CONTROL_DISCONNECT = 0x3401;
		public static final int EVENT_CONTROL_PAD_OFFLINE = 0x3402;
		public static final int EVENT_CONTROL_PAD_DISCONNECT = 0x3403;
		public static final int EVENT_CONTROL_PAD_UNCONTROLABLE = 0x3406;
		public static final int EVENT_CONTROL_CTL_TIME_LIMITED = 0x3404; /* 云手机控制权取得的时间限制*/

		/*---------------------------------3--视频连接---------------------*/

		public static final int EVENT_VIDEO_VIDEO_BEGIN = 0x5400;
		public static final int EVENT_VIDEO_DISCONNECTED = 0x5401;
		public static final int EVENT_VIDEO_SERVER_ERROR = 0x5402;
		public static final int EVENT_VIDEO_CONNECTFAILED = 0x5403;
		public static final int EVENT_VIDEO_TIMEOUT = 0x5404;
		
		public static final int EVENT_VIDEO_UPDATE_INFO_W_H = 0x5410;
		
		public static final int EVENT_VIDEO_UPDATE_DATA 					= 0x5411;
		/**
		 * Audio data uses 0xB410, outside the 0x54xx video range, so a check for 0x5400 to 0x54FF
		 * will not match it.
		 */
		public static final int EVENT_AUDIO_UPDATE_DATA 					= 0xB410;
		public static final int EVENT_VIDEO_BAND_WIDTH_LOW 					= 0x5412;
		public static final int EVENT_VIDEO_DATA_UMCOMPLETE 				= 0x5413;
		public static final int EVENT_VIDEO_REPLAYING 						= 0x5414;
		public static final int EVENT_VIDEO_SPEEDMODE_CHANGE 				= 0x5415;
		public static final int EVENT_VIDEO_QUALITYLEVEL_CHANGE 			= 0x5416;
		/**
		 * These two control-grant codes sit inside the 0x54xx video range despite their CONTROL
		 * names.
		 */
		public static final int EVENT_CONTROL_QUERY_CONTROL_GRANT 			= 0x5417;
		public static final int EVENT_CONTROL_UPDATE_CONTROL_GRANT 			= 0x5418;

		public static final int EVENT_CONTROL_PAD_RECONNECTING				= 0x3410;// 正在重连
		public static final int EVENT_CONTROL_DELAY							= 0x4417;// 检测到当前网络延迟
		/**
		 * EVENT_CONTROL_DELAY and EVENT_NETWORK_DELAY are both 0x4417, so a handler cannot tell
		 * them apart and a switch cannot list both as cases.
		 */
		public static final int EVENT_NETWORK_DELAY							= 0x4417;/* 检测到当前网络延迟 */

		public static final int EVENT_SCREEN_STATUS							= 0x6415;

		/**
		 * The device status codes span 0x4410 to 0x4413 but are declared out of order;
		 * MALFUNCTIONS is the lowest, at 0x4410.
		 */
		public static final int EVENT_CONTROL_DEVICE_OK						  	= 0x4411;
		public static final int EVENT_CONTROL_DEVICE_FAULTABLE      		 	= 0x4412;
		public static final int EVENT_CONTROL_DEVICE_GRANTEXPIRED   		 	= 0x4413;
		public static final int EVENT_CONTROL_DEVICE_MALFUNCTIONS   		 	= 0x4410;
		
		/*-------------------------------播放---------------------*/
		public static final int EVENT_PLAY_FAILED = 0x8400;
	}
}
