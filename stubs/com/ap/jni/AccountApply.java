// Stand-in for the native com.ap.jni.AccountApply library: always answers failure (-1).
package com.ap.jni;

import android.content.Context;

public class AccountApply {
    public static int a(Context context, String deviceId, String s, String apn) {
        return -1;
    }
}
