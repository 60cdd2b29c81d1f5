/*
 * Keeps the local coin balance and VIP state in line with the server. chargeCoins spends coins
 * through ConsumeCoinsRequest. When the request fails with the network-error string, or when a
 * queue file already exists, it writes the spend to an encrypted local queue instead and lowers
 * the local balance itself. queryPayOrders fetches payment info and passes it to applyPayResult,
 * which overwrites the coin count, VIP end time and VIP status and posts "refresh" events on
 * RxBus. After a purchase, queryPayOrders is called with "payCoin" or "payVip" and calls itself
 * again until the server data changes. The number of repeats is bounded by the consume counter in
 * AppPreferences. The single instance keeps the context it was first created with.
 */
package com.my.texttomp3.bl.pay;

import android.content.Context;

import com.google.gson.Gson;
import com.hwangjr.rxbus.RxBus;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.ConsumeCoinsRequest;
import com.my.texttomp3.bl.bizinterface.PaymentInfoRequest;
import com.my.texttomp3.bl.bizinterface.model.ConsumeCoinInfo;
import com.my.texttomp3.bl.charge.CoinManager;
import com.my.texttomp3.bl.charge.SessionChecker;
import com.my.texttomp3.bl.database.LocalUserInfoManager;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.rxbus.RecordEvent;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.utils.BitmapLoader;
import com.my.utils.CryptoUtils;
import com.my.utils.FileUtils2;
import com.my.utils.PrefsUtils;
import com.my.utils.log.DebugLog;
import com.my.utils.text.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PayInfoManager {
    private static PayInfoManager instance;
    /**
     * Shared by every chargeCoins call and built with the context of the first getInstance call.
     */
    ConsumeCoinsRequest payApi;
    private Context context;

    /**
     * The int codes come from applyPayResult: 1 when the VIP end time is less than three days
     * ahead, 2 when it has passed.
     */
    public interface PayResultListener {
        void onResult(int i, String str);
    }

    public interface ChargeCallback {
        void onSuccess();

        void onFailure();
    }

    private PayInfoManager(Context context2) {
        context = context2;
        payApi = new ConsumeCoinsRequest(context);
    }

    public static PayInfoManager getInstance(Context context2) {
        PayInfoManager payInfoManager;
        synchronized (PayInfoManager.class) {
            if (instance == null) {
                instance = new PayInfoManager(context2);
            }
            payInfoManager = instance;
        }
        return payInfoManager;
    }

    /**
     * When the server coin count equals the local one, the local coins and voice purchase bit are
     * zeroed, ad removal is switched off and success is reported. Otherwise a plain queryPayOrders
     * is started and onError is called at once, without waiting for that query.
     */
    public void checkPayStatus(final SyncCallback callback) {
        if (UserInfo.getInstance(context).netCoins == CoinManager.getInstance(context).getLocalCoinCount()) {
            LocalUserInfoManager.getInstance(context).setLocalCoinCount(0);
            LocalUserInfoManager.getInstance(context).setVoicePurchaseBit(0);
            AppPreferences.getInstance(context).setDelAds(false);
            callback.onSuccess();
            return;
        }
        queryPayOrders("", null);
        callback.onError("网络异常，请稍候重试！");
    }

    public interface SyncCallback {
        void onSuccess();

        void onError(String str);
    }

    /**
     * Does nothing, and calls no callback, when the user is not logged in. consumeCoins must parse
     * as an int, since both offline paths call Integer.parseInt on it.
     */
    public void chargeCoins(final ChargeCallback callback, final String consumeCoins, final String descInfo, final String consumeType) {
        if (UserInfo.getInstance(context).isLoggedIn()) {
            String ConsumeCacheFile = AppDirs.getConsumeCacheFile();
            // While unsent consumptions are queued, new ones are appended behind them, deducted
            // locally and replayed with the others; the spend counts as taken.
            if (new File(ConsumeCacheFile).exists()) {
                saveConsumeCoin(consumeCoins, descInfo, consumeType);
                LocalUserInfoManager.getInstance(context).setLocalCoinCount(LocalUserInfoManager.getInstance(context).getLocalCoinCount() - Integer.parseInt(consumeCoins));
                SessionChecker.getInstance(context).restoreCache();
                if (callback != null) {
                    callback.onSuccess();
                }
                return;
            }
            // Online path: on success the balance returned by the server replaces both netCoins
            // and the local count, so any local difference is discarded.
            payApi.consumeCoins(new ConsumeCoinsRequest.ConsumeCoinsCallback() {
                @Override
                public void onSuccess(String response) {
                    if (callback != null) {
                        // The callback runs before the balance fields are updated, so a listener
                        // that reads the balance at once still sees the old value.
                        callback.onSuccess();
                    }
                    UserInfo.getInstance(context).netCoins = Integer.parseInt(response);
                    LocalUserInfoManager.getInstance(context).setLocalCoinCount(Integer.parseInt(response));
                    RxBus.get().post("refresh", new RecordEvent("coin"));
                    RxBus.get().post("refresh", new RecordEvent("userinfo"));
                }

                @Override
                public void onFailure(String error) {
                    // A spend the server refused is not taken.
                    if (!context.getString(R.string.network_error).equals(error)) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                        return;
                    }
                    // Unanswered: the consumption is queued for a later sync, the local balance is
                    // reduced right away, and the spend counts as taken.
                    saveConsumeCoin(consumeCoins, descInfo, consumeType);
                    // Example: with 100 local coins and consumeCoins "30", the entry is queued
                    // first and the local count then becomes 70.
                    int a = LocalUserInfoManager.getInstance(context).getLocalCoinCount();
                    LocalUserInfoManager.getInstance(context).setLocalCoinCount(a - Integer.parseInt(consumeCoins));
                    RxBus.get().post("refresh", new RecordEvent("coin"));
                    RxBus.get().post("refresh", new RecordEvent("userinfo"));
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    DebugLog.log("PayInfoManage", "onFailed info==" + error);
                }
            }, consumeCoins, descInfo, consumeType);
        }
    }

    /**
     * Adds one entry to the queue file. If the file is absent, a new wrapper is created with a
     * one-entry list; otherwise the decrypted JSON is read back and the entry is appended to its
     * list. The whole wrapper is then serialised, encrypted with the same "consumeCache" key used
     * for reading, and written back.
     */
    private void saveConsumeCoin(String consumecoins, String descinfo, String consumetype) {
        ConsumeCoinInfo consumeCoinInfo;
        String consumeCacheFile = AppDirs.getConsumeCacheFile();
        File file = new File(consumeCacheFile);
        Gson gson = new Gson();
        ConsumeCoinInfo consumeCoinInfo2 = new ConsumeCoinInfo();
        consumeCoinInfo2.consumecoins = consumecoins;
        consumeCoinInfo2.consumetype = consumetype;
        consumeCoinInfo2.descinfo = descinfo;
        if (!file.exists()) {
            consumeCoinInfo = new ConsumeCoinInfo();
            List<ConsumeCoinInfo> arrayList = new ArrayList<>();
            arrayList.add(consumeCoinInfo2);
            consumeCoinInfo.list = arrayList;
        } else {
            consumeCoinInfo = gson.fromJson(BitmapLoader.readDecrypted(consumeCacheFile, "consumeCache"), ConsumeCoinInfo.class);
            consumeCoinInfo.list.add(consumeCoinInfo2);
        }
        FileUtils2.writeFile(consumeCacheFile, CryptoUtils.encrypt(gson.toJson(consumeCoinInfo), "consumeCache"), false);
    }

    /**
     * Logged-out users get an empty VIP end time and status "-1", and no request is made. Without
     * network nothing happens at all.
     */
    public void queryPayOrders(final String payType, final PayResultListener listener) {
        if (!UserInfo.getInstance(context).isLoggedIn()) {
            AppPreferences.getInstance(context).setVipEndTime("");
            AppPreferences.getInstance(context).setVipStatus("-1");
        } else if (BitmapLoader.isNetworkAvailable(context)) {
            // Each repeat adds 1 to the counter, and a call that finds it above 20 resets it to 0
            // and stops. Starting from 0, as the purchase callbacks do, a polling chain therefore
            // makes at most 21 requests.
            if (AppPreferences.getInstance(context).getConsumeNum() > 20) {
                AppPreferences.getInstance(context).setConsumeNum(0);
            } else {
                new PaymentInfoRequest(context).getPaymentInfo(new PaymentInfoRequest.PaymentInfoCallback() {
                    @Override
                    public void onSuccess(String response, String str, String str2, String str3, String str4) {
                        // Retry while the server has not yet reflected the new payment
                        if (payType.equals("payCoin")) {
                            // For "payCoin" the stored serverUpdateIndex is compared with str2;
                            // for "payVip" the stored VIP end time is compared with str3. Any
                            // other type, including the empty string from checkPayStatus, applies
                            // the result straight away.
                            if (UserInfo.getInstance(context).serverUpdateIndex.equals(str2)) {
                                AppPreferences.getInstance(context).setConsumeNum(AppPreferences.getInstance(context).getConsumeNum() + 1);
                                queryPayOrders("payCoin", listener);
                                return;
                            }
                            applyPayResult(listener, response, str, str2, str3, str4);
                        } else if (!payType.equals("payVip")) {
                            applyPayResult(listener, response, str, str2, str3, str4);
                        } else if (str3.equals(AppPreferences.getInstance(context).getVipEndTime())) {
                            AppPreferences.getInstance(context).setConsumeNum(AppPreferences.getInstance(context).getConsumeNum() + 1);
                            queryPayOrders("payVip", listener);
                        } else {
                            applyPayResult(listener, response, str, str2, str3, str4);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // A failure is only logged: no retry is made and the listener is not
                        // called.
                        DebugLog.log("PayInfoManage", "onFailed info==" + error);
                    }
                });
            }
        }
    }

    /**
     * Server values overwrite local state without merging; an empty coin string becomes 0 and an
     * empty status becomes "-1". serverUpdateIndex is stored first, so later "payCoin" polls
     * compare against it.
     */
    private void applyPayResult(PayResultListener listener, String response, String netCoins, String serverUpdateIndex, String vipEndTime, String vipStatus) {
        UserInfo.getInstance(context).serverUpdateIndex = serverUpdateIndex;
        if (StringUtils.isEmpty((CharSequence) netCoins)) {
            netCoins = "0";
        }
        UserInfo.getInstance(context).netCoins = Integer.parseInt(netCoins);
        LocalUserInfoManager.getInstance(context).setLocalCoinCount(Integer.parseInt(netCoins));
        UserInfo.getInstance(context).save();
        if (StringUtils.isEmpty((CharSequence) vipStatus)) {
            vipStatus = "-1";
        }
        AppPreferences.getInstance(context).setVipEndTime(vipEndTime);
        AppPreferences.getInstance(context).setVipStatus(vipStatus);
        RxBus.get().post("refresh", new RecordEvent("coin"));
        RxBus.get().post("refresh", new RecordEvent("userinfo"));
        RxBus.get().post("refresh", new RecordEvent("vip"));
        RxBus.get().post("refresh", new RecordEvent("export"));
        if (vipStatus.equals("1")) {
            // A VIP status of "1" resets the counter that limits the expired-VIP reports below.
            PrefsUtils.put(context, "charge_num", 0);
        }
        if (!StringUtils.isEmpty((CharSequence) vipEndTime)) {
            // The end time is turned into epoch seconds as a string, which Long.parseLong reads
            // below. It is compared with the current time divided down to seconds.
            String a = BitmapLoader.toTimestamp(vipEndTime, "yyyy-MM-dd HH:mm:ss");
            // VIP expires within the next three days
            if (Long.parseLong(a) - (System.currentTimeMillis() / 1000) > 0 && Long.parseLong(a) - (System.currentTimeMillis() / 1000) < 259200 && listener != null) {
                listener.onResult(1, vipEndTime);
            }
            // Already ended: code 2 is reported at most three times, while "charge_num" counts up
            // from 0 to 3. The count rises even when listener is null.
            if (Long.parseLong(a) < System.currentTimeMillis() / 1000) {
                int intValue = ((Integer) PrefsUtils.get(context, "charge_num", 0)).intValue();
                if (intValue < 3) {
                    PrefsUtils.put(context, "charge_num", intValue + 1);
                    if (listener != null) {
                        listener.onResult(2, vipEndTime);
                    }
                }
            }
        }
    }
}
