/*
 * Holds the signed-in account profile as a process-wide singleton, persisted as an encrypted JSON
 * file in the conf directory. The private constructor loads the file key by key, then falls back
 * to the downloaded music tasks when no music ids were stored. Callers change the public fields
 * directly and must call save to persist them; clear resets the profile and saves at once. Music
 * ids travel through the file as one "|"-joined string, handled by parseMusicIds and joinMusicIds.
 */
package com.my.texttomp3.bl.database;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.cache.MD5FileNameGenerator;
import com.my.texttomp3.MyApplication;
import com.my.texttomp3.bl.download.DownloadManager;
import com.my.texttomp3.bl.download.DownloadTask;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.utils.Crypto;
import com.my.utils.text.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class UserInfo {
	private static UserInfo instance;
	/**
	 * Always set to the application context, regardless of the ctx passed in.
	 */
	private Context context;

	public String name = "";
	public int sex = 2;
	public String qq = "";
	public String telephone = "";
	public String weixin = "";
	public String email = "";
	public String photo = "";
	public int netCoins = 0;

	public String authType = "";
	public String authName = "";
	public String authPassword = "";
	public String province = "";
	public String city = "";
	public String area = "";
	public String serverUpdateIndex = "0";
	public String userId = "";
	public String sid = "";
	public ArrayList<String> musicIds = new ArrayList<String>();

	public static UserInfo getInstance(Context ctx) {
		synchronized (UserInfo.class) {
			if (instance == null) {
				instance = new UserInfo(ctx);
			}
			return instance;
		}
	}

	/**
	 * deviceToken stays empty here, so the MD5 name depends on the Android ID plus the "userinfo"
	 * suffix; with no Android ID the name is "default".
	 */
	private static String getUserFileKey() {
		String deviceToken = "";
		String deviceKey = "";
		try {
			TelephonyManager tm = (TelephonyManager) MyApplication.getInstance()
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceKey = Settings.Secure.getString(MyApplication.getInstance().getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (StringUtils.isEmpty(deviceToken)
				&& StringUtils.isEmpty(deviceKey)) {
			return "default";
		} else {
			MD5FileNameGenerator md5 = new MD5FileNameGenerator();
			return md5.generate(deviceToken + deviceKey + "userinfo");
		}
	}

	private static String getUserFilePath() {
		String userFilePath = AppDirs.getConfDir() + getUserFileKey();
		return userFilePath;
	}

	private UserInfo(Context ctx) {
		context = MyApplication.getInstance();
		// A missing file leaves the field initializers in place and skips the music-task fallback
		// below.
		File infoFile = new File(getUserFilePath());
		if (!infoFile.exists())
			return;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(infoFile);
			// Reads the whole file at once and decrypts it with the fixed key that save also uses.
			byte[] infoData = new byte[fis.available()];
			fis.read(infoData);
			byte[] key = "tts%2016".getBytes();
			byte[] jsonData = Crypto.decrypt(infoData, key);
			String infoStr = new String(jsonData);
			com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject
					.parseObject(infoStr);
			// Each field is copied only when its key exists, so absent keys keep their defaults;
			// the keys for serverUpdateIndex, userId and musicIds differ from the field names.
			if (json.containsKey("name")) {
				name = json.getString("name");
			}
			if (json.containsKey("sex")) {
				sex = json.getIntValue("sex");
			}
			if (json.containsKey("qq")) {
				qq = json.getString("qq");
			}
			if (json.containsKey("telephone")) {
				telephone = json.getString("telephone");
			}

			if (json.containsKey("weixin")) {
				weixin = json.getString("weixin");
			}
			if (json.containsKey("email")) {
				email = json.getString("email");
			}

			if (json.containsKey("photo")) {
				photo = json.getString("photo");
			}
			if (json.containsKey("netCoins")) {
				netCoins = json.getIntValue("netCoins");
			}

			if (json.containsKey("authType")) {
				authType = json.getString("authType");
			}
			if (json.containsKey("authName")) {
				authName = json.getString("authName");
			}
			if (json.containsKey("authPassword")) {
				authPassword = json.getString("authPassword");
			}
			if (json.containsKey("province")) {
				province = json.getString("province");
			}
			if (json.containsKey("city")) {
				city = json.getString("city");
			}
			if (json.containsKey("area")) {
				area = json.getString("area");
			}
			if (json.containsKey("serverupdateindexinclient")) {
				serverUpdateIndex = json.getString("serverupdateindexinclient");
			}
			if (json.containsKey("userid")) {
				userId = json.getString("userid");
			}
			if (json.containsKey("sid")) {
				sid = json.getString("sid");
			}
			if (json.containsKey("musicids")) {
				String musicidStr = json.getString("musicids");
				parseMusicIds(musicidStr);
			}
			fis.close();
		} catch (Exception e) {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			e.printStackTrace();
		}
		// If the file held no music ids, the ids of the local music download tasks are used
		// instead; this list is not saved here.
		if (musicIds.size() == 0) {
			ArrayList<DownloadTask> tasks = DownloadManager.getInstance(context)
					.getLocalMusicTasks();
			for (int i = 0; i < tasks.size(); i++) {
				DownloadTask task = tasks.get(i);
				musicIds.add(task.id);
			}
		}
	}

	/**
	 * An empty string keeps the current list; otherwise the list is replaced. The "|" is escaped
	 * because split takes a regex: "a|b" gives [a, b].
	 */
	public void parseMusicIds(String musicids) {
		if (musicids.length() == 0)
			return;
		String[] ids = musicids.split("\\|");
		musicIds = new ArrayList<String>();
		for (int i = 0; i < ids.length; i++) {
			musicIds.add(ids[i]);
		}
	}

	/**
	 * True only when both sid and userId are non-empty.
	 */
	public boolean isLoggedIn() {
		if (StringUtils.isNotEmpty(sid) && StringUtils.isNotEmpty(userId)) {
			if (sid.length() > 0 && userId.length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets the profile and writes it at once, so a later load sees a logged-out user.
	 */
	public void clear() {
		name = "";
		email = "";
		sex = 2;
		qq = "";
		telephone = "";
		weixin = "";
		photo = "";
		netCoins = 0;

		authName = "";
		authPassword = "";

		province = "";
		city = "";
		area = "";
		serverUpdateIndex = "";

		authPassword = "";
		userId = "";
		sid = "";
		musicIds = new ArrayList<String>();

		serverUpdateIndex = "";
		save();
	}

	/**
	 * Linear scan comparing each stored id with equals.
	 */
	public boolean containsMusicId(String id) {
		for (int i = 0; i < musicIds.size(); i++) {
			String idstr = musicIds.get(i);
			if (idstr.equals(id)) {
				return true;
			}
		}
		return false;
	}

	public void save() {
		com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
		json.put("name", name);
		json.put("sex", sex);
		json.put("qq", qq);
		json.put("telephone", telephone);
		json.put("weixin", weixin);
		json.put("email", email);
		json.put("photo", photo);
		json.put("netCoins", netCoins);
		json.put("authType", authType);

		json.put("authName", authName);
		json.put("authPassword", authPassword);
		json.put("province", province);
		json.put("city", city);
		json.put("area", area);
		json.put("serverupdateindexinclient", serverUpdateIndex);

		json.put("userid", userId);
		json.put("sid", sid);

		// Music ids are stored as one "|"-joined string, which parseMusicIds splits on load.
		json.put("musicids", joinMusicIds());
		try {
			String jsonStr = json.toString();
			File infoFile = new File(getUserFilePath());
			// The old file is removed first; the finally block closes the stream even when
			// encryption or writing throws.
			if (infoFile.exists()) {
				infoFile.delete();
			}
			FileOutputStream fos;
			fos = new FileOutputStream(infoFile);
			try {
				byte[] key = "tts%2016".getBytes();
				byte[] encyptedData = Crypto.encrypt(jsonStr.getBytes(), key);
				fos.write(encyptedData);
			} finally {
				fos.close();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends id only when it is absent, keeping the list free of duplicates; it does not save, so
	 * callers must call save to persist.
	 */
	public void addMusicId(String id) {
		int i = 0;
		for (i = 0; i < musicIds.size(); i++) {
			if (musicIds.get(i).equals(id))
				break;
		}
		if (i == musicIds.size()) {
			musicIds.add(id);
		}
	}

	/**
	 * Example: [a, b, c] becomes "a|b|c" and an empty list gives ""; the separator is added only
	 * once retVal is non-empty.
	 */
	public String joinMusicIds() {
		String retVal = "";
		for (int i = 0; i < musicIds.size(); i++) {
			String musicId = musicIds.get(i);
			if (retVal.length() != 0) {
				retVal += "|";
			}
			retVal += musicId;
		}
		return retVal;
	}
}
