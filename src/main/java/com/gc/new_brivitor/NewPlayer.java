package com.gc.new_brivitor;

import com.gc.ParentPlayer;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.bean.ErrorInfo;
import com.brivitor.tw.util.NetworkUtil;

import java.nio.ByteBuffer;

/**
 * 新版的
 */
public final class NewPlayer extends ParentPlayer {
    //播放的云机wanIPid
    public static final int PLAYING_SERVICE_WRONG_PAD_INFO = 0x4001;//16385    播放的云机wanIPid错误或者没有数据
    public static final int PLAYING_SERVICE_INIT_ERROR = 0x4002;//16386  播放功能线程初始化错误（没有可用内存）
    public static final int PLAYING_SERVICE_ALREADY_PLAYING = 0x4003;//16387   某台云机已经处于播放状态（不能同时发起两路播放）
    public static final int PLAYING_ALL_CONTROL_CONNECT_FAILED = 0x4004;//16388    播放时，所有控制服务连接都失败
    //获取就绪的控制服务
    public static final int CONTROL_SERVICE_CONNECT_SUCCESS = 0x2000;//8192   控制服务连接成功通知，控制连接成功，准备好，可以进行控制
    public static final int CONTROL_SERVICE_WRONG_PAD_INFO = 0x2001;//8193     控制的云机wanIP或者端口错误
    public static final int CONTROL_SERVICE_WRONG_SERVER_INFO = 0x2002;//8194  控制服务wanIP或者端口错误
    public static final int CONTROL_SERVICE_CONNECT_FAILED = 0x2005;//8197   创建控制服务连接失败（控制连接失败）
    //连接控制服务
    public static final int CHECK_CONTROL_CREATE_SOCKET_ERROR = 0x3002;//12290  控制服务可用性，创建失败
    public static final int CHECK_CONTROL_CONNECT_FAILED = 0x3004;//12292  控制服务可用性，连接失败
    public static final int CHECK_CONTROL_CONNECTFD_NOTMATCH = 0x3005;//12293   控制服务可用性，连接哪个服务的fd
    /**
     * The pad this player plays, set by the constructor; it hides the inherited PadId.
     */
    private String PadId = "";
    public static int SEND_KEY_DOWN = 1; //SDL_KEYDOWN
    public static int SEND_KEY_UP = 2;   //SDL_KEYUP
    /**
     * Touch types are distinct bits: 4, 8, 16.
     */
    public static int SEND_PAD_TOUCH_DOWN = 4;
    public static int SEND_PAD_MOVE = 8;
    public static int SEND_PAD_TOUCH_UP = 16;


    /**
     * Play flags are bits that can be ORed: PLAY_VIDEO | PLAY_AUDIO = 3.
     */
    public static int PLAY_VIDEO = 1;
    public static int PLAY_AUDIO = 2;
    public static int PLAY_SUBTITLE = 4;

    public NewPlayer(String PadId) {
        this.PadId = PadId;
    }


    /**
     * Takes ParentPlayer.EventHandler, not the nested NewPlayer.EventHandler below.
     */
    @Override
    public void setEventHandler(ParentPlayer.EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * 事件 回调 方法。
     */
    private void onEvent(int eventID) throws Exception {
        // check eventHander
        if (eventHandler == null) {
            throw new Exception("Must call setEventHandler first.");
        }
        eventHandler.onEvent(eventID);
    }

    /**
     * 事件 回调 方法
     */
    private void onEventII(int eventID, int arg1, int arg2) throws Exception {
        // check eventHander
        if (eventHandler == null) {
            throw new Exception("Must call setEventHandler first.");
        }
        eventHandler.onEventII(eventID, arg1, arg2);
    }

    /**
     * 事件 回调 方法
     */
    private void onEventPI(int eventID, ByteBuffer bufdata, int arg2) throws Exception {
        // check eventHander
        if (eventHandler == null) {
            throw new Exception("Must call setEventHandler first.");
        }

        eventHandler.onEventPI(eventID, bufdata, arg2);

    }


    //开始播放流程
    public int startPlay(int quality, int autoQuality, String wanIP, boolean withAudio, boolean isAudio, boolean isPlayList) {

        int playFlags = PLAY_VIDEO;
        if (withAudio) {
            playFlags = PLAY_VIDEO | PLAY_AUDIO;
        }

        int streamType = 65792;
        if (isAudio) {
            streamType = 65793;
        }

        return play(PadId, wanIP, quality, autoQuality, playFlags, streamType, isPlayList);

    }

    /**
     * 切换是否播放音频
     */
    public void setPlayType(boolean isAudio) {
        int playFlags = PLAY_VIDEO;
        if (isAudio) {
            playFlags = PLAY_VIDEO | PLAY_AUDIO;
        }
        setPlayType(PadId, playFlags);
    }

    @Override
    public int play(int quality, int autoQuality) {
        return 0;
    }

    @Override
    public void stop() {
        stop(PadId);
    }

    @Override
    public void sendPadTouchEvent(int touchType, int pointerCount, int[] xs, int[] ys, float[] pressures) {
        sendPadTouchEvent(PadId, touchType, pointerCount, xs, ys, pressures);
    }

    @Override
    public void sendKeyEvent(int keyType, int scanCode) {
        sendKeyEvent(PadId, keyType, scanCode);
    }

    @Override
    public void sendCharEvent(int unicodeChar, String outputChars, int modifierKeyState) {
    }

    @Override
    public void setupPlay(int quality, int autoQuality) {
        setupPlay(PadId, quality, autoQuality);
    }

    @Override
    public void requestControlGrant(int operation) {
    }

    /**
     * Sends the grant decision for this player's pad.
     */
    public void setRequestControlGrant(boolean permit) {
        RequestControlGrant(PadId, permit);
    }

    private native void RequestControlGrant(String PadId, boolean permit);

    //----------------------------播放的JNI接口--------------------------------------------------------

    /**
     * 开始播放流程
     *
     * @param padName     云机名称
     * @param wanIP       wanIP
     * @param quality     画质
     * @param autoQuality 自动画质
     * @param playFlags   播放类型
     * @param streamType  流类型
     * @param isVodUrl    是否播放列表
     */
    private native int play(String padName, String wanIP, int quality, int autoQuality, int playFlags, int streamType, boolean isVodUrl);

    /**
     * 停止播放流程
     *
     * @param padName 云机名称
     */
    private native void stop(String padName);


    /**
     * 上报触控事件
     *
     * @param padName      云机名称
     * @param touchType    触摸类型
     * @param pointerCount 触摸点数量
     * @param xs           触摸点x
     * @param ys           触摸点y
     * @param pressures    压力
     */
    private native void sendPadTouchEvent(String padName, int touchType, int pointerCount,
                                          int[] xs, int[] ys, float[] pressures);

    /**
     * 上报按键事件
     *
     * @param padName  云机名称
     * @param keyType  按键类型
     * @param scanCode 按键枚举值
     */
    private native void sendKeyEvent(String padName, int keyType, int scanCode);

    /**
     * 云机usb键盘事件上报
     *
     * @param padName          云机名称
     * @param unicodeChar      键盘枚举值
     * @param outputChars      枚举对应字符串
     * @param modifierKeyState Modifier Key State
     */
    private native void sendCharEvent(String padName, int unicodeChar, String outputChars, int modifierKeyState);

    /**
     * 设备播放类型
     *
     * @param padName     云机名称
     * @param quality     画质
     * @param autoQuality 自动画质
     */
    private native void setupPlay(String padName, int quality, int autoQuality);

    /**
     * 切换是否播放音频
     * @param padName 云机名
     * @param type 1视频2音频
     */
    private native void setPlayType(String padName, int type);




    //    ----------------------------测试连接的JNI接口-----------------------------------------------
    public static native int connectControlTest(String predictIP, int controlPort);


    /**
     * 获取错误信息
     *
     * @param errorCode 错误码
     * @return 自定义的错误信息
     */
    public static ErrorInfo getErrMessage(int errorCode) {
        String errMessage = getErrMsg(errorCode);
        int networkType = NetworkUtil.getNetworkType(BriviTor.appInstance);
        return new ErrorInfo(errorCode, errMessage, true, networkType, 0, 0);
    }

    private static native String getErrMsg(int errCode); //获取错误信息

    public static native void onInit(String so_path, String padid); //初始化Native

    public static native void updateLoginData(int userID, String sessionID, String opaqueIP);//管理端口登录

    public static native void showLog(String showLog);//是否显示Native日志

    public static native int updatePadList(String padList);

    public static native int telnet(String predictIP, int controlPort);

    //    -----------------------------事件码---------------------------------------------------

    public class EventCode {
        public static final int NOTIFY_EVENT_BASE = 0x2400;//9216
        //基本事件通知(以NOTIFY_EVENT_为前缀)
        public static final int EVENT_SYS_SESSION_EXPIRED = NOTIFY_EVENT_BASE + 0x00;//9216

        //控制事件通知(以EVENT_CONTROL_为前缀)
        public static final int EVENT_CONTROL_CONNECT_FAILED = 0x3400;//13312  控制连接失败，请重试。
        public static final int EVENT_CONTROL_CTL_TIME_LIMITED = 0x3404;//13316 控制权时间已用完，是否继续。
        public static final int EVENT_CONTROL_DELAY = 0x4417;//17431  控制延时。
        public static final int EVENT_CONTROL_NETWORK_QUALITY = 0x4428;//17448 当前网络适合控制，请放心控制。当前网络不适合控制，有可能控制失败。

        //图像事件通知 (以EVENT_VIDEO_为前缀)。
        public static final int EVENT_VIDEO_UPDATE_INFO_W_H = 0x5410;//21520  更新视频显示尺寸。
        public static final int EVENT_VIDEO_UPDATE_DATA = 0x5411;//21521   更新视频数据。
        public static final int EVENT_VIDEO_QUALITYLEVEL_CHANGE = 0x5416;//21526 质量等级变化。
        public static final int EVENT_VIDEO_FRAME_INFO = 0x5419;//21529  帧信息
        public static final int EVENT_SCREEN_STATUS = 0x6415;//25621 云机 旋转事件：分辨率状态改变

        //音频事件通知 (以EVENT_AUDIO为前缀)。
        public static final int EVENT_AUDIO_UPDATE_DATA = 0xB410;//46096  更新音频数据。
        public static final int EVENT_AUDIO_UPDATE_INFO = 0xB411;//46097  更新音频 信息。


        //播放相关事件(以EVENT_PLAY_为前缀)。
        public static final int EVENT_PLAY_FAILED = 0x8400;//33792  开启播放失败。
        public static final int EVENT_PLAY_RECONNECT = 0x8401;//33793 播放服务已断开，请重新连接播放服务。
    }


    /**
     * A separate type from ParentPlayer.EventHandler. An object that only implements this one
     * cannot be passed to setEventHandler.
     */
    public interface EventHandler {
        void onEventII(int eventId, int arg1, int arg2);

        void onEventPI(int eventId, ByteBuffer bufData, int arg2);
    }

}
