/*
 * Process-wide handler for uncaught exceptions that also writes app error logs. init stores the
 * context and installs this object as the default handler, keeping the previous one. On a crash it
 * collects the app version and Build fields into deviceInfo, shows a toast from a new Looper
 * thread, and writes a timestamped crash file when storage permission is held. It then waits three
 * seconds and kills the process. saveUploadLog appends a message, prefixed with whatever
 * deviceInfo holds at that moment, to a single shared upload file in the same log directory.
 */
package com.brivitor.tw.http;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.brivitor.tw.BriviTor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录错误报告.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;

	private CrashHandler() {
	}

	/**
	 * Creates the single instance on the first call. saveUploadLog works even if init was never
	 * called, because it uses neither appContext nor defaultHandler.
	 */
	public static CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	private Context appContext;
	/**
	 * The handler installed before init; a crash is passed to it only when handleException returns
	 * false, which happens only for a null throwable.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Filled only by collectDeviceInfo, so until that runs, saveUploadLog writes no device lines
	 * before the message.
	 */
	private Map<String, String> deviceInfo = new HashMap<String, String>();

	/**
	 * Uses dashes instead of colons so the result can go into a file name; used only for crash
	 * file names.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void init(Context context) {
		this.appContext = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// A non-null throwable is handled here, then the process is killed after a
			// three-second pause during which the toast thread can show its message. Exceptions
			// thrown while handling are swallowed.
			if (!handleException(ex) && defaultHandler != null) {
				defaultHandler.uncaughtException(thread, ex);
			} else {
				// Sleep一会后结束程序
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					Log.e("CrashHandler", "error : ", e);
				}
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * @param ex
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		} else {
			// init must have run: with a null appContext this call throws, and uncaughtException's
			// empty catch ends handling at that point.
			collectDeviceInfo(appContext);

			// Toast needs a thread with a Looper, so a new thread prepares its own Looper and runs
			// it.
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					Toast.makeText(
							appContext,
							"Sorry, the program is error, It's closing.",
							Toast.LENGTH_SHORT).show();
					Looper.loop();
				}
			}.start();

			if (appContext != null && hasStoragePermission()) {
				saveCrashLog(ex);
			}
			return true;
		}
	}

	/**
	 * 检查读写权限
	 */
	private Boolean hasStoragePermission() {
		// Unlike ApiRequest's check, this one does not test for a null context; handleException
		// tests appContext before calling it.
		int permission = appContext.getPackageManager().checkPermission(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, appContext.getPackageName());
		return Boolean.valueOf(permission == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Public, so deviceInfo can be filled before any crash; repeated calls overwrite the same
	 * keys.
	 */
	public void collectDeviceInfo(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CrashHandler",
					"an error occured when collect package info", e);
		}
		// Reads every declared field of Build by reflection and stores its toString(); a field
		// that is null or unreadable throws, is logged and is skipped.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
				Log.d("CrashHandler", field.getName() + " : "
						+ field.get(null));
			} catch (Exception e) {
				Log.e("CrashHandler",
						"an error occured when collect crash info", e);
			}
		}
	}

	/**
	 * Uses external storage when it is mounted and its root exists, otherwise the app's internal
	 * files directory. Both paths end in "/BriviTorG/log/", so callers append a bare file name.
	 */
	private String getLogDirectory() {
		boolean sdCardMounted = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		boolean sdCardRootExists = Environment.getExternalStorageDirectory()
				.exists();
		if (sdCardMounted && sdCardRootExists) {
			return Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/BriviTorG/log/";
		} else {
			return BriviTor.getInstance().getFilesDir().getAbsolutePath()
					+ "/BriviTorG/log/";
		}
	}

	/**
	 * 保存错误信息到文件中
	 * 
	 * @param ex
	 * @return 返回文件名称
	 */
	private String saveCrashLog(Throwable ex) {
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\n");
		}

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		// Each cause in the chain is printed in turn until getCause returns null.
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		sb.append(writer.toString());
		try {
			long timestamp = System.currentTimeMillis();
			String time = dateFormat.format(new Date());
			// Combines a formatted time with raw milliseconds, so two crashes within the same
			// second still get different names.
			String fileName = "crash-" + time + "-" + timestamp + ".log";
			String logDirectory = getLogDirectory();
			File fileDir = new File(logDirectory);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			File file = new File(logDirectory + fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(sb.toString().getBytes());
				// The hook runs only after a successful write, and the finally block closes the
				// stream even if the write or the hook throws.
				onLogWritten(logDirectory + fileName);
			} finally {
				fos.close();
			}
			return fileName;

		} catch (Exception e) {
			Log.e("CrashHandler", "an error occured while writing file...", e);
		}
		return null;
	}

	/**
	 * app逻辑上报错,记录日志文件
	 * 
	 * @param errorStr
	 * @return 返回文件名称
	 */
	public String saveUploadLog(String errorStr) {
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\n");
		}

		// No newline is added after errorStr, so the next call's device lines follow it directly
		// in the file.
		sb.append(errorStr);
		try {
			String fileName = "BrivitorUpload" + ".log";
			String logDirectory = getLogDirectory();
			File fileDir = new File(logDirectory);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			File file = new File(logDirectory + "BrivitorUpload" + ".log");
			if (!file.exists()) {
				file.createNewFile();
			}
			// 追加写入
			FileOutputStream fos = new FileOutputStream(file, true);
			try {
				fos.write(sb.toString().getBytes());
				onLogWritten(logDirectory + "BrivitorUpload" + ".log");
			} finally {
				fos.close();
			}
			// Returns only the file name, not its directory.
			return fileName;

		} catch (Exception e) {
			Log.e("CrashHandler", "an error occured while writing file...", e);
		}
		return null;
	}

	/**
	 * 写入日志文件之后调用，目前为空
	 * 
	 * @param path
	 */
	private void onLogWritten(String path) {

	}

}
