/*
 * Keeps the list of purchasable charge products and splits it into coin packs and VIP plans for
 * the purchase screens. A refresh compares the version stored in preferences with the remote
 * config version. A newer remote version fetches from the product service. Otherwise an empty list
 * is filled from the encrypted cache file, or from the service when there is no cache. Failed or
 * offline fetches fall back to the cache file, then to the bundled charge.data asset, and the
 * getters refill from that asset when their list is empty.
 */
package com.my.texttomp3.bl.charge;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.my.texttomp3.bl.bizinterface.ProductInfoQuery;
import com.my.texttomp3.bl.bizinterface.model.ChargeInfo;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.pay.PayInfoManager;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.refresh.RefreshListener;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.utils.BitmapLoader;
import com.my.utils.CryptoUtils;
import com.my.utils.FileUtils2;
import com.my.utils.text.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/*
Charge repository
1.pref to save last version
2.load from remote to the charge data file, which is the backup

check version here, if version is changed between last cache version, reload it
 */
public class ChargeRepository extends RefreshListener {

    /**
     * Path of the encrypted cache; only reloadCharges sets it, so fetchCharges and its callbacks
     * read whatever the last refresh stored.
     */
    private String chargeFilePath;
    /**
     * Version read during the last refresh; this is the value written to preferences after a load,
     * so a load before any refresh records 0.
     */
    private int remoteVersion = 0;
    private int localVersion = 0;
    private Context context;
    private static ChargeRepository instance;
    /**
     * Filtered product list that classifyCharges splits into coinCharges and vipCharges; those two
     * are rebuilt from it rather than edited directly.
     */
    private List<ChargeInfo> charges = new ArrayList<>();
    private List<ChargeInfo> coinCharges = new ArrayList<>();
    private List<ChargeInfo> vipCharges = new ArrayList<>();
    /**
     * Builds the shared instance once with the first caller's context; contexts passed on later
     * calls are ignored.
     */
    public static ChargeRepository getInstance(Context context)
    {
        if (instance==null)
        {
            synchronized (ChargeRepository.class)
            {
                if (instance==null)
                    instance = new ChargeRepository(context);
            }
        }
        return instance;
    }
    public ChargeRepository(Context context)
    {
        this.context = context;
    }

    private void loadFromFile(File file)
    {
        InputStream inputStream = null;
        int i = -1;
        try{
            inputStream = new FileInputStream(file);
            InputStreamReader inputreader = new InputStreamReader(inputStream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line= "";
            Gson gson = new Gson();
            List<ChargeInfo> list =  new ArrayList<>();
            // Each line is decrypted and parsed on its own, and each parse replaces list, so only
            // the last line of the file counts; an empty file leaves charges empty.
            while (( line = buffreader.readLine()) != null) {
                String info = CryptoUtils.decrypt(line, "charge_key^");
                list = gson.fromJson(info, new TypeToken<List<ChargeInfo>>() {
                }.getType());
            }

            // Clearing happens only after the whole file has parsed, so a read or parse failure,
            // swallowed by the empty catch, keeps the previous charges.
            charges.clear();

            for (i=0; i<list.size();i++)
            {
                if (list.get(i).productId.contains("t3_us")) {
                    charges.add(list.get(i));
                }
            }

            // Recording remoteVersion marks the cache as current, so the next refresh with an
            // unchanged remote version skips the fetch.
            AppPreferences.getInstance(context).setRechargeVersion(remoteVersion);
            classifyCharges();

            inputStream.close();
        }
        catch (Exception e)
        {

        }
    }

    private void reloadCharges()
    {

        chargeFilePath = AppDirs.getChargeDataFile();

        localVersion = AppPreferences.getInstance(context).getRechargeVersion();
        remoteVersion = RemoteConfig.getInstance(context).getChargeVersion();

        File chargest = new File(chargeFilePath);
        // Example: stored version 3 and remote version 4 take this branch and refetch; equal
        // versions reuse what is in memory or on disk.
        if (remoteVersion>localVersion)
        {
            // deleteOnExit only schedules removal at VM exit, so the file stays readable and the
            // offline branch of fetchCharges may still load the old cache.
            chargest.deleteOnExit();
            charges.clear();
            fetchCharges();

        }
        else {

            // An unchanged version with products already in memory does nothing.
            if ( charges==null || charges.size()==0) {

                if (chargest.exists()) {

                    loadFromFile(chargest);

                }
                else {
                    fetchCharges();
                }
            }
        }

    }

    private void fetchCharges()
    {


        // Offline path; unlike the online success path, it does not write the cache file.
        if (BitmapLoader.isNetworkAvailable(context)==false)
        {
            File chargest = new File(chargeFilePath);
            if (chargest.exists())
            {
                loadFromFile(chargest);
            }
            else {
                String s = BitmapLoader.readAsset(context, "charge.data");
                Gson gson = new Gson();
                s = CryptoUtils.decrypt(s, "charge_key^");
                // The asset result replaces charges without the t3_us filter, and classifyCharges
                // is not called here, so the coin and VIP lists keep their previous contents.
                charges = gson.fromJson(s, new TypeToken<List<ChargeInfo>>() {
                }.getType());
            }
            return;
        }

        ProductInfoQuery infoQuery = new ProductInfoQuery(context);
        // The query is asynchronous, so reloadCharges returns before either callback runs.
        infoQuery.queryProductInfo(new ProductInfoQuery.ProductInfoCallback() {
            @Override
            public void onFailure(String errMsg) {
                File chargest = new File(chargeFilePath);
                if (chargest.exists())
                {
                    loadFromFile(chargest);
                }
                else {
                    String s = BitmapLoader.readAsset(context, "charge.data");
                    Gson gson = new Gson();
                    s = CryptoUtils.decrypt(s, "charge_key^");
                    charges = gson.fromJson(s, new TypeToken<List<ChargeInfo>>() {
                    }.getType());
                }
            }

            @Override
            public void onSuccess(List<ChargeInfo> list) {

                charges.clear();

                for (int i=0; i<list.size();i++)
                {
                    if (list.get(i).productId.contains("t3_us"))
                    charges.add(list.get(i));
                }

                classifyCharges();

                // The version is stored before the cache write, and the file gets the full
                // unfiltered list; the t3_us filter is applied again whenever it is read back.
                AppPreferences.getInstance(context).setRechargeVersion(remoteVersion);
                Gson gson = new Gson();
                FileUtils2.writeFile(chargeFilePath, CryptoUtils.encrypt(gson.toJson(list), "charge_key^"), false);
            }
        });

    }

    /**
     * Product type "1" goes to VIP; any other value goes to coins, which are then ordered by
     * price.
     */
    private void classifyCharges() {
        coinCharges.clear();
        vipCharges.clear();
        for (int i=0; i<charges.size();i++)
        {
            if (charges.get(i).getProductType().equals("1"))
            {
                vipCharges.add(charges.get(i));
            }else
            {
                coinCharges.add(charges.get(i));
            }

        }

        coinCharges = sortByPrice(coinCharges);
    }

    /**
     * If the coin list is empty, both lists are first rebuilt from the bundled asset, which also
     * replaces charges until the next refresh.
     */
    public List<ChargeInfo> getCoinCharges()
    {
        if ( coinCharges ==null || coinCharges.size()==0) {

            String s = BitmapLoader.readAsset(context, "charge.data");
            Gson gson = new Gson();
            s = CryptoUtils.decrypt(s, "charge_key^");
            List<ChargeInfo> tmp = gson.fromJson(s, new TypeToken<List<ChargeInfo>>() {
            }.getType());

            charges.clear();

            for (int i=0; i<tmp.size();i++)
            {
                if (tmp.get(i).productId.contains("t3_us")) {
                    charges.add(tmp.get(i));
                }
            }

            classifyCharges();

        }

        return coinCharges;
    }

    /**
     * Sets data.available from the cached VIP status: only status "1" with an end time not yet
     * passed yields true.
     */
    public void updateAvailable(TtsData data)
    {
        String s = AppPreferences.getInstance(context).getVipStatus();
        if( !StringUtils.isEmpty(s))
        {
            if( "1".equals(s)) {
                // The end time is compared with the clock in seconds; e.g. t = 1000 and cur = 1001
                // means expired, while equal values still count as active.
                long t = Long.parseLong(BitmapLoader.toTimestamp(AppPreferences.getInstance(context).getVipEndTime(), "yyyy-MM-dd HH:mm:ss"));
                long cur = System.currentTimeMillis()/1000;
                if( t < cur)
                {
                    data.available = false;

                    // An expired plan triggers a pay-order query through PayInfoManager; this call
                    // still reports the work as unavailable.
                    PayInfoManager.getInstance(context).queryPayOrders("",null);


                }else {

                    data.available = true;
                }
            }else
            {
                data.available = false;
            }
        }else
        {
            data.available = false;
        }
    }

    // Stamps the VIP state on a work before it is saved or checked for free export.
    public void saveTtsData(TtsData data)
    {
        updateAvailable(data);
    }

    // bubble sort, highest price first
    private static List<ChargeInfo> sortByPrice(List<ChargeInfo> list)
    {
        // objects is the same list as list, so the sort works in place and the caller gets back
        // the list it passed in.
        List<ChargeInfo> objects = list;

        for (int i = 0; i < list.size() - 1; i ++) {

            for (int j = 1; j < list.size() - i; j ++) {

                Double price1 = Double.valueOf(Double.parseDouble(list.get(j-1).getPrice()));
                Double price2 = Double.valueOf(Double.parseDouble(list.get(j).getPrice()));

                // Swapping when the left price is lower pushes cheaper items right; e.g. 6, 30, 12
                // becomes 30, 6, 12 and then 30, 12, 6 in the first pass. A price that does not
                // parse as a number throws NumberFormatException.
                if (price1.compareTo(price2) < 0) {

                    ChargeInfo item = list.get(j-1);

                    objects.set(j-1, objects.get(j));

                    objects.set(j, item);

                }

            }

        }
        return objects;
    }

    /**
     * Same asset fallback as getCoinCharges, which also rebuilds the coin list.
     */
    public List<ChargeInfo> getVipCharges()
    {
        if ( vipCharges ==null || vipCharges.size()==0) {

            String s = BitmapLoader.readAsset(context, "charge.data");
            Gson gson = new Gson();
            s = CryptoUtils.decrypt(s, "charge_key^");
            List<ChargeInfo> tmp = gson.fromJson(s, new TypeToken<List<ChargeInfo>>() {
            }.getType());

            charges.clear();

            for (int i=0; i<tmp.size();i++)
            {
                if (tmp.get(i).productId.contains("t3_us")) {
                    charges.add(tmp.get(i));
                }
            }

            classifyCharges();
        }

        return vipCharges;
    }

    @Override
    public void onRefresh(String type) {
        reloadCharges();
    }
}
