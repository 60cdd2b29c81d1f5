package com.my.utils.audio;

/** A background audio job (mixing, concatenation) that reports its end to a TaskListener. */
public class TaskThread extends Thread {

    public interface TaskListener {
        void onFinished();

        void onFailed();
    }
}
