/*
 * Keeps a map of string settings sent by the server and answers typed lookups from it; each lookup
 * falls back to a built-in default when its key is absent or empty. The map is first read from a
 * serialized file in the config directory. When a fetch through GrayControlApi succeeds, the
 * fetched map replaces it, is written back to that file, and RefreshManager is told to refresh.
 * The single instance is created lazily; its constructor starts a fetch and a repeating timer. A
 * timer tick that finds the application's ready flag unset only sets it, and later ticks fetch
 * again.
 */
package com.my.texttomp3.bl.remote;

import android.content.Context;
import android.content.pm.PackageManager;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.bl.bizinterface.GrayControlApi;
import com.my.texttomp3.bl.refresh.RefreshManager;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.utils.DeviceInfo;
import com.my.utils.text.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteConfig {
	private Context context;
	/**
	 * Null until loadCache runs; after that every getter reads it, and a successful fetch replaces
	 * the whole map instead of merging keys.
	 */
	HashMap<String, String> config;
	private static RemoteConfig instance;
	GrayControlApi loader;
	private RemoteConfig(Context con)
	{
		context = con;
		// refresh has to run before the timer is scheduled: its loadCache call fills config, which
		// getRefreshInterval reads. The interval is read only here, so a RefreshTime that arrives
		// later does not change this timer's period.
		refresh(); 
		Timer timer = new Timer();
		
        timer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run() {
            	if (MyApplication.getInstance().isConfigRefreshReady())
            	{
            		refresh();
            	}
            	else
            	{
            		MyApplication.getInstance().setConfigRefreshReady(true);
            	}
            }
        }, getRefreshInterval(), getRefreshInterval());
	}
	
	private void loadCache()
	{
		// Reads the file at most once per instance. Once config is set, even to an empty map after
		// a failed read, later values come only from fetches.
		if (config != null)
			return;

		config = new HashMap<String, String>();
		
		File file = new File(AppDirs.getConfDir() + "graycontrol.data");
        if (file.exists())
        {
        	try{
	            FileInputStream fis = new FileInputStream(file);
	            try {
	                ObjectInputStream ois = new ObjectInputStream(fis);
	                // If the read fails, config stays the empty map created above, so every getter
	                // returns its default until a fetch succeeds.
	                config = (HashMap<String, String>) ois.readObject();
	            } finally {
	                fis.close();
	            }
	
	        }catch(Exception e){
	            e.printStackTrace();
	        }
        }
	}
	/**
	 * The first call creates the instance, which starts its fetch and timer. Later calls only
	 * replace the stored context, and the next fetch passes that context to GrayControlApi.
	 */
	public static synchronized RemoteConfig getInstance(Context con)
	{
		if (instance == null)
			instance = new RemoteConfig(con);
		else
			instance.context = con;
		
		return instance;
	}
	
	private void saveCache(HashMap<String, String> config)
	{
		try 
		{
			File file = new File(AppDirs.getConfDir() + "graycontrol.data");
			if (file.exists())
			{
				file.delete();	
			}
				
			FileOutputStream fos = new FileOutputStream(AppDirs.getConfDir() + "graycontrol.data");
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(config);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	
	}
	public void refresh() {
		
		loadCache();
		// A call while a fetch is under way (loader set) goes no further than loadCache; the
		// loader is dropped when the fetch ends, so the timer's next refresh fetches again.
		if (loader == null)
		{
			loader = new GrayControlApi(context);
		
			loader.fetchGrayControl(new GrayControlApi.GrayControlCallback() {
				
				@Override
				public void onSuccess(HashMap<String, String> config) {
					RemoteConfig.this.saveCache(config);
					RemoteConfig.this.config = config;
					loader = null;
					RefreshManager.getInstance(context).refresh();
				}

				@Override
				public void onError(String msg) {
					// On failure the map already in use, cached or fetched earlier, stays in use.
					loader = null;
				}
			});
		}
	}
	
	
	
	/**
	 * Example: RefreshTime "30" gives 30 × 60000 = 1,800,000 ms, and a missing key gives 7,200,000
	 * ms. A non-numeric value throws NumberFormatException to the caller.
	 */
	public int getRefreshInterval() {
		String str = config.get("RefreshTime");
		if (StringUtils.isEmpty(str))
		{
			return 2*60*60*1000;///default 2 hour
		}
		// RefreshTime is given in minutes
		return  60000*Integer.parseInt(str);
	}

	/**
	 * Looks first for the key with the device language code appended, then for the plain key, then
	 * uses the built-in address; an empty string counts as absent at both steps. The AboutContact
	 * getters use the same order, and getHelpUrl falls back to the fixed Help_en key instead of a
	 * plain one.
	 */
	public String getPrefixShareUrl() {
		String key = "prefixShareUrl_" + DeviceInfo.getLanguageCode();
		String str = config.get(key);
		
		if (StringUtils.isNotEmpty(str))
		{
			return str;
		}
		
		
		str = config.get("prefixShareUrl");
		if (StringUtils.isEmpty(str))
		{
			return "http://www.app-site.example/share/index.php";
		}
		return str;
	}
	public String getGiftCardUrl() {
		String str = config.get("GiftCardUrl");
		if (StringUtils.isEmpty(str))
		{
			return "http://biz.app-site.example/app/giftcard/zh_hans/index.php";
		}
		return str;
	}
	
	public String getRecommendCodeUrl() {
		String str = config.get("RecommendCodeUrl");
		if (StringUtils.isEmpty(str))
		{
			return "http://biz.app-site.example/tts/app/recommend/zh_hans/index.php";
		}
		return str;
	}
	
	/**
	 * Tries three keys, most specific first. With version code 12 and channel "c" it reads
	 * "12_c_StoreVerifyAd", then "12_StoreVerifyAd", then "StoreVerifyAd". The channel is a
	 * meta-data string from the application manifest. Any exception ends the search and returns 0:
	 * a failed package lookup, missing meta-data or a non-numeric value. Finding no key also
	 * returns 0.
	 */
	public int getStoreVerifyAd()
	{
		try
		{
			PackageManager packageManager = MyApplication.getInstance().getPackageManager();
			int packVersionCode = packageManager.getPackageInfo(MyApplication.getInstance().getPackageName(), 0).versionCode;
			String channel = packageManager.getApplicationInfo(MyApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
			
			String key = packVersionCode + "_" + channel + "_" + "StoreVerifyAd";
			
			String str = config.get(key);
			
			if (StringUtils.isNotEmpty(str))
			{
				return Integer.parseInt(str);
			}
			
			key = packVersionCode + "_" + "StoreVerifyAd";
			str = config.get(key);
			
			if (StringUtils.isNotEmpty(str))
			{
				return Integer.parseInt(str);
			}
			
			str = config.get("StoreVerifyAd");
			if (StringUtils.isNotEmpty(str))
			{
				return Integer.parseInt(str);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * The value is returned as the raw string without parsing, so the caller has to handle text
	 * that is not a number.
	 */
	public String getGoogleAdRewardCoins()
	{
		String str = config.get("googleAdRewordCoins");
		if (StringUtils.isEmpty(str))
		{
			return "1";///default 1
		}
		return str;
	}
	public String getGoogleAdRewardTime()
	{
		String str = config.get("googleAdRewordTime");
		if (StringUtils.isEmpty(str))
		{
			return "3";///default 3
		}
		return str;
	}
	public String getHelpUrl()
	{
		String key = "Help_" + DeviceInfo.getLanguageCode();
		String str = config.get(key);
		
		if (StringUtils.isNotEmpty(str))
		{
			return str;
		}
		
		
		str = config.get("Help_en");
		if (StringUtils.isEmpty(str))
		{
			return "http://www.app-site.example/app/android/help/en-us/index.html";
		}
		return str;
	}

	/**
	 * These share getters read only the fixed zh_hans keys, whatever the device language.
	 */
	public String getShareUrl()
	{
		String str = config.get("shareUrl_zh_hans");
		if (StringUtils.isEmpty(str))
		{
			return "http://www.app-site.example";
		}
		return str;
	}
	public String getShareAudioUrl()
	{
		String str = config.get("shareAudioUrl_zh_hans");
		if (StringUtils.isEmpty(str))
		{
			return "http://media.app-site.example/ios/share/2015/11/20/3EC15914-BA25-44CA-BA09-E13998921535.mp3";
		}
		return str;
	}
	public String getShareImageUrl()
	{
		String str = config.get("shareImage_zh_hans");
		if (StringUtils.isEmpty(str))
		{
			return "http://oss.app-site.example/image/sharelogo.png";
		}
		return str;
	}
	/**
	 * None of the int getters has a try block: an absent or empty key gives that getter's default,
	 * and non-numeric text throws NumberFormatException out of the getter.
	 */
	public int getOnlineMusicCount()
	{
		String str = config.get("OnlineMusicCount");
		if (StringUtils.isNotEmpty(str))
		{
			return Integer.parseInt(str);
		}
		return 0;
	}
	
	public int getDemoLanguageVersion()
	{
		String str = config.get("DemoLanguageVersion");
		if (StringUtils.isNotEmpty(str))
		{
			return Integer.parseInt(str);
		}
		return 0;
	}
	public int getChargeVersion()
	{
		String str = config.get("charge_version");
		if (StringUtils.isNotEmpty(str))
		{
			return Integer.parseInt(str);
		}
		return 0;
	}
	public int getRecordPrice()
	{
		String str = config.get("RecordPrice");
		if (StringUtils.isNotEmpty(str))
		{
			return Integer.parseInt(str);
		}
		return 10;
	}	
	public int getLocalMusicPrice()
	{
		String str = config.get("LocalMusicPrice");
		if (StringUtils.isNotEmpty(str))
		{
			return Integer.parseInt(str);
		}
		return 0;
	}	
	public int getFreeSaveTextSize()
	{
		String str = config.get("FreeSaveTextSize");
		if (StringUtils.isNotEmpty(str))
		{
			return Integer.parseInt(str);
		}
		return 1000;
	}
	
	public int getMaxTextSize()
	{
		String str = config.get("MaxTextSize");
		if (StringUtils.isNotEmpty(str))
		{
			return Integer.parseInt(str);
		}
		return 20000;
	}
	
	public int getAnchorDetailVersion()
	{
		String str = config.get("AnchorDetailVersion");
		if (StringUtils.isNotEmpty(str))
		{
			return Integer.parseInt(str);
		}
		return 0;
	}
	
	/**
	 * Only the exact string "1" gives true; "01" or "true" give false.
	 */
	public boolean isChargeWhenSave()
	{
		String str = config.get("ChargeWhenSave");
		if (StringUtils.isEmpty(str))
		{
			return false;
		}
		
		return str.equals("1");
	}
	
	/**
	 * Always 1, because config is not read here.
	 */
	public int getRequiredVersion()
	{
		return 1;
	}
	
	public String getAboutContact1()
	{
		String key = "AboutContact1_" + DeviceInfo.getLanguageCode();
		String str = config.get(key);
		
		if (StringUtils.isNotEmpty(str))
		{
			return str;
		}
		
		
		str = config.get("AboutContact1");
		if (StringUtils.isEmpty(str))
		{
			return "WeChat：app_support";
		}
		return str;
	}
	
	public String getAboutContact2()
	{
		String key = "AboutContact2_" + DeviceInfo.getLanguageCode();
		String str = config.get(key);
		
		if (StringUtils.isNotEmpty(str))
		{
			return str;
		}
		
		
		str = config.get("AboutContact2");
		if (StringUtils.isEmpty(str))
		{
			return "QQ：100000000";
		}
		return str;
	}
	
	
	/**
	 * The value is parsed as a number, so "01" counts as open here, unlike in isChargeWhenSave.
	 */
	public boolean isNo3ApplyOpen()
	{
		String str = config.get("No3applyopen");
		if (StringUtils.isNotEmpty(str))
		{
			return Integer.parseInt(str) == 1;
		}
		return false;
	}
	
	/**
	 * No range check is made, so zero or a negative value goes straight to the caller; 120 is used
	 * when the key is unset.
	 */
	public int getNo3ApplyTimeSpan()
	{
		String str = config.get("No3applytimespan");
		if (StringUtils.isNotEmpty(str))
		{
			return Integer.parseInt(str);
		}
		return 120;
	}
}
