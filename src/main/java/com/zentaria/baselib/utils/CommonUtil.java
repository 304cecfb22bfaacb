/*
 * Device and app information helpers: a content-URI path lookup chosen by platform level, a JSON
 * summary of OS, hardware, memory and app version, a version-name lookup, and a reflection probe
 * for a HarmonyOS build. getDeviceInfo uses isHarmonyOs for its osName field and reads everything
 * else from Build, ActivityManager and the package manager.
 */
package com.zentaria.baselib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zentaria.baselib.AppUtils;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 常用工具
 */
public class CommonUtil {

	/**
	 * 获取真实路径
	 *
	 * @param context
	 * @param uri
	 * @return
	 */
	public static String getRealPathFromUri(Context context, Uri uri) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 4.4以后
			return UriUtils.getPathFromUriKitKat(context, uri);

		} else {// 4.4以前
			return UriUtils.getPathFromUriLegacy(context, uri);
		}
	}


	public static String getDeviceInfo() {
		try {

			PackageInfo packageInfo = AppUtils.getContext().getPackageManager().getPackageInfo(AppUtils.getContext().getPackageName(), PackageManager.GET_ACTIVITIES);

			ActivityManager activityManager = (ActivityManager) AppUtils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			// Integer division by 10^9 (decimal, not 2^30) truncates: 3,900,000,000 bytes reports
			// as "3G".
			long totalMemory = memoryInfo.totalMem / 1000000000L;

			JSONObject dvcTypeObj = new JSONObject();

			//操作系统名称(Android、harmony)
			if (isHarmonyOs()){
				dvcTypeObj.put("osName", "harmony");
			} else {
				dvcTypeObj.put("osName", "Android");

			}

			//操作系统版本
			dvcTypeObj.put("osVersion", Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT);

			//手机厂商和型号
			dvcTypeObj.put("osKernal", Build.MANUFACTURER + "_" + Build.MODEL);

			//手机内存大小
			dvcTypeObj.put("memSize", totalMemory + "G");

			//CPU架构
			dvcTypeObj.put("cpuArc", Build.CPU_ABI);

			//软件版本
			dvcTypeObj.put("clientVersion", packageInfo.versionName);

			//设备厂商
			dvcTypeObj.put("vendor", Build.MANUFACTURER);

			//设备名称
			dvcTypeObj.put("deviceName", "Android");
			Log.i("deviceName","=====deviceName==="+dvcTypeObj.toString());

			return dvcTypeObj.toString();

		} catch (Exception ex) {

			ex.printStackTrace();
		}
		// Reached only after an exception, so callers must handle null.
		return null;
	}


	public static  String getAppVersionName(Context context) {
		String versionName = "";
		// A failed package lookup yields "1", and a null versionName becomes the text "null"
		// through the appended empty string.
		try {
			//当前应用的版本名称
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "";
		} catch (Exception e) {
			e.printStackTrace();
			versionName = "1";
		}
		return versionName;
	}
	public static String getVersionName(Context context) { return getAppVersionName(context); }

	public static boolean isHarmonyOs(){
		try{
			Class buildExClass = Class.forName("com.huawei.system.BuildEx");
			Method method = buildExClass.getMethod("getOsBrand");
			ClassLoader classLoader = buildExClass.getClassLoader();
			System.out.println("classLoader: " + classLoader);
			// Requires a class loader with no parent, as the system boot loader has. getOsBrand is
			// called as a static method, so the class passed to invoke is ignored as receiver.
			if (classLoader != null && classLoader.getParent() == null) {
				return "harmony".equals(method.invoke(buildExClass));
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// A missing class or method, or any reflection error, ends up here as false.
		return false;
	}



}
