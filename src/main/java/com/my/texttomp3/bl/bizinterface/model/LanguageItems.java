/*
 * Groups voices under one language: an int id, a language code and the voice list, all set once in
 * the constructor.
 */
package com.my.texttomp3.bl.bizinterface.model;

import com.my.texttomp3.bl.tts.VoicePerson;

import java.util.ArrayList;

/** One language group of voices. */
public class LanguageItems {
    private int id;
    private String lgCode;
    private ArrayList<VoicePerson> anchors;

    public LanguageItems(int id, String lgCode, ArrayList<VoicePerson> anchors) {
        this.id = id;
        this.lgCode = lgCode;
        // The list is stored as given, not copied, so later changes made by the caller show
        // through getAnchors.
        this.anchors = anchors;
    }

    public int getId() {
        return id;
    }

    public String getLgCode() {
        return lgCode;
    }

    public ArrayList<VoicePerson> getAnchors() {
        return anchors;
    }
}
