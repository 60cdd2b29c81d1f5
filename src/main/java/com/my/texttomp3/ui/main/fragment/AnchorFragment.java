/*
 * Shows voices grouped by language in an expandable list and reacts to two actions on a voice.
 * Tapping a voice opens its detail screen with the voice name as "voice_id". The adapter's make
 * action selects that voice, stages its sample text for the TTS screen and opens that screen. The
 * whole view tree is built in onCreate and onCreateView only returns it, so the list and adapter
 * exist before the view is attached. Each action first pauses any preview the adapter is playing.
 */
package com.my.texttomp3.ui.main.fragment;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.LanguageItems;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.tts.VoicePerson;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.ui.main.AnchorDetailActivity;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.texttomp3.ui.tts.VoiceListAdapter2;
import com.my.utils.PrefsHelper;

import java.util.ArrayList;

public class AnchorFragment extends Fragment implements ExpandableListView.OnChildClickListener  ,VoiceListAdapter2.OnMakeClickListener {

    private ExpandableListView listView;
    private VoiceListAdapter2 languageAdapter;
    private View rootView;
    private ArrayList<LanguageItems> languages;

    /**
     * Returns "" when the voice is null or no matching string resource exists, so callers always
     * get a non-null text; language code "en-US" with id "F1" gives the resource name
     * "sample_en_us_f1".
     */
    String getSampleText(VoicePerson person) {
        if (person ==null)
            return "";

        // Sample text is looked up as a string resource named after the voice's language and id
        String resourceName = "sample_"+person.mLanguageCode.replace("-", "_").toLowerCase()+"_"+person.mId.toLowerCase();

        // getIdentifier returns 0 when no resource of that name and type exists.
        int resourceId = getResources().getIdentifier(resourceName, "string", getContext().getPackageName());
        if (resourceId == 0) {
            return "";
        }
        return getString(resourceId);
    }

    @Override
    public void onMakeClick(String voiceId) {
        stopPreview();

        // person is null if the name is unknown, and getSampleText then gives "".
        VoicePerson person = VoicePersonManage.instance(getContext()).getVoicePersonByName(voiceId);
        String sampleText = getSampleText(person);

        // Choosing a different voice resets the speed to 50, while choosing the current voice
        // again keeps the saved speed.
        if (!AppPreferences.getInstance(getContext()).getVoicePersonName().equals(voiceId)) {
            AppPreferences.getInstance(getContext()).setVoicePersonName(voiceId);
            AppPreferences.getInstance(getContext()).setVoiceSpeed(50);
        }

        // With the clipboard enabled the sample goes to the system clipboard; otherwise it is
        // stored under "tts_text", with "tts_position" holding its length, so a 42-character
        // sample stores "42".
        if (AppPreferences.getInstance(getContext()).isClipboardEnable()){
            ClipboardManager clipboardManager = (ClipboardManager)getContext().getSystemService(getContext().CLIPBOARD_SERVICE);
            clipboardManager.setText(sampleText);
        } else {
            PrefsHelper.getInstance(getContext()).putString("tts_text", sampleText);
            PrefsHelper.getInstance(getContext()).putString("tts_position", String.valueOf(sampleText.length()));
        }
        startActivity(new Intent(getActivity(), TTSActivity.class));
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        stopPreview();

        Intent intent = new Intent(getActivity(), AnchorDetailActivity.class);
        // Group and child positions index the same languages list that the adapter shows, so both
        // must stay in step.
        intent.putExtra("voice_id", languages.get(groupPosition).getAnchors().get(childPosition).mName);
        startActivity(intent);
        // Returning false leaves the click marked as not handled.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with the activity's viewpager as parent for layout params but not attached
        // (false); onCreateView hands it to the fragment manager.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.activity_language_choose, (ViewGroup) getActivity().findViewById(R.id.viewpager), false);
        // The next, help and back controls of this layout are hidden and its title is replaced.
        rootView.findViewById(R.id.next).setVisibility(View.GONE);
        TextView title = (TextView)rootView.findViewById(R.id.title);
        title.setText(R.string.title_anchor);
        rootView.findViewById(R.id.help).setVisibility(View.GONE);
        rootView.findViewById(R.id.back).setVisibility(View.GONE);

        listView = rootView.findViewById(R.id.language_listview);
        languages = VoicePersonManage.instance(getContext()).getLanguageAll();
        languageAdapter = new VoiceListAdapter2(languages, getContext());
        languageAdapter.setListener(this);
        // Passing false keeps the adapter's make control shown, and a tap on it calls onMakeClick
        // through the listener set above.
        languageAdapter.setHideMake(false);
        listView.setAdapter(languageAdapter);
        listView.setOnChildClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void stopPreview(){
        // Does nothing until onCreate has created the adapter.
        if(languageAdapter != null) {
            languageAdapter.pausePlayback();
        }
    }

}
