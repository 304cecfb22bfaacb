/*
 * Installs itself as the process-wide uncaught-exception handler and saves each crash as a text
 * report. It then either passes the crash to the previously installed handler, or schedules a
 * relaunch of a stored activity and kills the process. init must run first, because it supplies
 * the Context used for storage, preferences and system services and records the earlier handler.
 * The report's path is kept in SPUtils under KEY_CACHE_FILE_LASTEST.
 */
package com.zentaria.baselib.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.interfaces.OnCrashUploadListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录错误报告.
 *
 */
public class CrashHandler extends Exception implements Thread.UncaughtExceptionHandler {

	/**
	 * Captured by init before this object replaces it, so a crash can still be passed on.
	 */
	public Thread.UncaughtExceptionHandler mDefaultHandler;// 系统默认的UncaughtException处理类

	public Context mContext;

	public OnCrashUploadListener listener;
	/**
	 * 使用Formatter格式化异常信息
	 */
	public DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.CHINA);

	/**
	 * 保证只有一个CrashHandler实例
	 */
	public static class CrashHandlerHolder {
		/**
		 * JVM class initialisation creates this once, when getInstance first touches
		 * CrashHandlerHolder.
		 */
		public static CrashHandler instance = new CrashHandler();

		public static CrashHandler getInstance() {
			return instance;
		}
	}

	/**
	 * 获取 CrashHandler 实例
	 */
	public static CrashHandler getInstance() {
		return CrashHandlerHolder.getInstance();
	}

	public void saveCrashLog(Throwable exception) {
		// 保存错误报告文件
		String uName = SPUtils.getInstance().getString("KEY_USER_NAME", "").toLowerCase();

		try {
			String time = formatter.format(new Date());
			// Example: user "Bob" gives crash-bob followed by the yyyy-MM-dd-HH:mm:ss time and
			// .txt, under external storage /Android/data/<package>.
			String fileName = "/crash-" + uName + time + ".txt";
			// When external storage is not mounted, nothing is written and the method returns
			// silently.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String path = Environment.getExternalStorageDirectory() + "/Android/data/" + mContext.getPackageName();
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				String dirpath = path + fileName;
				File file = new File(dirpath);
				PrintWriter pw = null;
				try {
					pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
					// 导出发生异常的时间
					pw.println(time);
					// 导出手机信息
					writeDeviceInfo(pw);
					pw.println();
					exception.printStackTrace(pw);
					pw.close();
					// Stored only after close, so it is skipped if any earlier write step throws.
					SPUtils.getInstance().putString("KEY_CACHE_FILE_LASTEST", dirpath);
				} catch (Exception e) {
					CLogUtil.log("CrashHandler", "dump crash info failed");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			CLogUtil.log("CrashHandler", "an error occured while writing file..." + e.getLocalizedMessage());
		}

	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理.
	 * 发生Uncaught异常的时候由该方法来接管程序，并记录错误报告。
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for a null throwable, so every real crash takes the
		// restart branch.
		if (!handleException(ex) && mDefaultHandler != null) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 如果用户没有处理则让系统默认的异常处理器来处理
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 获取保存的要启动的Activity
			String packageName = PreferencesUtils.getString(mContext, "packageName");
			String entryName = PreferencesUtils.getString(mContext, "packageEntryName");
			if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(entryName)) {
				// 如果没有定义要启动的Activity，就用系统默认的异常处理器来处理
				mDefaultHandler.uncaughtException(thread, ex);
				return;// 结束该方法
			}
			Intent intent = new Intent();
			// 参数1：包名，参数2：要启动的Activity
			intent.setComponent(new ComponentName(packageName, entryName));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent restartIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			if (mgr != null){
				// RTC at the current time fires at once; the process is then killed so that the
				// alarm starts a fresh one.
				mgr.set(AlarmManager.RTC, System.currentTimeMillis(), restartIntent);
			}

			// 关闭当前App
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}

	}

	public void init(Context context,OnCrashUploadListener listener) {
		mContext = context;
		this.listener = listener;
		// 获取系统默认的UncaughtException处理器
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// 设置该CrashHandler为系统默认的
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 自定义异常处理:收集错误信息并保存到文件
	 *
	 * @return true:如果处理了该异常信息, 否则返回false.
	 */
	public final boolean handleException(final Throwable throwable) {
		if (throwable == null) {
			return false;
		}
		// The report is written on the executor thread, not the crashing one; the one-second sleep
		// below gives it time before the caller kills or hands off the process.
		ZentariaThreadExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				saveCrashLog(throwable);
			}
		});
		// Starts a thread that prepares a Looper and loops without end, so the process has a
		// running message loop while the crashing thread waits.
		new Thread() {
			public void run() {
				Looper.prepare();
				Looper.loop();
			}
		}.start();
		SystemClock.sleep(1000);
		return true;
	}

	/**
	 * 收集设备参数信息
	 */
	public final void writeDeviceInfo(PrintWriter pw) throws PackageManager.NameNotFoundException {
		PackageInfo packageInfo;
		// Throws NameNotFoundException if the lookup fails; saveCrashLog's inner catch then logs
		// it and stores no path.
		packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
		pw.print("App PackageName: ");
		pw.println(packageInfo.packageName);
		pw.print("App Version: ");
		pw.print(packageInfo.versionName);
		pw.print('_');
		pw.println(packageInfo.versionCode);
		pw.print("OS Version: ");
		pw.print(Build.VERSION.RELEASE);
		pw.print("_");
		pw.println(Build.VERSION.SDK_INT);
		pw.print("Vendor: ");
		pw.println(Build.MANUFACTURER);
		pw.print("Model: ");
		pw.println(Build.MODEL);
		pw.print("CPU ABI: ");
		pw.println(Build.CPU_ABI);
	}
}
