/*
 * Replays coin spends that were cached on disk, one at a time, through PayInfoManager.
 * restoreCache loads the cached list into a queue and starts with its head. Each callback removes
 * that head and starts the next, so spends run strictly in order. A spend that fails during replay
 * is dropped from the queue and is not retried here.
 */
package com.my.texttomp3.bl.charge;

import android.content.Context;

import com.google.gson.Gson;
import com.my.texttomp3.bl.bizinterface.model.ConsumeCoinInfo;
import com.my.texttomp3.bl.pay.PayInfoManager;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.bl.tts.ControlQueue;
import com.my.utils.BitmapLoader;

import java.io.File;

//如果上一次扣费没有成功，再次扣费
public class SessionChecker {

    /**
     * Pending spends; the head is the one currently being sent.
     */
    ControlQueue queue;
    private static SessionChecker instance;
    private Context context;
    public SessionChecker(Context context)
    {
        this.context = context;
        queue = new ControlQueue();
    }

    public static SessionChecker getInstance(Context context)
    {
        if (instance==null)
        {
            synchronized (SessionChecker.class)
            {
                if (instance==null)
                    instance = new SessionChecker(context);
            }
        }
        return instance;
    }

    private void consumeCoins(String coins, String info, String type)
    {
        PayInfoManager.getInstance(context).chargeCoins(new PayInfoManager.ChargeCallback() {
            @Override
            public void onSuccess() {
                // Success and failure are handled alike: the finished head is removed, and the
                // next entry, if any, is sent.
                queue.deQueue();
                if (!queue.QueueEmpty()) {
                    ConsumeCoinInfo info = (ConsumeCoinInfo)queue.QueuePeek();
                    consumeCoins(info.consumecoins, info.descinfo, info.consumetype);
                }
            }

            @Override
            public void onFailure() {
                queue.deQueue();
                if (!queue.QueueEmpty()) {
                    ConsumeCoinInfo info = (ConsumeCoinInfo)queue.QueuePeek();
                    consumeCoins(info.consumecoins, info.descinfo, info.consumetype);
                }
            }
        }, coins, info, type);
    }

    //if there is failed consumed, restore it
    public void restoreCache()
    {

        // Without network nothing is read, so the cache file stays in place for a later call.
        if (BitmapLoader.isNetworkAvailable(context)==false)return;


        String filename = AppDirs.getConsumeCacheFile();
        File file = new File(filename);
        if (file.exists())
        {
            Gson gson = new Gson();
            ConsumeCoinInfo consumeCoinInfo = gson.fromJson(BitmapLoader.readDecrypted(filename, "consumeCache"), ConsumeCoinInfo.class);
            // The queue is reset and the file deleted before replay starts, so a later call finds
            // no file and does not replay the same entries.
            queue.clear();
            file.delete();
            for (int i=0; i<consumeCoinInfo.list.size();i++)
            {
                queue.enQueue(consumeCoinInfo.list.get(i));
            }
            // The first entry is only peeked here; the consumeCoins callback removes it once the
            // server answers.
            ConsumeCoinInfo tmp = (ConsumeCoinInfo)queue.QueuePeek();
            consumeCoins(tmp.consumecoins, tmp.descinfo, tmp.consumetype);
        }

    }
}
