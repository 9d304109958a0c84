package com.gc;

import android.text.TextUtils;
import android.util.Log;

import com.brivitor.tw.DebugLog;
import com.brivitor.tw.util.SoLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs network diagnostics through the native library: pings or traceroutes four fixed hosts, then
 * a fifth host picked from the device's machine-room name.
 */
public final class NetWork {
    private static String tw;//网站域名
    private static String baidu;//网站域名
    private static String taobao;//网站域名
    private static String tencent;//网站域名
    private static String GZ;//广州番禺机房
    private static String SH;//上海机房
    private static String BJ;// 北京机房
    public static boolean isLoadSOSucceed = false;

    static {
        // Callers check the flag before calling the natives, which throw while the library isn't
        // loaded.
        isLoadSOSucceed = SoLoader.loadLocalSo("libnetwork_test");
        tw = "probe.example";
        baidu = "tw.yahoo.com";
        taobao = "www.google.com.tw";
        tencent = "www.nsysu.edu.tw";
        GZ = "probe.example";
        SH = "probe.example";
        BJ = "probe.example";

    }

    //获取ping的内容
    public static String getPingContent(String domain, String location) {
        String pingContent = "";
        try {
            String locationDomain = getLocationDomain(domain, location);
            // An unknown room name comes back from getLocationDomain unchanged. The fifth part is
            // then a "机房不存在" note instead of a ping result.
            if (locationDomain.equals(location)) {
                pingContent = ping(tw) + "\r\n" + ping(baidu) + "\r\n" + ping(taobao) + "\r\n" + ping(tencent) +
                        "\r\n" + "机房不存在:" + location;
            } else {
                pingContent = ping(tw) + "\r\n" + ping(baidu) + "\r\n" + ping(taobao) + "\r\n" + ping(tencent) +
                        "\r\n" + ping(locationDomain);
            }
        } catch (Exception e) {
            Log.i("ping", "ping错误: " + e.toString());
        }

        return pingContent;
    }

    //获取TraceRoute的内容
    public static String getTraceContent(String domain, String location) {
        // Outputs are joined with no separator and there is no try, so a native exception reaches
        // the caller. An unknown room name is traced as given.
        return traceroute(tw) + traceroute(baidu) + traceroute(taobao) + traceroute(tencent) + traceroute(getLocationDomain(domain, location));
    }

    //机房名称转换为对应域名，未提供机房时使用传入的域名
    private static String getLocationDomain(String domain, String location) {
        if (!TextUtils.isEmpty(location)) {
            DebugLog.log("netWork", "设备所在机房：" + location);
            switch (location) {
                case "广州番禺机房":
                    location = GZ;
                    break;
                case "上海机房":
                    location = SH;
                    break;
                case "北京机房":
                    location = BJ;
                    break;
            }
        } else {
            location = domain;
        }
        return location;
    }

    public static String parsePing(String pingContent) {
        DebugLog.log("netWork", "pingContent:" + pingContent);
        // Each ping output ends its segment just before "% packet loss,", so segment N ends with
        // the loss figure of the N-th output. Segments 1 to 3 (baidu, taobao, tencent) and 4 (the
        // room host) are read; segment 0 (tw) and anything after them are ignored.
        String[] result = pingContent.split("% packet loss,");//按丢包率分段
        int percent1 = 0;
        int percent2 = 0;
        int percent3 = 0;
        int percent4 = 0;
        try {
            DebugLog.log("netWork", "baidu剪切后内容:" + result[1].substring(result[1].length() - 3).trim());
            // The three chars before the marker hold the figure: "...received, 100" gives "100".
            // For " 0" the three chars are ", 0", which fails to parse, so the fallback takes the
            // last two chars, " 0", which trims to 0.
            percent1 = Integer.parseInt(result[1].substring(result[1].length() - 3).trim());
        } catch (Exception e1) {
            try {
                percent1 = Integer.parseInt(result[1].substring(result[1].length() - 2).trim());
            } catch (Exception e) {
                // The baidu output has no readable loss figure.
                return "-1";//baidu 网站域名访问不到
            }
        }
        try {
            DebugLog.log("netWork", "baidu丢包率:" + percent1);
            try {
                DebugLog.log("netWork", "taobao剪切后内容:" + result[2].substring(result[2].length() - 3).trim());
                percent2 = Integer.parseInt(result[2].substring(result[2].length() - 3).trim());
            } catch (Exception e1) {
                percent2 = Integer.parseInt(result[2].substring(result[2].length() - 2).trim());
            }
            DebugLog.log("netWork", "taobao丢包率:" + percent2);
            try {
                DebugLog.log("netWork", "tencent剪切后内容:" + result[3].substring(result[3].length() - 3).trim());
                percent3 = Integer.parseInt(result[3].substring(result[3].length() - 3).trim());
            } catch (Exception e1) {
                percent3 = Integer.parseInt(result[3].substring(result[3].length() - 2).trim());
            }
            DebugLog.log("netWork", "tencent丢包率:" + percent3);
            try {
                DebugLog.log("netWork", "内网剪切后内容:" + result[4].substring(result[4].length() - 3).trim());
                percent4 = Integer.parseInt(result[4].substring(result[4].length() - 3).trim());
            } catch (Exception e1) {
                percent4 = Integer.parseInt(result[4].substring(result[4].length() - 2).trim());
            }
        } catch (Exception e1) {
            // Also reached when an output has no readable figure, as the room's when it is unknown
            // and not pinged, or when result[2..4] is missing.
            return "-1";
        }
        DebugLog.log("netWork", "内网丢包率:" + percent4);
        // The fourth figure alone must be under 15.
        boolean roomPasses = percent4 < 15;
        // Passes if any of the first three figures is 0, or if their sum plus percent4 is under 15.
        // For 10,10,10,5: none is 0 and 35 is not under 15, so "0". For 0,50,50,10: percent1 is 0
        // and 10<15, so "1".
        boolean sitesPass = percent1 == 0 || percent2 == 0 || percent3 == 0 || ((percent1
                + percent2 + percent3 + percent4) < 15);
        return (roomPasses && sitesPass) ? "1" : "0";
    }

    /**
     * Expects a summary like "7 successful, 3 failed.". Returns "0" for an unknown host, "-1" for
     * an unparseable summary, otherwise "1" or "0" from the failure count.
     */
    public static String parseTcPing(String pingContent) {
        if (pingContent.contains("Could not find host")) {
            return "0";
        } else {
            DebugLog.log("netWork", "tcping_全内容:" + pingContent);
            String[] result = pingContent.split(" failed.");//将最后一行分割出来
            int
                    successCount,
                    failedCount;
            String[] counts = result[0].split(" successful, ");
            try {
                try {
                    // Reads a one- or two-digit count. In "... 7" the last two chars " 7" fail to
                    // parse, so one char is used. The success count is only logged.
                    successCount = Integer.parseInt(counts[0].substring(counts[0].length() - 2));
                } catch (NumberFormatException e) {
                    successCount = Integer.parseInt(counts[0].substring(counts[0].length() - 1));
                }
                // Throws if " successful, " is missing, because counts[1] then does not exist.
                failedCount = Integer.parseInt(counts[1]);
            } catch (Exception e) {
                return "-1";
            }
            DebugLog.log("netWork", "TcPing.成功数:" + successCount);
            DebugLog.log("netWork", "TcPing.失败数:" + failedCount);
            if (failedCount == 0) {
                DebugLog.log("netWork", "tcPing全部成功");
                return "1";
            } else {
                boolean pingPass = calculate(failedCount);
                return pingPass ? "1" : "0";
            }
        }
    }

    //失败数按20次计算丢包率，低于15%视为通过
    private static boolean calculate(int failedCount) {
        float degreeOfLossRate = (failedCount / 20f);
        DebugLog.log("netWork", "丢包率:" + degreeOfLossRate * 100f + "%");
        return degreeOfLossRate < 0.15;
    }

    /**
     * Runs the system ping with 3 packets and a 100-second deadline. The output is only logged.
     * Returns "success" on exit status 0, "faild" on any other status, and "" on IOException or
     * interrupt.
     */
    public static String systemPing(String ip) {
        Log.i("netWork", "开始自己的ping" + ip);
        String resultData = "";
        try {
            Log.i("netWork", "进入自己的ping" + ip);
            Process p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);
            Log.i("netWork", "ping完了" + ip);
            // Blocks until the ping process exits, then reads its output.
            int status = p.waitFor();
            InputStream input = p.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = in.readLine()) != null) {
                buffer.append(line);
            }
            Log.i("netWork", "Return =====ping=======" + buffer.toString());
            if (status == 0) {
                resultData = "success";
            } else {
                resultData = "faild";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return resultData;
    }


    //    ---------------------Native层返回数据,交给Java Ping映射的方法------------------------------
    /**
     * 网络检测的Ping请求
     *
     * @param httpUrl 传递过来的URL
     * @return 返回String类型的ping后的内容
     */
    public static native String ping(String httpUrl);

    /**
     * 网络检测的TcPing请求
     *
     * @param ipOrUrl 传递过来的URL
     * @param port    端口
     * @return 返回String类型的ping后的内容
     */
    public static native String tcPing(String ipOrUrl, int port);

    /**
     * 网络检测的traceroute请求
     *
     * @param httpUrl 传递过来的URL
     * @return 返回String类型的traceroute后的内容
     */
    public static native String traceroute(String httpUrl);
}
