/*
 * Builds one gallery page per anchor and plays each anchor's preview through one shared
 * AudioPlayer. instantiateItem inflates a page and posts message 1 to a handler for that page,
 * which fills in name, country and character and wires up the play area. When the anchor's name is
 * null, an AnchorDetailRequest is made first, and on success the result is appended as JSON to the
 * anchors file before the same bind. currentView holds the play area tapped last. The player
 * callbacks switch its progress wheel and play button, and PlayCallback tells the host when a
 * preview starts loading and when a page is bound.
 */
package com.my.texttomp3.ui.main;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.base.audio.AudioPlayer;
import com.my.texttomp3.bl.bizinterface.AnchorDetailRequest;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetail;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.utils.DeviceInfo;
import com.my.utils.FileUtils2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnchorViewPagerAdapter extends PagerAdapter implements AudioPlayer.PlayerListener {
	private static final String TAG = "AnchorViewPagerAdapter";
	private Context context;
	private Map<Integer, View> viewCache = new HashMap<>();
	List<AnchorDetail> details;
	private PlayCallback listener;
	private AudioPlayer player;
	/**
	 * Set true by onLoading and false by onCompleted and onPaused. The click handler reads it to
	 * decide whether to stop the player before the next play.
	 */
	private boolean isPlaying = false;
	private View currentView;
	private VoicePersonManage voiceManager;

	public AnchorViewPagerAdapter(Context context, List<AnchorDetail> details,
			PlayCallback listener) {
		this.context = context;
		this.details = details;
		this.listener = listener;
		player = new AudioPlayer();
		player.setListener(this);
		voiceManager = VoicePersonManage.instance(context);
	}

	@Override
	public void onLoading() {
		// Tells the host first, so it pauses sample playback, then swaps the play button for the
		// progress wheel.
		isPlaying = true;
		if (listener != null) {
			listener.onPlayRequested();
		}
		currentView.findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);
		currentView.findViewById(R.id.play_btn).setVisibility(View.GONE);
	}

	@Override
	public void onReady() {
		currentView.findViewById(R.id.progress_wheel).setVisibility(
				View.GONE);
		currentView.findViewById(R.id.play_btn).setVisibility(
				View.VISIBLE);
		((ImageView) currentView.findViewById(
				R.id.play_btn)).setImageResource(R.drawable.anchor_play);
	}

	@Override
	public void onCompleted() {
		isPlaying = false;
	}

	@Override
	public void onPaused() {
		isPlaying = false;
		if (currentView == null)
			return;
		currentView.findViewById(R.id.play_btn).setVisibility(
				View.VISIBLE);
		((ImageView) currentView.findViewById(
				R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view; viewCache keeps its entry for the position.
		container.removeView((View) object);
	}

	public void stopPlayback() {
		// Acts only while the player reports playing, and resets the current button to the
		// play_btn image.
		if (player.isPlaying()){
			player.stop();
			if (currentView == null)
				return;
			currentView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
			((ImageView) currentView.findViewById(R.id.play_btn)).setImageResource(R.drawable.play_btn);
		}
	}

	@Override
	public int getCount() {
		if (details != null)
			return details.size();
		else
			return 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		final ViewHolder holder = new ViewHolder();

		// Inflated without a parent and attached to the container once the binding is set up.
		final View convertView = LayoutInflater.from(MyApplication.getAppContext()).inflate(R.layout.anchor_page, null);
		holder.nameText = (TextView)convertView.findViewById(R.id.anchor_name);
		holder.countryText = (TextView)convertView.findViewById(R.id.country);
		holder.descText = (TextView)convertView.findViewById(R.id.desc);
		holder.playLayout = (RelativeLayout)convertView.findViewById(R.id.play_layout);
		holder.iconView = (ImageView)convertView.findViewById(R.id.icon);

		final AnchorDetail detail = details.get(position);

		holder.iconView.setImageResource(DeviceInfo.getLanguageIcon(VoicePersonManage
				.instance(context).getLanguageCodeByName(
						detail.getAnchor().getName())));

		// Each page gets its own handler, which captures that page's holder, so message 1 binds
		// this page's views only.
		final Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				String displayName;
				AnchorDetail.AnchorBean anchor;
				switch (msg.what) {
				case 1:
					displayName = msg.obj.toString();
					// The detail is looked up again by name; if VoicePersonManage does not have
					// it, the page is left unbound.
					if (voiceManager.getAnchorDetailByName(displayName) == null){
						return;
					}
					anchor = voiceManager
							.getAnchorDetailByName(displayName).getAnchor();
					holder.nameText.setText(anchor.getName());
					holder.countryText.setText(anchor.getCountry());
					holder.descText.setText(anchor.getCharacter());
					// The display name stored as the tag picks the preview URL and tells whether a
					// tap is on the page that is already current.
					holder.playLayout.setTag(displayName);
					holder.playLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The previous play area goes back to its paused look before the new
							// tap is handled.
							if (currentView != null) {
								currentView.findViewById(
										R.id.play_btn).setVisibility(
										View.VISIBLE);
								currentView.findViewById(
										R.id.progress_wheel)
										.setVisibility(View.GONE);
								((ImageView) currentView
										.findViewById(R.id.play_btn))
										.setImageResource(R.drawable.anchor_pause);
							}
							// While something plays, a tap stops it. A tap on the same page then
							// returns, so it works as a stop toggle; a tap on another page goes on
							// to play that anchor.
							if (isPlaying && currentView != null) {
								if (player != null)
									player.stop();
								if (v.getTag().equals(currentView.getTag()))
									return;
							}
							// This view becomes currentView before play, so the player callbacks
							// update the page that was just tapped.
							currentView = v;
							String displayName = v.getTag().toString();
							player.play(voiceManager.getAnchorDetailByName(displayName).getAnchor().getUrl());
						}
					});
					break;
				}
			}
		};
		if (detail.getAnchor().getName() == null) {
			AnchorDetailRequest request = new AnchorDetailRequest(context);
			request.getAnchorDetail(
					new AnchorDetailRequest.AnchorDetailCallback() {
						@Override
						public void onSuccess(AnchorDetail result) {
							// The fetched detail is appended to the anchors file as one JSON line.
							String json = new Gson().toJson(result);
							FileUtils2.writeFile(AppDirs.getAnchorsFile(),
									json+"\n", true);
							
							Message msg = handler.obtainMessage(1);
							msg.obj = result.getAnchor().getName();
							msg.sendToTarget();
							if (listener != null)
								listener.onItemReady();
						}

						@Override
						public void onError(String error) {

						}
					}, detail.getAnchor().getName());
		} else {
			// The name is known, so the page is bound right away through the same handler path.
			Message msg = handler.obtainMessage(1);
			msg.obj = detail.getAnchor().getName();
			msg.sendToTarget();
			if (listener != null)
				listener.onItemReady();
		}
		viewCache.put(position, convertView);
		container.addView(convertView);
		return convertView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	private static class ViewHolder {
		TextView nameText;
		TextView countryText;
		TextView descText;
		public RelativeLayout playLayout;
		ImageView iconView;
	}

	public interface PlayCallback {
		public void onPlayRequested();

		public void onItemReady();
	}
}
