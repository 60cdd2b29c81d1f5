/*
 * Process-wide singleton whose refresh asks ChargeRepository to reload, with an empty cycle id,
 * once the application is initialized.
 */
package com.my.texttomp3.bl.refresh;

import android.content.Context;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.bl.charge.ChargeRepository;

public class RefreshManager {

    private Context context;
    private static RefreshManager instance;

    private RefreshManager(Context context){
        this.context = context;
    }

    public static RefreshManager getInstance(Context context){
        if(instance == null){
            synchronized (RefreshManager.class){
                if(instance == null){
                    instance = new RefreshManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Before MyApplication.initialized is set this does nothing, and the request is neither queued
     * nor retried.
     */
    public void refresh(){
        if(MyApplication.initialized)
            ChargeRepository.getInstance(context).onRefresh("");
    }
}
