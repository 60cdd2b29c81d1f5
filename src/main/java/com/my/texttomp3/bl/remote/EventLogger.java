/*
 * Sends a select-content analytics event with the given id and name, then stores the same pair as
 * a user property. The analytics instance is built from the first caller's context and reused, and
 * any exception is swallowed so logging never reaches the caller.
 */
package com.my.texttomp3.bl.remote;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EventLogger {
	private static FirebaseAnalytics analytics;
	
	public static void logSelectContent(Context ctx, String itemId, String name)
	{
		try
		{
			if (analytics == null)
			{
				analytics = FirebaseAnalytics.getInstance(ctx);
			}
			
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
		    params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
		    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text");
		    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
		    analytics.setUserProperty(itemId, name);
		}
		catch (Exception ex)
		{}
	}
}
