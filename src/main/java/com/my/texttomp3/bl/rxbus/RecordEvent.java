package com.my.texttomp3.bl.rxbus;

import com.my.texttomp3.bl.database.TtsData;

/**
 * tag holds the constructor content. The record is only stored here.
 */
public class RecordEvent {

    public RecordEvent(String content) {
        tag = content;
    }

    public String tag;

    private TtsData record;

    public void setRecord(TtsData record) {
        this.record = record;
    }
}
