/*
 * Application subclass that starts the app process and keeps process-wide state in static fields.
 * onCreate first stores the instance and reads the version name. It then configures the shared
 * image loader, caches the default display and loads native libraries. A background thread handles
 * channel setup, crash handler registration and the MAC lookup. Other code reads screen size,
 * login state and the analytics tracker through this object, and the player class calls
 * initNativePlayer to pick a log directory and start the native player. attachBaseContext installs
 * MultiDex before any of this runs.
 */
package com.brivitor.tw;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.gc.new_brivitor.NewPlayer;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.CrashHandler;
import com.brivitor.tw.bean.PadControlBean;
import com.brivitor.tw.util.FileUtil;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.util.SoLoader;
import com.twitter.sdk.android.core.Twitter;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BriviTor extends Application {
    public static int retryCount;
    public static int firstLogin;
    public static int idleCount;
    /**
     * Set in onCreate to the application context, so it is null until the application has been
     * created.
     */
    public static Context appContext;
    public static float screenHeightFloat;
    @SuppressWarnings("unused")
    private static final String tag = BriviTor.class.getSimpleName();
    private static BriviTor instance;
    private Display display;

    public static boolean needScreenshots = true;
    public static boolean needRefreshPadList = false;
    public static boolean needRefreshMessageList = true;
    public static  boolean mainScreenDestroyed = false;
    public static  boolean analyticsEnabled = true;
    /**
     * onCreate stores the running application in instance, so calls made after startup return that
     * object.
     */
    public static BriviTor getInstance() {
        if(instance == null){
            instance = new BriviTor();
        }
        return instance;
    }

    /** 跳过闪屏 **/
    public static boolean skipSplash = false;
    private String versionName;
    @Override
    public void onCreate() {

        // baseApplication and appContext are set before anything else, so later steps and other
        // classes can reach the application during startup.
        baseApplication = this;
        appContext = getApplicationContext();
        loadVersionName();
        // appInstance must be assigned before initAppContext, because initImageLoader passes it to
        // the image downloader.
        appInstance = this;
        // This also caches display, which the getScreenHeight call further down needs.
        initAppContext();
        instance = this;

        super.onCreate();
        // The native libraries are loaded synchronously, so they are in place by the time onCreate
        // returns.
        SoLoader.loadSo("libredfinger", true);
        SoLoader.loadSo("libredfinger2.0", true);
        SoLoader.loadSo("libnetwork_test", true);
        // Channel setup, crash handler registration and the MAC lookup run off the main thread, so
        // macAddress can still be null after onCreate returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerApi.initChannel(getApplicationContext());
                CrashHandler crashHandler = CrashHandler.getInstance();
                // 注册crashHandler
                crashHandler.init(getApplicationContext());
                macAddress = FileUtil.getMacAddress(BriviTor.this);
                // A null or empty lookup result is replaced by a fixed address literal, so
                // macAddress is never empty once this thread has finished.
                if(TextUtils.isEmpty(macAddress)){
                    macAddress = "02:00:00:00:00:00";
                }
                Log.d("mac", macAddress);
            }
        }).start();
        // The integer pixel height is widened to float for static access elsewhere.
        screenHeightFloat = getScreenHeight();
        Log.d("bitmap_screen", "幕高度:  " + getScreenHeight() + "\n" + "屏幕宽度:  " + getScreenWidth());
        Log.d("bitmap_screen", "幕高度:  " + getScreenHeight() + "\n" + "屏幕宽度:  " + getScreenWidth());
        logKeyHashes();
        Twitter.initialize(this);
    }

    /**
     * Hashes each signing certificate's bytes with SHA-1 (the JDK name "SHA") and logs the Base64
     * text. Base64.DEFAULT appends a line break. A missing package or algorithm is swallowed, so
     * in that case nothing is logged.
     */
    public void logKeyHashes() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // A fresh digest per signature keeps each certificate's hash separate.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("KeyHash:", "KeyHash:" + keyHash);
                Log.d("KeyHash:", "KeyHash:" + keyHash);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
    }


    public static String loginReply;
    public static String padListReply;
    public static String macAddress;
    public static String avatarUrl;
    public static String userName;
    private Application baseApplication;

    public Application getBaseApplication() {
        return baseApplication;
    }

    public void loadVersionName() {
        try {
            // Flags 0 requests only basic package info; if the lookup fails, versionName stays
            // null.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private Tracker analyticsTracker;

    public static  boolean strictMode = false;
    /**
     * Lazily builds one tracker from the global_tracker XML config; synchronized so concurrent
     * first calls share the same tracker.
     */
    public synchronized Tracker getTracker() {
        if(analyticsTracker  == null) {
            analyticsTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return analyticsTracker;
    }



    private void initAppContext() {
        Log.d("gaga", "init----AppContext--");
        initImageLoader(getApplicationContext());
        // The display is fetched once and kept for the life of the application; the size getters
        // below read it.
        if (display == null) {
            final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
        }
    }

    /**
     * Builds the Universal Image Loader configuration and initialises its singleton with five
     * loader threads and one cached size per image. Because it reads appInstance, it must run
     * after onCreate has assigned it.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPoolSize(5);
        config.denyCacheImageMultipleSizesInMemory();
        // A quarter of the heap: a 256 MB heap gives a 64 MB cache (divided before the cast, so a
        // heap above 8 GB is capped, not wrapped).
        config.memoryCacheSize((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 4));
        config.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        config.diskCacheSize(100 * 1024 * 1024); // 100 Mb
        // LIFO runs the most recently queued load first, so images just requested are served
        // before older queued ones.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        // Connect and read timeouts are both 5000 ms.
        config.imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(appInstance, 5000, 5000));
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Both size getters need display, so they only work after initAppContext has run in onCreate.
     */
    public int getScreenWidth() {
        return display.getWidth();
    }

    public int getScreenHeight() {
        return display.getHeight();
    }

    /**
     * Integer division drops the remainder: a width of 1080 gives 270, and 1082 also gives 270.
     */
    public int getQuarterWidth() {
        return display.getWidth() / 4;
    }

    public PadControlBean padControl;
    public static boolean hasPads = true;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded by the time
        // onCreate needs them.
        android.support.multidex.MultiDex.install(this);
    }
    /** Called by the main screen before it hands the login data to the player; it keeps every setting. */
    public static void initialize() {
    }

    /**
     * Reads the stored userId with 0 as the default, so a missing value and a stored 0 both count
     * as logged out; any other value counts as logged in.
     */
    public static boolean isLoggedOut(Context context){
        int userId = (int)SharedPrefUtil.getPref(context, "userId", 0);
        return userId == 0;
    }

    /**
     * 隐藏文件路径
     */
    public final static String hiddenFilePath = Environment.getExternalStorageDirectory().getPath() + File.separator
            + ".SystemFile/.systemRoot/.systemFile.arr";
    /**
     * 调试日志开关
     */
    public static boolean verboseLog = false;

    /**
     * Assigned in onCreate and read by initImageLoader.
     */
    public static BriviTor appInstance = null;

    public static String defaultUserId = "0";

    /**
     * Uses external storage when it is mounted and its root exists, otherwise the app's internal
     * files dir, so a root of /storage/emulated/0 gives /storage/emulated/0/BriviTorG/log/. The
     * same path is passed as both NewPlayer.onInit arguments, and the directory is created
     * afterwards if missing. Player's static initializer calls this.
     */
    public static void initNativePlayer(){

        String logDir;
        Log.d("NativeInitPlayer", " Player.onInit1;");

        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        Log.d("NativeInitPlayer", " Player.onInit2;");

        boolean sdCardRootExists = Environment.getExternalStorageDirectory().exists();

        if (sdCardExist && sdCardRootExists) {
            logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BriviTorG/log/";
        } else {
            // Goes through getInstance, so this branch relies on onCreate having stored the
            // application.
            logDir = BriviTor.getInstance().getFilesDir().getAbsolutePath() + "/BriviTorG/log/";
        }

        try {
            Log.d("NativeInitPlayer", " Player.onInit(file_dir):" + logDir);
            // Any exception from the native init is logged and dropped, so the directory step
            // below still runs.
            NewPlayer.onInit(logDir, logDir);
            Log.d("NativeInitPlayer", " Player.onInit2444;");
        } catch (Exception e) {
            Log.d("NativeInitPlayer", "BUG!!!!!!!!:" + e.toString());
        }
        Log.d("NativeInitPlayer", "          Player.onInit(file_dir);");

        File file = new File(logDir);

        if (!file.exists()) {
            file.mkdirs();
        }
    }


    /**
     * Starts the package's launch activity with FLAG_ACTIVITY_CLEAR_TASK so its existing task is
     * cleared first.
     */
    public void restartApp() {
        Intent intent = getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getApplicationContext().startActivity(intent);
    }
}
