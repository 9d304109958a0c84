package com.gc;

import com.brivitor.tw.BriviTor;
import com.brivitor.tw.util.SoLoader;

import java.nio.ByteBuffer;

/**
 * Every subclass shares this static block. It runs once, when the class is first initialized: the
 * library is loaded first, then BriviTor.initNativePlayer is called.
 */
public abstract class ParentPlayer {

    /**
     * Stays null until setEventHandler is called. NewPlayer's callback methods throw while it is
     * null.
     */
    protected EventHandler eventHandler = null;
    protected String PadId = "";

    public ParentPlayer() {
    }


    static {
        //先加载so库
        SoLoader.loadLocalSo("libredfinger2.0");
        //初始化赋值
        BriviTor.initNativePlayer();
    }

    public abstract int play(int quality, int autoQuality);

    public abstract void stop();

    public abstract void sendPadTouchEvent(int touchType, int pointerCount, int[] xs, int[] ys, float[] pressures);

    public abstract void sendKeyEvent(int keyType, int scanCode);

    public abstract void sendCharEvent(int unicodeChar, String outputChars, int modifierKeyState);

    public abstract void setupPlay(int quality, int autoQuality);

    public abstract void requestControlGrant(int operation);


    //    ----------------------------JNI层的通用接口------------------------------------------------
    /**
     * Native层的初始化方法
     *
     * @param appKey 初始化使用的key
     */
    public static native void onInit(String appKey);

    /**
     * native层的退出方法
     */
    public static native void onDestory();

    /**
     * native层的登录数据更新方法
     *
     * @param userID   用户ID
     * @param userName 用户名
     * @param remIp    IP地址
     */
    public static native void updateLoginData(int userID, String userName, String remIp);

    /**
     * 从Java层传给Native层PadList
     */
    public static native int updatePadList(String padList);

    /**
     * Native层的等待方法
     */
    public static native void onWait();

    /**
     * 测试的Telnet方法
     *
     * @param serverIp   地址
     * @param serverPort 端口
     */
    public static native int telnet(String serverIp, int serverPort);

    /**
     * native层的日志开关
     */
    public static native void showLog(String showLog);

    //    ----------------------------测试连接使用的方法-----------------------------------------------

    public static native int connectVideoTest(String predictIP, String panID, int controlPort, String cbtVersion);

    public static native int connectControlTest(String predictIP, int controlPort);

    /**
     * 设置回调
     *
     * @param eventHandler 回调Java层的接口,获取发送数据
     */
    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    //native层调用的回传Java层回调方法
    public interface EventHandler {
        void onEvent(int what);

        void onEventII(int what, int arg1, int arg2);

        void onEventPI(int what, ByteBuffer bufdata, int arg2);

        void onEvent_Ping(int what, String ip, String msg);

        void onEvent_Telnet(int what, String ip, int port, int errcode);
    }
}
