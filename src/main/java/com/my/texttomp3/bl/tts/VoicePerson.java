/*
 * Plain data holder for a selectable voice: names, language group, gender, id, language code,
 * icon, whether it is free, and a mutable position.
 */
package com.my.texttomp3.bl.tts;

public class VoicePerson {
    public String mName;
    public String mShow;
    public boolean mIsFree = true;
    public String mLanguage;
    public String mGender;
    public String mId;
    public String mLanguageCode;
    public String mIcon;

    private int positon = 0;

    public static final String ZH = "ZH";
    public static final String EN = "EN";
    public static final String ZH_EN = "ZH_EN";

    /**
     * Leaves gender, id, language code and icon null, and mIsFree keeps its default of true.
     */
    public VoicePerson(String name, String show, String language) {
        mName = name;
        mShow = show;
        mLanguage = language;

    }

    public VoicePerson(String name,String show,String language,boolean isFree){
        mName = name;
        mShow = show;
        mLanguage = language;
        mIsFree = isFree;
    }


    public VoicePerson(String name,String show,String language,String id,String gender,
                       String languageCode,boolean isFree){
        mName = name;
        mShow = show;
        mLanguage = language;
        mGender = gender;
        mIsFree = isFree;
        mId = id;
        mLanguageCode = languageCode;

    }

    public VoicePerson(String name,String show,String language,String id,String gender,
                       String languageCode,boolean isFree,String icon){
        mName = name;
        mShow = show;
        mLanguage = language;
        mGender = gender;
        mIsFree = isFree;
        mId = id;
        mLanguageCode = languageCode;
        mIcon = icon;
    }

    public int getPositon() {
        return positon;
    }

    public void setPositon(int positon) {
        this.positon = positon;
    }


    /**
     * Exact, case-sensitive comparison with "Male"; for objects built with the two shorter
     * constructors, mGender is null and this throws NullPointerException.
     */
    public boolean isMale(){
        return  mGender.equals("Male");
    }

}
