/*
 * Reads the channel name, id and version from a JSON entry packed inside the app's own APK and
 * keeps them in a lazily created singleton. loadChannelInfo opens the APK as a zip and reads the
 * first non-directory entry whose name contains "channel". When any of the values is missing,
 * fixed defaults are used instead. The getters reload when their value is empty.
 */
package com.brivitor.tw.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从apk中读取渠道的三个属性值 <br>
 * 渠道名 <br>
 * 渠道id <br>
 * 渠道版本 <br>
 * 在apk包中放了一个channel的文件，文件的格式是json，里面包含了这三个属性值
 *
 */
public class ChannelUtil {
    /**
     * Created by the first getInstance call, whose Context is then used for every later reload.
     */
    private static ChannelUtil instance;
    private String channelName = null;
    private String channelId = null;
    private String channelVersion = null;
    private Context context;

    private ChannelUtil(Context c) {
        context = c;
        loadChannelInfo();// 加载channel文件
    }

    /**
     * The defaults only replace null, so a packed empty string for the id survives the load and
     * triggers a reload on every call.
     */
    public String getChannelId() {
        if(TextUtils.isEmpty(channelId)){
            //为空的话重新读取
            loadChannelInfo();
        }
        return channelId;
    }

    public String getChannelVersion() {
        if(TextUtils.isEmpty(channelVersion)){
            //为空的话重新读取
            loadChannelInfo();
        }
        return channelVersion;
    }

    public static ChannelUtil getInstance(Context c) {
        if (instance == null) {
            instance = new ChannelUtil(c);
        }

        return instance;
    }

    public ChannelUtil loadChannelInfo() {

        String zipfile = context.getApplicationInfo().sourceDir;
        ZipFile zf = null;
        BufferedInputStream is = null;
        try {
            zf = new ZipFile(zipfile);
            Enumeration<?> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                // This is a substring match on the full entry path, so the first match in zip
                // order wins; the loop stops after it even if that entry cannot be read.
                if (entry.getName().contains("channel")) { // 读取文件flag中的内容
                    if(entry.isDirectory()){
                        continue;
                    }
                    try {
                        is = new BufferedInputStream(zf.getInputStream(entry));
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("ChannelUtil", "Read channel failure");
                    }
                    if (is != null) {
                        String content;
                        content = readStream(is);
                        JSONObject json = new JSONObject(content);
                        channelName = json.getString("channelName");
                        // The key here is channelID; a missing key throws JSONException, which
                        // leaves any fields already set in place.
                        channelId = json.getString("channelID");
                        channelVersion = json.getString("channelVersion");

                    }
                    break;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 如果没读到，给默认值
        if (channelName == null || channelId == null || channelVersion == null) {
            channelName = "";
            channelId = "com.brivitor.global";
            channelVersion = "10023010";
        }
        Log.d("channel", "渠道名=" + channelName + "渠道ID="
                + channelId + "渠道版本=" + channelVersion);
        return this;

    }

    public String readStream(InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer();
        byte[] b = new byte[1024];
        int len = -1;
        // Each chunk of up to 1024 bytes becomes a String in the platform default charset before
        // it is appended.
        while ((len = is.read(b)) != -1) {
            sb.append(new String(b, 0, len));
        }
        return sb.toString();
    }

}
