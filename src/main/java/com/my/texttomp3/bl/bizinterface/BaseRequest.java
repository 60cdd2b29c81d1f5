/*
 * Shared base for the request classes. buildBaseParams builds the base JSON of user and device
 * fields sent with each command. The log methods send start, end and error events tagged with
 * device info and command name. logEnd measures from the time logStart stored, so logStart must
 * run first on the same instance.
 */
package com.my.texttomp3.bl.bizinterface;

import android.content.Context;
import android.os.SystemClock;

import com.my.texttomp3.AppConfig;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.remote.EventLogger;
import com.my.utils.DeviceInfo;

import org.json.JSONObject;

public class BaseRequest {
	protected static final String TAG = BaseRequest.class.getSimpleName();

	public Context context;

	/**
	 * Zero until logStart runs, so logEnd without it reports the time since boot.
	 */
	private long requestStartTime = 0;

	public BaseRequest() {
		
	}

	public JSONObject buildBaseParams() {
		// 基本信息 start
		AppConfig config = AppConfig.getInstance();
		JSONObject baseParams = new JSONObject();
		DeviceInfo.refresh();
		// A failing put is swallowed, so a partly filled object can be returned.
		try {
			baseParams.put("userid", UserInfo.getInstance(context).userId);
			baseParams.put("sid", UserInfo.getInstance(context).sid);
			baseParams.put("deviceid", config.deviceId);
			baseParams.put("osid", config.osId);
			baseParams.put("lg", config.language);
			baseParams.put("df", config.screenSize);
			baseParams.put("version", config.version);
			baseParams.put("ua", config.userAgent);
		} catch (Exception e) {};
		// 基本信息 end
		return baseParams;
	}

	protected void logStart(String cmd) {
		EventLogger.logSelectContent(context, "bizRequestStart", DeviceInfo.getDeviceInfo() + " command: " + cmd);
		requestStartTime = SystemClock.elapsedRealtime();
	}
	
	protected void logError(String errorCode, String cmd) {
		EventLogger.logSelectContent(context, "bizRequestError", DeviceInfo.getDeviceInfo() + " command: " + cmd + " Error: " + errorCode);
	}
	
	/**
	 * Example: logStart at 1000 ms and logEnd at 1350 ms log Spend time: 350.
	 */
	protected void logEnd(String cmd) {
		EventLogger.logSelectContent(context, "bizRequestEnd", DeviceInfo.getDeviceInfo() + " command: " + cmd + " Spend time: "
				+ (SystemClock.elapsedRealtime() - requestStartTime));
	}
}
