/*
 * Lazily creates and hands out one shared synthesizer. instance is synchronized, so concurrent
 * first calls create a single AmazonSynthesizer, and the context passed on the first call is the
 * one it keeps.
 */
package com.my.texttomp3.bl.tts;

import android.content.Context;

public class SynthesizerManage {

    public static int voiceEngine = 0;
    /*亚马逊语音引擎*/
    public static final int AMZVoice = 0;


    private static BaseSynthesizer mAmazonSynthesizer;
    public synchronized static BaseSynthesizer instance(Context context) {
        switch (voiceEngine) {
            case AMZVoice:
                {
                    if(null == mAmazonSynthesizer){
                        mAmazonSynthesizer = new AmazonSynthesizer(context);
                    }
                    return mAmazonSynthesizer;

                }
            default:
                return mAmazonSynthesizer;
        }


    }


}
