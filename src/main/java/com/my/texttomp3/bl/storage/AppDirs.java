/*
 * Builds the app's storage paths, most of them under a "texttomp3" root on the SD card path that
 * is fixed when the class loads. Each directory getter returns the path with a trailing separator,
 * so callers append a file name directly. Only createRootDir and getSampleFile create directories;
 * the other getters just build strings.
 */
package com.my.texttomp3.bl.storage;

import android.os.Environment;

import com.my.utils.AppUtils;
import com.my.utils.FileNames;
import com.my.utils.log.DebugLog;

import java.io.File;

public class AppDirs {
	public static final char separator = File.separatorChar;

	/**
	 * Evaluated once at class load, so a later change of the SD card path is not picked up.
	 */
	private static final String appRootPath = AppUtils.getSdCardPath() + separator + "texttomp3";

	public static String samplesDirName = "samples";
	public static String voiceDataDirName = "voicedata";
	public static String imageDirName = "img";
	public static String confDirName = "conf";
	public static String logDirName = "log";
	public static String musicDirName = "music";
	public static String tmpDirName = "tmp";
	public static String worksDirName = "works";	//mp3作品存放的目录

	private static String rootPath = appRootPath;

	/**
	 * Makes sure the samples directory exists, converts the name with FileNames.toFileName and
	 * appends it to the directory.
	 */
	public static String getSampleFile(String sampleName){
		String samples = getSamplesDir();
		File fdir = new File(samples);
		if(!fdir.exists()){
			fdir.mkdirs();
		}
		sampleName = FileNames.toFileName(sampleName);
		return samples + sampleName;
	}

	public static void createRootDir(){
		File froot = new File(rootPath);
		// Logs only when the directory is absent and mkdirs fails; an existing directory is left
		// as is.
		if (!froot.exists() && !froot.mkdirs()) {
			DebugLog.log("CommonConfig", "initRootPath fail！");
		}
	}

	public static String getSamplesDir() {

		return rootPath + separator + samplesDirName + separator;
	}

	public static String getLogDir() {

		return rootPath + separator + logDirName + separator;
	}

	public static String getVoiceDataDir() {
		return rootPath + separator + voiceDataDirName + separator;
	}

	public static String getChargeDataFile() {
		return rootPath + separator + confDirName + separator
				+ ".charge.data";
	}
	public static String getConsumeCacheFile() {
		return rootPath + separator + confDirName + separator
				+ ".consume_cache.data";
	}

	public static String getConfDir(){
		return rootPath + separator
				+ confDirName + separator;
	}
	public static String getLanguageDemoFile(){
		return rootPath + separator + confDirName + separator
				+ "language_demo.xml";
	}
	public static String getAnchorsFile() {
		return rootPath + separator + confDirName + separator
				+ "anchors.data";
	}
	/**
	 * Uses a separate root on external storage, not rootPath.
	 */
	public static String getExternalRootDir() {
		return Environment.getExternalStorageDirectory() + "/0_TexttoMp3/";
	}
	public static String getMusicDir() {
		return rootPath + separator
				+ musicDirName + separator;
	}
	public static String getImageDir() {
		return rootPath + separator + imageDirName + separator;
	}
	public static  String getTmpDir() {
		return rootPath + separator + tmpDirName + separator;
	}
	public static  String getWorksDir() {
		return rootPath + separator + worksDirName + separator;
	}
	// lyrics of works that come from the server are kept beside the works
	public static String getLrcDir() {
		return getWorksDir();
	}
	// local cache file of a remote MP3
	public static String getLocalPath(String url) {
		// The same URL always maps to the same MD5-named .mp3 in the tmp directory, so a cached
		// download can be found again.
		return getTmpDir() + new com.lidroid.xutils.cache.MD5FileNameGenerator().generate(url) + ".mp3";
	}
}
