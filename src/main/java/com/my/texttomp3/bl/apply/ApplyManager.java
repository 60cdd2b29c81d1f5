/*
 * Starts at most one account-apply attempt per configured span. It runs only when the remote
 * switch is on and more than the span in minutes has passed since the stored last-apply time. A
 * new thread then records the current time and calls AccountApply.a with the device id and APN
 * name, logging only fail, success or exception.
 */
package com.my.texttomp3.bl.apply;

import android.content.Context;

import com.ap.jni.AccountApply;
import com.my.texttomp3.AppConfig;
import com.my.texttomp3.bl.bizinterface.ApnUtil;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.utils.log.DebugLog;

public class ApplyManager {
	/**
	 * 获取无3卡申请配置，如果需要申请，则在线程中申请。
	 */
	public static void checkAndApply(Context context) {
		if (!RemoteConfig.getInstance(context).isNo3ApplyOpen()) {
			return;
		}

		final long now = System.currentTimeMillis();
		long time = AppPreferences.getInstance(context).getLastApplyTime();

		if (now - time > RemoteConfig.getInstance(context).getNo3ApplyTimeSpan() * 60 * 1000) {
			new Thread(new Runnable() {
				public void run() {
					try {
						String deviceId = AppConfig.getInstance().deviceId;
						String apnName = ApnUtil.getApnName(context);
						DebugLog.debug("ApplyManage", "enter");
						// Stored before the call, so a failing or throwing attempt still blocks
						// retries until the span passes again.
						AppPreferences.getInstance(context).setLastApplyTime(now);
						int result = AccountApply.a(context, deviceId, "", apnName);
						if (result != 0) {
							DebugLog.debug("ApplyManage", "fail");
						} else {
							DebugLog.debug("ApplyManage", "success");
						}
					} catch (Exception ex) {
						DebugLog.debug("ApplyManage", "exception");
					}
				}
			}).start();
		}
	}
}
