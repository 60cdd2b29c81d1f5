/*
 * Classifies the active connection into an int code and maps that code to an APN name.
 * getNetworkType gives 0 with no available network, 4 for Wi-Fi, and 17 for other types or errors.
 * For mobile it checks the preferred APN row's user column for ctwap or ctnet, then the lowercased
 * extra info. isPreferApn returns true, so mobile codes come out as 5, 6, 9, 10, 13, 14 or 17.
 */
package com.my.texttomp3.bl.bizinterface;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.my.utils.text.StringUtils;

public class ApnUtil {

	/**
	 * Example: a mobile connection with extra info CMNET is lowercased to cmnet, which gives code
	 * 10 and so the name 3gnet. Codes 0 and 17 fall to default and read as wifi.
	 */
	public static String getApnName(Context ctx) {
		int type = getNetworkType(ctx);
		switch (type) {
		case 5:
			return "3gwap";
		case 7:
			return "ctwap";
		case 9:
			return "3gwap";
		case 11:
			return "cmwap";
		case 13:
			return "3gwap";
		case 15:
			return "uniwap";

		case 6:
			return "3gnet";
		case 8:
			return "ctnet";
		case 10:
			return "3gnet";
		case 12:
			return "cmnet";
		case 14:
			return "3gnet";
		case 16:
			return "uninet";

		case 4:
			return "wifi";
		default:
			// 无网络
			return "wifi";
		}
	}

	public static int getNetworkType(Context ctx) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isAvailable()) { // 如果有活动的网络
				int netWorkType = netInfo.getType();
				if (netWorkType == ConnectivityManager.TYPE_WIFI) { // 如果Wifi可用
					// 说明有网络
					return 4;
				} else if (netWorkType == ConnectivityManager.TYPE_MOBILE) {
					boolean preferApn = isPreferApn(ctx);
					Cursor cursor = ctx.getContentResolver().query(
							preferApnUri,
							null, null, null, null);
					if (cursor != null) {
						try {
							// On an empty cursor getString throws; the finally still closes the
							// cursor and the outer catch returns 17.
							cursor.moveToFirst();
							String user = cursor.getString(cursor.getColumnIndex("user"));
							if (!StringUtils.isEmpty(user)) {
								if (user.startsWith("ctwap")) {
									return preferApn ? 5 : 7;
								} else if (user.startsWith("ctnet")) {
									return preferApn ? 6 : 8;
								}
							}
						} finally {
							cursor.close();
						}
					}
					// Reached when the cursor is null or its user is empty or not ct-prefixed.
					String ename = netInfo.getExtraInfo();
					if (ename != null) {
						ename = ename.toLowerCase();
						if (ename.equals("cmwap"))
							// 中国移动
							return preferApn ? 9 : 11;
						else if (ename.equals("cmnet"))
							return preferApn ? 10 : 12;
						else if (ename.equals("3gnet") || ename.equals("uninet"))
							// 中国联通
							return preferApn ? 14 : 16;
						else if (ename.equals("3gwap") || ename.equals("uniwap"))
							// 中国联通
							return preferApn ? 13 : 15;
						else
							// 其他网络
							return 17;
					}
					return 17;
				} else {
					// 其他网络
					return 17;
				}
			}
			return 0;
		} catch (Exception ex) {
			ex.printStackTrace();
			// 其他网络
			return 17;
		}
	}

    public static Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn");
	private static boolean isPreferApn(Context ctx) {
		return true;
	}
}
