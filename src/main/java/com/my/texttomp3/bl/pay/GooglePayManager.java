/*
 * Runs an in-app purchase through the billing client and then files the matching order with the
 * server. startPurchase stores the price, coin count and account id of the pending buy in fields
 * of the one shared instance. It then chains asynchronous calls on billingClient: first a status
 * check, then a query for the product id "ttm" + id, then a final call that takes the context cast
 * to Activity. Results come back into a(int, List), which picks out entries matching the stored
 * productId. For each match it calls billingClient.a and, inside that callback, sends either a
 * subscription order or a coin order through GooglePayApi, chosen by coinCount. Because all
 * pending-purchase data lives in shared fields, a second startPurchase made before the first
 * result arrives replaces the first purchase's data.
 */
package com.my.texttomp3.bl.pay;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.my.texttomp3.bl.remote.EventLogger;
import com.my.texttomp3.bl.bizinterface.GooglePayApi;
import com.my.texttomp3.bl.database.LocalUserInfoManager;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.ui.main.fragment.UserFragment;
import com.my.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class GooglePayManager implements h {
    /**
     * Created lazily under the class lock in getInstance, so billingClient is built from the first
     * caller's context.
     */
    private static GooglePayManager instance;
    /**
     * These fields hold the data of the pending purchase. startPurchase sets them, and a(int,
     * List) and its nested callbacks read them later, so only one purchase's data is held at a
     * time.
     */
    private String accountId;
    private b_2 billingClient;
    private String coinCount;
    private Context context;
    private String productId;
    private double price;

    private GooglePayManager(Context context2) {
        context = context2;
        // The client is built once, from the first context, with this instance passed through
        // a(this). A later context given to startPurchase replaces the context field but does not
        // rebuild the client.
        billingClient = b_2.a(context).a(this).a();
    }

    /**
     * context2 matters only on the first call; later calls return the existing instance unchanged.
     */
    public static GooglePayManager getInstance(Context context2) {
        GooglePayManager googlePayManager;
        synchronized (GooglePayManager.class) {
            if (instance == null) {
                instance = new GooglePayManager(context2);
            }
            googlePayManager = instance;
        }
        return googlePayManager;
    }

    @Override
    public void a(int i, List<g> list) {
        // Status 0 with a non-null list is treated as success. Status 1 is logged as a user
        // cancel. Any other code, or 0 with a null list, is logged with its number.
        if (i != 0 || list == null) {
            if (i == 1) {
                EventLogger.logSelectContent(context, "googlePayError", DeviceInfo.getDeviceInfo() + " user cancel");
                return;
            }
            EventLogger.logSelectContent(context, "googlePayError", DeviceInfo.getDeviceInfo() + " error code: " + i);
            return;
        }
        for (final g purchase : list) {
            // Only entries whose b() equals the productId set by the last startPurchase are
            // handled; other entries are skipped.
            if (purchase.b().equals(productId)) {
                // e() and c() are captured here because both nested order requests pass them on,
                // together with a().
                final String e = purchase.e();
                final String c = purchase.c();
                // The server order is sent only from inside this callback, after billingClient.a
                // calls back for this entry's c() value.
                billingClient.a(purchase.c(), new f() {
                    @Override
                    public void a(int i, String str) {
                        // "0" coins means a subscription purchase
                        if (coinCount.equals("0")) {
                            // Subscription path: on success the consume counter is reset to 0, and
                            // queryPayOrders("payVip") repeats its query until the server's VIP
                            // end time changes.
                            new GooglePayApi(context).requestGoogleSubscribeOrder(new GooglePayApi.OrderCallback() {
                                @Override
                                public void onSuccess(String childJson) {
                                    AppPreferences.getInstance(context).setConsumeNum(0);
                                    PayInfoManager.getInstance(context).queryPayOrders("payVip", null);
                                }

                                @Override
                                public void onFailure(String info) {
                                    EventLogger.logSelectContent(context, "googlePayError", DeviceInfo.getDeviceInfo() + info);
                                }
                            }, price, context.getPackageName(), productId, purchase.a(), e, c, accountId);
                            return;
                        }
                        // Coin path: on success the local count rises by coinCount at once, so
                        // coinCount must parse as an int. The user screen is then told by
                        // broadcast. Finally queryPayOrders("payCoin") polls until
                        // serverUpdateIndex changes, and the server's balance then replaces the
                        // local count.
                        new GooglePayApi(context).requestGooglePayOrder(new GooglePayApi.OrderCallback() {
                            @Override
                            public void onSuccess(String childJson) {
                                EventLogger.logSelectContent(context, "googlePayEnd", DeviceInfo.getDeviceInfo());
                                LocalUserInfoManager.getInstance(context).setLocalCoinCount(LocalUserInfoManager.getInstance(context).getLocalCoinCount() + Integer.parseInt(coinCount));
                                UserFragment.sendBroadcastAction("texttomp3_user_info_update");
                                AppPreferences.getInstance(context).setConsumeNum(0);
                                PayInfoManager.getInstance(context).queryPayOrders("payCoin", null);
                            }

                            @Override
                            public void onFailure(String info) {
                                EventLogger.logSelectContent(context, "googlePayError", DeviceInfo.getDeviceInfo() + info);
                            }
                        }, price, coinCount, purchase.a(), e, c);
                    }

                });
            }
        }
    }

    /**
     * str becomes the suffix of the product id. d is the price, str2 the coin count ("0" selects
     * the subscription path) and str3 the account id sent with subscription orders. The fields are
     * set before billingClient.a is called so they are in place when results arrive. context2 must
     * be an Activity, because it is cast at the end of the chain.
     */
    public void startPurchase(final String str, double d, String str2, String str3, Context context2) {
        context = context2;
        price = d;
        coinCount = str2;
        accountId = str3;
        billingClient.a(new d() {
            @Override
            public void a() {
            }

            @Override
            public void a(int i) {
                // Only status 0 goes on to the product query; any other code is logged and the
                // chain stops.
                if (i == 0) {
                    final List<String> arrayList = new ArrayList<>();
                    productId = "ttm" + str;
                    arrayList.add(productId);
                    j.a_2 c = j.c();
                    c.a(arrayList).a("inapp");
                    billingClient.a(c.a(), new k() {
                        @Override
                        public void a(int i, List list) {
                            // Only the first returned entry is used. A null or empty list ends the
                            // flow without a log entry.
                            if (list != null && list.size() > 0) {
                                e build = e.i().a((i) list.get(0)).a();
                                // Passing a non-Activity context to startPurchase makes this cast
                                // throw ClassCastException.
                                billingClient.a((Activity) context, build);
                            }
                        }
                    });
                } else {
                    EventLogger.logSelectContent(context, "googlePayError", DeviceInfo.getDeviceInfo() + " error code: " + i);
                }
            }

        });
    }
}
