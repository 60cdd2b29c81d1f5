/*
 * Holds the locally stored purchase and coin state that LocalUserInfoManager encrypts to disk, and
 * builds it from the decrypted JSON object.
 */
package com.my.texttomp3.bl.database;

import com.alibaba.fastjson.JSONObject;

public class LocalUserInfo {
	public int voicePurchaseBit;

	public boolean isDelAd;

	public int localCoinCount;

	public boolean isSharedWeibo;
	
	/**
	 * Copies only the keys present in json; absent keys keep Java defaults (0 or false), so a file
	 * without isSharedWeibo still loads.
	 */
	public LocalUserInfo(com.alibaba.fastjson.JSONObject json) {
		if (json.containsKey("voicePurchaseBit")) {
			voicePurchaseBit = json.getIntValue("voicePurchaseBit");
		}
		if (json.containsKey("localCoinCount")) {
			localCoinCount = json.getIntValue("localCoinCount");
		}
		if (json.containsKey("isDelAd")) {
			isDelAd = json.getBooleanValue("isDelAd");
		}

		if (json.containsKey("isSharedWeibo")) {
			isSharedWeibo = json.getBooleanValue("isSharedWeibo");
		}
	}

	public LocalUserInfo() {

	}

	@Override
	public String toString() {
		return "LocalUserInfo{" + "voicePurchaseBit=" + voicePurchaseBit
				+ ", localCoinCount=" + localCoinCount + ", isDelAd="
				+ isDelAd + ", isSharedWeibo=" + isSharedWeibo
				+ '}';
	}
}
