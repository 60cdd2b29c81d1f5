/*
 * Keeps one LocalUserInfo in memory and mirrors it to an encrypted JSON file in the conf
 * directory, named from a hash of device identifiers. getInstance lazily creates a shared manager,
 * whose constructor loads the file. Each setter changes one field and then rewrites the whole file
 * through save. A file that cannot be read, decrypted or parsed also resets UserInfo, so local and
 * account state are discarded together.
 */
package com.my.texttomp3.bl.database;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.cache.MD5FileNameGenerator;
import com.my.texttomp3.MyApplication;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.utils.Crypto;
import com.my.utils.text.StringUtils;
import com.my.utils.log.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 本地加密存储的文件
 */
public class LocalUserInfoManager {
	private static LocalUserInfoManager instance;
	private LocalUserInfo info;

	public LocalUserInfoManager(Context ctx) {
		info = new LocalUserInfo();
		load();
	}

	public static LocalUserInfoManager getInstance(Context ctx) {
		synchronized (LocalUserInfoManager.class) {
			if (instance == null) {
				instance = new LocalUserInfoManager(ctx);
			}
			return instance;
		}
	}

	/**
	 * Builds the file name from the telephony device id and the Android ID. When both are empty it
	 * returns "default"; otherwise it returns the MD5 name of their concatenation, so unchanged
	 * ids map to the same file.
	 */
	private static String getDeviceKey() {
		String deviceToken = "";
		String deviceKey = "";
		try {
			TelephonyManager tm = (TelephonyManager) MyApplication.getInstance()
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceKey = Settings.Secure.getString(MyApplication.getInstance().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			deviceToken = tm.getDeviceId();
			if (deviceToken == null) {
				deviceToken = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (StringUtils.isEmpty(deviceToken)
				&& StringUtils.isEmpty(deviceKey)) {
			return "default";
		} else {
			MD5FileNameGenerator md5 = new MD5FileNameGenerator();
			return md5.generate(deviceToken + deviceKey);
		}
	}

	private static String getInfoFilePath() {
		String infoFilePath = AppDirs.getConfDir() + getDeviceKey();
		DebugLog.log("KeychainManage", "getDbPathName: " + infoFilePath);
		return infoFilePath;
	}

	private void load() {
		// Resets every field first, so a missing file leaves zeros and false.
		info.voicePurchaseBit = 0;
		info.localCoinCount = 0;
		info.isDelAd = false;
		info.isSharedWeibo = false;
		File infoFile = new File(getInfoFilePath());
		if (!infoFile.exists())
			return;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(infoFile);
			// Reads the file in one call sized by available(), then decrypts it with the same
			// fixed key that save uses.
			byte[] infoData = new byte[fis.available()];
			fis.read(infoData);

			byte[] key = "tts%2016".getBytes();

			byte[] jsonData = Crypto.decrypt(infoData, key);
			String infoStr = new String(jsonData);
			com.alibaba.fastjson.JSONObject jsonInfo = (com.alibaba.fastjson.JSONObject) JSONObject.parseObject(infoStr);
			info = new LocalUserInfo(jsonInfo);
			fis.close();
		} catch (Exception e) {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// On any failure UserInfo is cleared and saved as well.
			UserInfo.getInstance(MyApplication.getInstance()).clear();
			e.printStackTrace();
		}

	}

	// 将info序列化到文件
	private void save() {
		com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
		try {

			json.put("voicePurchaseBit", info.voicePurchaseBit);
			json.put("isDelAd", info.isDelAd);
			json.put("localCoinCount", info.localCoinCount);
			json.put("isSharedWeibo", info.isSharedWeibo);

			String jsonStr = json.toString();
			File infoFile = new File(getInfoFilePath());
			// The old file is deleted before writing, so if writing then fails, no copy remains on
			// disk.
			if (infoFile.exists()) {
				infoFile.delete();
			}
			FileOutputStream fos;
			fos = new FileOutputStream(infoFile);
			byte[] key = "tts%2016".getBytes();
			byte[] encyptedData = Crypto.encrypt(jsonStr.getBytes(), key);
			fos.write(encyptedData);
			fos.close();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getLocalCoinCount() {
		return info.localCoinCount;
	}

	/**
	 * Every setter persists immediately, so each call costs a full encrypt and file rewrite.
	 */
	public void setLocalCoinCount(int localCoinCount) {
		info.localCoinCount = localCoinCount;
		save();
	}

	public void setVoicePurchaseBit(int purchaseBit) {
		info.voicePurchaseBit = purchaseBit;
		save();
	}
}
