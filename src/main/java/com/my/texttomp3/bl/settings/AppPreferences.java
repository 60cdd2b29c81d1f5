/*
 * Stores the user's settings in one private SharedPreferences file and reads them back with fixed
 * defaults. Each setter opens an editor, puts one key and commits. Each getter starts from its
 * default and reads the stored value only if the key exists. Both swallow exceptions, so a failed
 * write is lost without notice and a failed read returns the default. A setter and its getter are
 * linked only by the same key literal, so changing one side leaves the stored value unreachable.
 */
package com.my.texttomp3.bl.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class AppPreferences {
	/**
	 * Kept from the first getInstance call; getLanguageCode reads the system locale through it.
	 */
	private Context context;
	private static AppPreferences instance;
	private SharedPreferences prefs;
	
	private AppPreferences(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("iflytts", Context.MODE_PRIVATE);
	}
	
	/**
	 * Later calls ignore their argument and return the instance built from the first context;
	 * RemoteConfig.getInstance, by contrast, swaps the new context in.
	 */
	public static synchronized AppPreferences getInstance(Context con) {
		if (instance == null)
			instance = new AppPreferences(con);
		
		return instance;
	}
	
	public void setBackgroundMusicVolume(float value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putFloat("BackgroundMusicVolume", value);
	        // commit writes synchronously on the calling thread. Its boolean result is discarded,
	        // so the caller cannot tell whether the value was saved.
	        editor.commit();
		} catch (Exception ex) {
		}
	}
	
	public void setBackgroundMusicVersion(int value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putInt("BackgroundMusicVersion", value);
	        editor.commit();
		} catch (Exception ex) {
		}
	}

	public void setLastApplyTime(long value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("LastApplyTime", value);
			editor.commit();
		} catch (Exception ex) {
		}
	}

	public void setBackgroundMusicName(String value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("BackgroundMusicName", value);
	        editor.commit();
		} catch (Exception ex) {
		}
	}
	
	public void setDelAds(boolean value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putBoolean("IsDelAds", value);
	        editor.commit();
		} catch (Exception ex) {
		}
	}
	
	public boolean isBackgroundMusic() {
		boolean ret = true;
		try {
	        // A missing key keeps true. If a value of another type is stored under this key,
	        // getBoolean throws ClassCastException, which is caught, and true is returned.
	        if (prefs.contains("IsBackgroundMusic")) {
	        	ret = prefs.getBoolean("IsBackgroundMusic", true);
	        }
		} catch (Exception ex) {
		}
		return ret;
	}
	
	public void setTextVolume(float value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putFloat("TextVolume", value);
	        editor.commit();
		} catch (Exception ex) {
		}
	}
	
	
	public void setVoiceSpeed(int value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putInt("VoiceSpeed", value);
	        editor.commit();
		} catch (Exception ex) {
		}
	}
	
	public void setVoicePersonName(String value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("VoicePersonName", value);
	        editor.commit();
		} catch (Exception ex) {
		}
	}
	
	public void setBackgroundMusic(boolean value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putBoolean("IsBackgroundMusic", value);
	        editor.commit();
		} catch (Exception ex) {
		}
	}
	
	public boolean isClipboardEnable() {
		
		// From API level 29 (Q) on, this returns false whatever is stored; setClipboardEnable
		// still writes the value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return false;
		}
		
		boolean ret = true;
		try {
	        if (prefs.contains("IsClipboardEnable")) {
	        	ret = prefs.getBoolean("IsClipboardEnable", true);
	        }
		} catch (Exception ex) {
		}
		return ret;
	}
	public void setPlayType(int value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putInt("PlayType", value);
	        editor.commit();
		} catch (Exception ex) {
		}
	}

	public void setVipEndTime(String value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("VipEndTime", value);
			editor.commit();
		} catch (Exception ex) {
		}
	}

	public void setClipboardEnable(boolean value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putBoolean("IsClipboardEnable", value);
	        editor.commit();
		} catch (Exception ex) {
		}
	}

	public boolean isAutoSaveDraftEnable() {
		boolean ret = true;
		try {
	        if (prefs.contains("IsAutoSaveDraftEnable")) {
	        	ret = prefs.getBoolean("IsAutoSaveDraftEnable", true);
	        }
		} catch (Exception ex) {
		}
		return ret;
	}

	public float getBackgroundMusicVolume() {
		// Returns 0.5 until setBackgroundMusicVolume has stored a float.
		float ret = 0.5f;
		try {
	        if (prefs.contains("BackgroundMusicVolume")) {
	        	ret = prefs.getFloat("BackgroundMusicVolume", ret);
	        }
		} catch (Exception ex) {
		}
		return ret;
	}
	
	public void setSampleListVersion(int value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("samplelistversion", value);
            editor.commit();
		} catch (Exception ex) {
		}
	}
	
	
	public void setVipStatus(String value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
            editor.putString("VipStatus", value);
            editor.commit();
		} catch (Exception ex) {
		}
	}
	
	public void setAutoSaveDraftEnable(boolean value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putBoolean("IsAutoSaveDraftEnable", value);
	        editor.commit();
		} catch (Exception ex) {
		}
	}
	
	
	
	public float getTextVolume() {
		float ret = 0.5f;
		try {
	        if (prefs.contains("TextVolume")) {
	        	ret = prefs.getFloat("TextVolume", ret);
	        }
		} catch (Exception ex) {
		}
		return ret;
	}
	
	public void setAnchorDetailVersion(int value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("anchordetailversion", value);
            editor.commit();
		} catch (Exception ex) {
		}
	}
	
	public void setShowNextTip(boolean value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putBoolean("ISShowNextTip", value);
	        editor.commit();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * The default joins the system locale's language and country with a hyphen, for example "en"
	 * and "US" give "en-US"; an empty country gives "en-". A stored LanguageCode overrides the
	 * default.
	 */
	public String getLanguageCode() {
		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		Locale systemLocale = conf.locale;
		String ret =  systemLocale.getLanguage() + "-" + systemLocale.getCountry();
		
		try {
	        if (prefs.contains("LanguageCode")) {
	        	ret = prefs.getString("LanguageCode", ret);
	        }
	        
	        
		} catch (Exception ex) {
		}
		return ret;
	}
	
	public void setConsumeNum(int value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("consume_num", value);
            editor.commit();
		} catch (Exception ex) {
		}
	}
	
	public int getBackgroundMusicVersion() {
		int ret = 0;
		try {
	        if (prefs.contains("BackgroundMusicVersion")) {
	        	ret = prefs.getInt("BackgroundMusicVersion", ret);
	        }
		} catch (Exception ex) {
		}
		return ret;
	}
	
	
	public void setRechargeVersion(int value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("rechargeVersion", value);
            editor.commit();
		} catch (Exception ex) {
		}
	}
	

	
	public String getBackgroundMusicName() {
		String ret = "Free";
		try {
	        if (prefs.contains("BackgroundMusicName")) {
	        	ret = prefs.getString("BackgroundMusicName", ret);
	        }
		} catch (Exception ex) {
		}
		return ret;
	}
	/**
	 * The value is stored as an int and returned as its decimal string: setVoiceSpeed(70) makes
	 * this return "70", and "50" is returned when the key is unset.
	 */
	public String getVoiceSpeed() {
		String ret = "50";
		try {
	        if (prefs.contains("VoiceSpeed")) {
	        	ret = String.valueOf(prefs.getInt("VoiceSpeed", 50));
	        }
		} catch (Exception ex) {
		}
		return ret;
	}
	
	public String getVoicePersonName() {
		String ret = "Salli";
		try {
	        if (prefs.contains("VoicePersonName")) {
	        	ret = prefs.getString("VoicePersonName", ret);
	        }
		} catch (Exception ex) {
		}
		return ret;
	}
	
	/**
	 * Returns 2 when no play type has been stored.
	 */
	public int getPlayType() {
		int ret = 2;
		try {
	        if (prefs.contains("PlayType")) {
	        	ret = prefs.getInt("PlayType", ret);
	        }
		} catch (Exception ex) {
		}
		return ret;
	}
	
	public boolean isShowNextTip() {
		boolean ret = true;
		try {
	        if (prefs.contains("ISShowNextTip")) {
	        	ret = prefs.getBoolean("ISShowNextTip", ret);
	        }
		} catch (Exception ex) {
		}
		return ret;
	}
	
	/**
	 * Returns 1 when unset, while getRechargeVersion and getConsumeNum return 0.
	 */
	public int getSampleListVersion() {
		int ret = 1;

		try {
	        if (prefs.contains("samplelistversion")) {
	        	ret = prefs.getInt("samplelistversion", ret);
	        }
		} catch (Exception ex) {
		}
		return ret;
	}
	
	/**
	 * The local default here is 1, but RemoteConfig.getAnchorDetailVersion returns 0 when its key
	 * is absent.
	 */
	public int getAnchorDetailVersion() {
		int ret = 1;
		try {
	        if (prefs.contains("anchordetailversion")) {
	        	ret = prefs.getInt("anchordetailversion", ret);
	        }
		} catch (Exception ex) {
		}
		return ret;
	}
	
	/**
	 * This only ever writes true; no method here sets the key back to false.
	 */
	public void markEditTipShown() {
		try {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putBoolean("edittip_hasshow", true);
	        editor.commit();
		} catch (Exception ex) {
		}
		
	}

	/**
	 * The value is stored as a long and 0 is returned when the key is unset; this class does not
	 * define what the value means.
	 */
	public long getLastApplyTime() {
		long ret = 0;
		try {
			if (prefs.contains("LastApplyTime")) {
				ret = prefs.getLong("LastApplyTime", ret);
			}
		} catch (Exception ex) {
		}
		return ret;
	}
	

	public int getConsumeNum() {
		int ret = 0;
		try {
			if (prefs.contains("consume_num")) {
				ret = prefs.getInt("consume_num", ret);
			}
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * Kept as a raw string, with no parsing; the empty string is returned when unset, as in
	 * getVipStatus.
	 */
	public String getVipEndTime() {
		String ret = "";
		try {
			if (prefs.contains("VipEndTime")) {
				ret = prefs.getString("VipEndTime", ret);
			}
		} catch (Exception ex) {
		}
		return ret;
	}

	public String getVipStatus(){
		String vipstatus = "";
		try{
			if(prefs.contains("VipStatus")){
				vipstatus = prefs.getString("VipStatus","");
			}
		} catch (Exception ex) {
		}
		return vipstatus;
	}
	/**
	 * Returns 0 when no recharge version has been stored.
	 */
	public int getRechargeVersion(){
		int rechargeVersion = 0;
		try{
			if(prefs.contains("rechargeVersion")){
				rechargeVersion = prefs.getInt("rechargeVersion",rechargeVersion);
			}
		} catch (Exception ex) {
		}
		return rechargeVersion;
	}
}
