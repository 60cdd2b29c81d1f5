/*
 * Keeps a fixed catalogue of text-to-speech voices, groups it by language code, and selects the
 * voices for the language code stored in preferences, falling back to the en-US voices when none
 * match. One shared instance is reached through instance(), and getAmzList re-runs that selection
 * from the grouped language items on every call, so a changed preference takes effect. Anchor
 * details and per-anchor price strings arrive later through an application-level load listener.
 * getAnchorPriceByName turns an anchor's price string into a price and count tier for a requested
 * count.
 */
package com.my.texttomp3.bl.tts;

import android.content.Context;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetail;
import com.my.texttomp3.bl.bizinterface.model.LanguageItems;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.remote.RemoteConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoicePersonManage {
    private final static String TAG = "VoicePersonManage";
    /**
     * Voices for the currently selected language; the same list object is cleared and refilled in
     * place, so callers holding it see the refreshed content.
     */
    private List<VoicePerson> mAmzBasicArray;
    /**
     * Full catalogue in declaration order; every by-name lookup scans it and returns the first
     * match.
     */
    private List<VoicePerson> mAmzBasicArrayAll;
    private static VoicePersonManage mSelf;

    private Context mContext;
    private List<AnchorDetail> mAnchorsDetail;
    private String mLanguageCode;
    /**
     * Language code to its voices, each list kept in catalogue order; getVoicePersonIcon depends
     * on that order.
     */
    private Map<String,ArrayList<VoicePerson>> mPersonAllMap;

    private ArrayList<LanguageItems> mLanguageAll;
    /**
     * Static counter for language item ids; it is not reset between constructions.
     */
    private static int lgId=0;

    private final static String DEFAULTLG = "en-US";

    /**
     * Locking on the class means concurrent first callers still create a single instance; once it
     * exists, the Context argument of later calls is ignored.
     */
    public static VoicePersonManage instance(Context c){
        synchronized (VoicePersonManage.class){
            if(mSelf == null){
                mSelf = new VoicePersonManage(c);
            }
        }
        return mSelf;
    }
    /**
     * Anchor name to its raw price-tier string; it is filled only by the anchor load listeners.
     */
    private Map<String, String> mPriceMap;
    public VoicePersonManage(Context c) {
        mContext = c;
        mLanguageCode = AppPreferences.getInstance(c).getLanguageCode();
        mLanguageAll = new ArrayList<>();
        mPersonAllMap = new HashMap<>();
        mPriceMap = new HashMap<String, String>();
        // This must run before the loop below, because it is what fills mPersonAllMap.
        initAmzBasicArray();
        // The map is a HashMap, so the order and ids of the language items follow hash order, not
        // catalogue order. Each item is inserted at its id as index, which keeps list position
        // equal to id while the counter runs from zero.
        for(Map.Entry<String,ArrayList<VoicePerson>> entry : mPersonAllMap.entrySet()){
            LanguageItems item = new LanguageItems(lgId++, entry.getKey(), entry.getValue());
            mLanguageAll.add(item.getId(), item);
        }
    }

    private void initAmzBasicArray() {
        mAmzBasicArray = new ArrayList<VoicePerson>();
        mAmzBasicArrayAll = new ArrayList<VoicePerson>();
        VoicePerson t;
        // Entries are built with seven arguments: the language name is third, the gender is fifth
        // and the language code is sixth.
        t = new VoicePerson("Filiz","Filiz","Turkish", "Filiz","Female","tr-TR", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Astrid","Astrid","Swedish", "Astrid","Female","sv-SE", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Tatyana","Tatyana","Russian", "Tatyana","Female","ru-RU", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Maxim","Maxim","Russian", "Maxim","Male","ru-RU", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Carmen","Carmen","Romanian", "Carmen","Female","ro-RO", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Inês","Inês","Portuguese", "Ines","Female","pt-PT", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Cristiano","Cristiano","Portuguese", "Cristiano","Male","pt-PT", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Vitória","Vitória","Brazilian Portuguese", "Vitoria","Female","pt-BR", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Ricardo","Ricardo","Brazilian Portuguese", "Ricardo","Male","pt-BR", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Camila","Camila","Brazilian Portuguese", "Camila","Female","pt-BR", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Maja","Maja","Polish", "Maja","Female","pl-PL", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Jan","Jan","Polish", "Jan","Male","pl-PL", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Jacek","Jacek","Polish", "Jacek","Male","pl-PL", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Ewa","Ewa","Polish", "Ewa","Female","pl-PL", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Ruben","Ruben","Dutch", "Ruben","Male","nl-NL", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Lotte","Lotte","Dutch", "Lotte","Female","nl-NL", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Liv","Liv","Norwegian", "Liv","Female","nb-NO", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Seoyeon","Seoyeon","Korean", "Seoyeon","Female","ko-KR", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Takumi","Takumi","Japanese", "Takumi","Male","ja-JP", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Mizuki","Mizuki","Japanese", "Mizuki","Female","ja-JP", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Giorgio","Giorgio","Italian", "Giorgio","Male","it-IT", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Carla","Carla","Italian", "Carla","Female","it-IT", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Bianca","Bianca","Italian", "Bianca","Female","it-IT", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Karl","Karl","Icelandic", "Karl","Male","is-IS", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Dóra","Dóra","Icelandic", "Dora","Female","is-IS", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Mathieu","Mathieu","French", "Mathieu","Male","fr-FR", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Léa","Léa","French", "Lea","Female","fr-FR", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Céline","Céline","French", "Celine","Female","fr-FR", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Chantal","Chantal","Canadian French", "Chantal","Female","fr-CA", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Penélope","Penélope","US Spanish","Penelope","Female","es-US", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Miguel","Miguel","US Spanish", "Miguel","Male","es-US", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Enrique","Enrique","Castilian Spanish","Enrique","Male","es-ES", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Conchita","Conchita","Castilian Spanish","Conchita","Female","es-ES", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Lucia","Lucia","Castilian Spanish","Lucia","Female","es-ES", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Lupe","Lupe","US Spanish", "Lupe","Female","es-US", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Geraint","Geraint","Welsh English", "Geraint","Male","en-GB-WLS", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Salli","Salli","US English", "Salli","Female","en-US", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Matthew","Matthew","US English", "Matthew","Male","en-US", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Kimberly","Kimberly","US English", "Kimberly","Female","en-US", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Kendra","Kendra","US English", "Kendra","Female","en-US", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Justin","Justin","US English", "Justin","Male","en-US", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Joey","Joey","US English", "Joey","Male","en-US", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Joanna","Joanna","US English", "Joanna","Female","en-US", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Ivy","Ivy","US English", "Ivy","Female","en-US", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Raveena","Raveena","Indian English", "Raveena","Female","en-IN", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Aditi","Aditi","Indian English", "Aditi","Female","en-IN", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Emma","Emma","British English", "Emma","Female","en-GB", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Brian","Brian","British English", "Brian","Male","en-GB", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Amy","Amy","British English", "Amy","Female","en-GB", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Russell","Russell","Australian English", "Russell","Male","en-AU", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Nicole","Nicole","Australian English", "Nicole","Female","en-AU", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Vicki","Vicki","German", "Vicki","Female","de-DE", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Marlene","Marlene","German", "Marlene","Female","de-DE", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Hans","Hans","German", "Hans","Male","de-DE", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Naja","Naja","Danish", "Naja","Female","da-DK", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Mads","Mads","Danish", "Mads","Male","da-DK", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Gwyneth","Gwyneth","Welsh", "Gwyneth","Female","cy-GB", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Zhiyu","Zhiyu","China", "Zhiyu","Female","cmn-CN", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Mia","Mia","Mexican Spanish", "Mia","Female","es-MX", false);
        mAmzBasicArrayAll.add(t);

        t = new VoicePerson("Zeina","Zeina","Arabic", "Zeina","Female","ar-Sa", false);
        mAmzBasicArrayAll.add(t);

        // Aditi is also listed under en-IN above, so name lookups such as
        // getLanguageCodeByName("Aditi") return the en-IN entry first ("en-IN") and never this
        // hi-IN one.
        t = new VoicePerson("Aditi","Aditi","Hindi", "Aditi","Female","hi-IN", false);
        mAmzBasicArrayAll.add(t);

        // A single pass both filters the voices for the current preference code and groups every
        // voice by its code; appending keeps each group in catalogue order.
        for(VoicePerson p : mAmzBasicArrayAll){
            if(p.mLanguageCode.equals(AppPreferences.getInstance(mContext).getLanguageCode()))
                mAmzBasicArray.add(p);

            ArrayList<VoicePerson> temp = mPersonAllMap.get(p.mLanguageCode);
            if(temp == null){
                temp = new ArrayList<> ();
                temp.add(p);
                mPersonAllMap.put(p.mLanguageCode, temp);
            } else {
                temp.add(p);
            }
        }
        if(mAmzBasicArray.size() == 0) { //语言为空时，则自动加上英语
            // en-US is guaranteed to be a key here because the catalogue above contains en-US
            // voices.
            mAmzBasicArray.addAll(mPersonAllMap.get(DEFAULTLG));
        }
        // Prices are unknown until this callback fires, so getAnchorPriceByName must handle an
        // empty map in the meantime.
        MyApplication.getInstance().addAnchorLoadListener(new MyApplication.AnchorLoadListener() {
            @Override
            public void onAnchorLoadComplete(List<AnchorDetail> list) {
                mAnchorsDetail = list;
                for(AnchorDetail detail : list){
                    if(mPriceMap == null){
                        mPriceMap = new HashMap<String, String>();
                    }
                    // A repeated anchor name overwrites the earlier price string.
                    mPriceMap.put(detail.getAnchor().getName(), detail.getAnchor().getPrice());
                }
            }
        });
    }

    public List<VoicePerson> getAmzAllList() {
        return this.mAmzBasicArrayAll;
    }
    /**
     * The list is re-selected before it is returned, so a language changed in preferences since
     * construction is reflected here.
     */
    public List<VoicePerson> getAmzList() {
        refreshAnchorsList();
        return this.mAmzBasicArray;
    }
    /**
     * For a name that is not found, the name itself is returned unchanged as the id.
     */
    public String getVoiceIdByName(String voiceName){
        for(VoicePerson p : mAmzBasicArrayAll){
            if(p.mName.equals(voiceName)){
                return p.mId;
            }
        }
        return voiceName;
    }
    public VoicePerson getVoicePersonByName(String voiceName){
        for(VoicePerson p : mAmzBasicArrayAll){
            if(p.mName.equals(voiceName)){
                return p;
            }
        }
        return null;
    }
    /**
     * Always returns an empty string, whatever the key.
     */
    public String getVoiceNameByKey(String key){
        return "";
    }
    /**
     * Returns null until the anchor load callback has delivered a list.
     */
    public List<AnchorDetail> getAnchorsDetail(){
        if(this.mAnchorsDetail != null){
            return this.mAnchorsDetail;
        }
        return null;
    }

    /**
     * Returns null before anchors have loaded, or when no anchor has that exact name.
     */
    public AnchorDetail getAnchorDetailByName(String anchorName){
        if(mAnchorsDetail != null){
            for(AnchorDetail a : mAnchorsDetail){
                if(a.getAnchor().getName().equals(anchorName)){
                   return a;
                }
            }
        }
        return null;
    }

    /**
     * Returns {price, tier upper count}. The default price is the remote record price with an
     * upper count of 1. That default is returned when the anchor is unknown, and also when
     * requestCount matches no tier and is not above the largest bound.
     */
    public int[] getAnchorPriceByName(String anchorName, int requestCount){
        int [] result ={RemoteConfig.getInstance(mContext).getRecordPrice(),1};
        // With no prices loaded yet, another listener is registered so a later call can find
        // prices. This call then returns the record price with an upper count of 1000.
        if(mPriceMap == null || mPriceMap.size() == 0) {
            MyApplication.getInstance().addAnchorLoadListener(new MyApplication.AnchorLoadListener() {
                @Override
                public void onAnchorLoadComplete(List<AnchorDetail> list) {
                    mAnchorsDetail = list;
                    for(AnchorDetail detail : list){
                        if(mPriceMap == null){
                            mPriceMap = new HashMap<String, String>();
                        }
                        mPriceMap.put(detail.getAnchor().getName(), detail.getAnchor().getPrice());
                    }
                }
            });
            result[1]=1000;
            return result;
        }
        for(Map.Entry<String, String> entry : mPriceMap.entrySet()){
            if(entry.getKey().equals(anchorName)){
                // price tiers are "upperCount,price" pairs separated by '|'
                String[] prices = entry.getValue().split("\\|");
                // startCount holds the previous tier's upper bound, so each tier covers the
                // half-open range (previous bound, this bound]. Tiers must therefore be listed in
                // ascending order. Worked example with "100,5|500,4|1000,3" and requestCount 300:
                // the first tier fails (300 > 100), the second matches (100 < 300 <= 500), and the
                // result is {4, 500}.
                String startCount="0";
                int max = 0;
                int maxPrice = 0;
                for(String p : prices){
                    String[] price = p.split(",");
                    // A requestCount of zero or less never passes the first test, because the
                    // first lower bound is 0 and the test is strictly greater.
                    if(requestCount>Integer.parseInt(startCount) && requestCount<=Integer.parseInt(price[0])){
                        result[0] = Integer.parseInt(price[1]);
                        result[1] = Integer.parseInt(price[0]);
                        return result;
                    }
                    // The largest bound and its price are tracked as a fallback for counts beyond
                    // every tier.
                    if(Integer.parseInt(price[0]) > max) {
                        max = Integer.parseInt(price[0]);
                        maxPrice = Integer.parseInt(price[1]);
                    }
                    startCount = price[0];
                }
                // For the same tiers with requestCount 2000, no tier matches, max is 1000 and the
                // result is {3, 1000}. For requestCount 0, the test 0 > 1000 fails, so the default
                // record price and 1 stay.
                if(requestCount>max){
                    result[0]= maxPrice;
                    result[1]= max;
                }
            }
        }

        return result;
    }

    public ArrayList<LanguageItems> getLanguageAll() {
        return mLanguageAll;
    }

    /**
     * Returns the voice's position among voices of the same gender in its language group, in
     * catalogue order. For en-US, Kendra comes after Salli and Kimberly among the females, so she
     * gets 2, and Justin comes after Matthew among the males, so he gets 1. The voice's language
     * code must be a key of mPersonAllMap. A name that is not found in the group yields 0.
     */
    public int getVoicePersonIcon(VoicePerson voice){
        ArrayList< VoicePerson> persons = mPersonAllMap.get(voice.mLanguageCode);
        int maleIndex=0;
        int femaleIndex=0;
        for(VoicePerson person : persons){
            // The XOR is true when the genders differ, so voices of the other gender neither match
            // nor advance a counter.
            if(person.isMale() ^ voice.isMale()){
                continue;
            } else {
                if(person.mName.equals(voice.mName)){
                    return person.isMale() ? maleIndex:femaleIndex;
                } else {
                    if(person.isMale()){
                        maleIndex++;
                    } else {
                        femaleIndex++;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * When no language item matches the preference code, the list is left as it was, for example
     * the en-US fallback from construction.
     */
    public void refreshAnchorsList(){
        for(LanguageItems i : mLanguageAll){
            // The preference is read again on each comparison rather than from mLanguageCode,
            // which is only captured at construction.
            if(i.getLgCode().equals(AppPreferences.getInstance(mContext).getLanguageCode())){
                mAmzBasicArray.clear();
                mAmzBasicArray.addAll(i.getAnchors());
                break;
            }
        }
    }

    /**
     * Returns null when no catalogue voice has this name.
     */
    public String getLanguageCodeByName(String name)
    {
        for (VoicePerson p : mAmzBasicArrayAll)
        {
            if (p.mName.equals(name))
            {
                return p.mLanguageCode;
            }
        }
        return null;
    }

    public interface VoicePersonManageListener{
        void onPurcaseSuccess(String anchorName);
    }
}
