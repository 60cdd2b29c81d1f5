/*
 * Describes one text-to-speech work: the source text, chosen voice and background music, generated
 * file names, remote URLs and purchase flags. Its methods derive the works-directory paths for the
 * MP3 and lyric files, and turn duration into a localized hours, minutes and seconds string.
 */
package com.my.texttomp3.bl.database;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.storage.AppDirs;

import java.io.Serializable;

public class TtsData implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable after field changes.
	 */
	private static final long serialVersionUID = 3178760972923313283L;
	public int id;
	public int type = 1;

	public String text;

	public int textLength;

	public String title;

	public String desc;

	public String voiceName;

	public String bgMusicName;

	public String time;

	public String filetime;

	public float duration;

	public String rawPcmFileName;// 原始pcm文件名

	public String mixPcmFileName;

	public String mp3worksName;

	public String lrcFileName;

	public String ossMp3Url;

	public String ossLrcUrl;

	public String shareUrl;

	public int status;

	public boolean mp3Purchased = true;

	public boolean lrcPurchased = true;

	public boolean available = true;

	public String language;

	public boolean free;

	public boolean charged;

	public String defaultTitle;

	public String getMp3WorksPath() {
		return String.format("%s/%s", AppDirs.getWorksDir(), this.mp3worksName);
	}

	public String getLrcWorksPath() {
		String workName = this.getLrcFileName();
		String workPath = AppDirs.getWorksDir();
		String workPathName = String.format("%s/%s", workPath, workName);
		return workPathName;
	}

	/**
	 * Uses title when it is non-empty, else time; a null time yields "null.lrc" because
	 * String.format prints null as text.
	 */
	public String getLrcFileName() {
		String name = String.format("%s.lrc", this.time);
		if (this.title != null && !this.title.isEmpty()) {
			name = String.format("%s.lrc", this.title);
		}
		return name;
	}

	public String formatDuration() {
		long second = 1000L;

		// duration is taken as milliseconds and truncated, since it is divided by 1000 below.
		long duration = (long) this.duration;
		long hours = 0, minutes = 0, seconds = 0;

		String hourstr = MyApplication.getInstance().getString(
				R.string.hour);
		String minstr = MyApplication.getInstance().getString(
				R.string.minute);
		String secondstr = MyApplication.getInstance().getString(
				R.string.second);
		String durationStr = "";

		seconds = duration / second;
		// Carries are strict: 60 s stays 60 s and 60 min stays 60 min; only values above 60 roll
		// over.
		if (seconds > 60) {
			minutes = (seconds / 60);
			seconds = (seconds % 60);
		}

		if (minutes > 60) {
			hours = minutes / 60;
			minutes = minutes % 60;
		}

		// Example: 3725000 ms gives 3725 s, then 62 min 5 s, then 1 h 2 min 5 s, so the hours
		// branch sets the final text; under one second the result is empty.
		if (hours == 0 && minutes == 0 && seconds != 0) {
			durationStr = seconds + secondstr;
		}

		// Once minutes are non-zero, seconds are shown even when zero; 120000 ms gives 2 minutes
		// and 0 seconds.
		if (hours == 0 && minutes != 0) { // 不显示小时
			durationStr = minutes + minstr + " " + seconds + secondstr;
		}

		if (hours != 0) {
			durationStr = hours + hourstr + " " + minutes + minstr + " "
					+ seconds + secondstr;
		}
		return durationStr;
	}

	@Override
	public String toString() {
		return "TTSData{" + "ID=" + id + ", type=" + type + ", text='" + text
				+ '\'' + ", textLength=" + textLength + ", title='" + title
				+ '\'' + ", desc='" + desc + '\''
				+ ", rawPcmFileName='" + rawPcmFileName + '\''
				+ ", mixPcmFileName='" + mixPcmFileName + '\''
				+ ", lrcFileName='" + lrcFileName + '\'' + ", voiceName='"
				+ voiceName + '\'' + ", bgMusicName='" + bgMusicName + '\''
				+ ", time='" + time + '\'' + ", filetime='" + filetime + '\''
				+ ", duration=" + duration + ", ossMp3Url='" + ossMp3Url + '\''
				+ ", ossLrcUrl='" + ossLrcUrl + '\'' + ", shareUrl='"
				+ shareUrl + '\'' + ", mp3Purchased=" + mp3Purchased
				+ ", lrcPurchased=" + lrcPurchased + ", mp3worksName='"
				+ mp3worksName + '\'' + ", language='" + language + '\'' + '}';
	}
}
