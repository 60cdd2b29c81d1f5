/*
 * Abstract text-to-speech base that drives a subclass-supplied engine and manages the PCM files
 * around it. start resets run state, wipes the temp directory and earlier outputs, then runs the
 * abstract startSynthesizer on a new thread; continueSynthesizer reruns it without resetting
 * anything. changeSpeed takes a chunk file from the temp directory, optionally speeds it with
 * SoundTouch, and appends it to synthesizer.pcm through appendSyncFile, which writes silence for
 * leading pause markers; on the last chunk that file becomes raw.pcm. end or
 * finishWhenBufferSuccess then record duration and write lyrics, and savePcmFileAndDeleteSrcFile
 * renames the outputs for the run.
 */
package com.my.texttomp3.bl.tts;

import android.content.Context;
import android.os.SystemClock;

import com.cokus.wavelibrary.utils.Pcm2Wav;
import com.my.texttomp3.base.soundtouch.SoundTouch;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.bl.lyric.LyricExporter;
import com.my.utils.audio.PcmUtils;
import com.my.utils.audio.ShortsToBytes;
import com.my.utils.BytesToShorts;
import com.my.utils.FileUtils2;
import com.my.utils.DateUtils;
import com.my.utils.text.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class BaseSynthesizer {
    /**
     * Half-second pause marker embedded in the text; its six characters are what substring(6)
     * skips in appendSyncFile and findSynthesizerLength, so the text and those offsets must change
     * together.
     */
    public static final String DFLAG1 = "[0.5S]";
    /**
     * One-second pause marker; its length of four matches the substring(4) skips elsewhere in this
     * class.
     */
    public static final String DFLAG2 = "[1S]";
    public static int MAX_CHUNK_LENGTH = 100;

    /*发音人选择错误*/
    public static final int VoicePersionChoiceError = 10000;
    /*网络请求失败*/
    public static final int NetWorkError = 10001;

    public abstract void initSpeechParams();

    protected Context mContext;

    public BaseSynthesizer() {
    }

    public BaseSynthesizer(Context context) {
        mContext = context;
    }

    /**
     * Bounds of the chunk being synthesized within mText; getTotalProgress uses their difference
     * as that chunk's share of the whole text.
     */
    public int mStartIndex, mEndIndex;
    public int mProgressIndex;
    protected String mText;
    public TtsData mTtsData;
    /**
     * Reset to 0 by start and cancel; changeSpeed sets it to 100 when the final chunk is appended
     * at normal speed.
     */
    public int mTotalBufferProgress;
    public int mBufferProgress;
    public boolean isWorking;//是否正在合成
    public boolean isCanceled;//是否取消


    /**
     * combineWithPcmFile reads 0.pcm through this number inclusive, so it holds the index of the
     * last chunk file rather than how many there are.
     */
    protected int mSynthesizerCount;
    protected long startTTSTime = 0, endTTSTime = 0;
    protected long firstFrameTime = 0, urlTime = 0;
    protected boolean isFirstFrame = true;

    public void start(TtsData ttsData) {
        // Runs first because it stamps filetime, which savePcmFileAndDeleteSrcFile later uses to
        // name the kept files.
        initTTSData(ttsData);

        // Needed before any writing: appendSyncFile appends to synthesizer.pcm when it exists, so
        // leftovers from a previous run would end up ahead of the new audio.
        clearPcmFile();


        initText(ttsData.text);
        mStartIndex = 0;
        mEndIndex = 0;
        mProgressIndex = 0;
        mSynthesizerCount = 0;
        mTotalBufferProgress = 0;
        mBufferProgress = 0;

        isWorking = true;
        isCanceled = false;

        // start returns without waiting for synthesis to finish.
        new Thread(new Runnable() {

            @Override
            public void run() {
                startSynthesizer();
            }
        }).start();
        startTTSTime = SystemClock.elapsedRealtime();
        isFirstFrame = true;
    }

    public void initText(String ttsText) {
        mText = ttsText;
    }

    /**
     * Mutates the passed TtsData in place: type is forced to 1, the voice name comes from
     * preferences, and both timestamps are taken now.
     */
    public void initTTSData(TtsData ttsData) {
        this.mTtsData = ttsData;
        this.mTtsData.type = 1;
        this.mTtsData.voiceName = AppPreferences.getInstance(mContext).getVoicePersonName();
        this.mTtsData.time = DateUtils.getCurrentTime();
        this.mTtsData.filetime = DateUtils.getFileTime();
    }

    public abstract void stopSpeaking();

    /**
     * Sets isCanceled and clears buffer progress before stopSpeaking, then marks the synthesizer
     * idle and reports a pause, not an end, to the listener if one is set.
     */
    public void cancel() {
        isCanceled = true;
        mTotalBufferProgress = 0;
        stopSpeaking();
        isWorking = false;
        if (mSynthesizerManageListener != null) {
            mSynthesizerManageListener.onSynthesizePause();
        }
    }

    public abstract void resumeSpeaking();

    public abstract void pauseSpeaking();

    public abstract void startSynthesizer();

    /**
     * Writes count identical blocks of silence built from an all-zero 1600-byte buffer
     * round-tripped through shorts; appendSyncFile uses 5 blocks for half a second and 10 for one
     * second. A null stream is replaced by a stream on synthesizer.pcm opened without append,
     * which truncates that file. Write failures are printed and the remaining blocks are still
     * attempted.
     */
    protected void addDelay(FileOutputStream outputStream, int count) {
        byte[] buffer = new byte[1600];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        short[] shorts = new short[1600];
        shorts = BytesToShorts.convert(buffer, 1600, shorts);

        for (int i = 0; i < count; i++) {
            buffer = ShortsToBytes.toBytes(shorts);
            try {
                if (null == outputStream) {
                    outputStream = new FileOutputStream(getSynthesizerPcmFilePath());

                }
                outputStream.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //根据语速调整音频
    public void changeSpeed(String srcFileName, String synText, boolean isFinish) {

        Pcm2Wav converter = new Pcm2Wav();
        // The stored speed is a string where 50 means no change; a non-numeric value throws
        // NumberFormatException out of this method, since parsing happens outside the try.
        int progress = Integer.parseInt(AppPreferences.getInstance(mContext).getVoiceSpeed());
        if (progress != 50) {
            try {
                // For any other speed the chunk is converted to WAV, SoundTouch writes the
                // adjusted result to a .speed file beside it, and appendSyncFile then skips that
                // file's header.
                converter.convertAudioFiles(AppDirs.getTmpDir() + srcFileName, AppDirs.getTmpDir() + srcFileName + ".wav");

                SoundTouch soundTouch = new SoundTouch();
                // Linear mapping, e.g. 0 gives 0.6, 50 gives exactly 1.0 (the case skipped above),
                // 100 gives 1.4.
                float speed = 0.6f + progress / 125.0f;
                soundTouch.setSpeed(speed);

                soundTouch.processFile(AppDirs.getTmpDir() + srcFileName + ".wav", AppDirs.getTmpDir() + srcFileName + ".speed");
                appendSyncFile(new File(AppDirs.getTmpDir() + srcFileName + ".speed"), new File(getSynthesizerPcmFilePath()), synText, true);
                // isFinish marks the last chunk; only then is synthesizer.pcm moved to raw.pcm.
                // This branch leaves mTotalBufferProgress unchanged.
                if (isFinish) {
                    changeFileToRawName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                // At normal speed the chunk PCM is appended as is, with no header skip.
                appendSyncFile(new File(AppDirs.getTmpDir() + srcFileName), new File(getSynthesizerPcmFilePath()), synText, false);
                if (isFinish) {
                    changeFileToRawName();
                    mTotalBufferProgress = 100;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Appends appendFile's bytes to writeFile, creating it if absent. synText is only read for its
     * leading pause markers, which become silence written before the audio.
     */
    public void appendSyncFile(File appendFile, File writeFile, String synText, boolean isTransform) throws IOException {
        FileOutputStream outputStream;
        if (!writeFile.exists()) {
            writeFile.createNewFile();
            outputStream = new FileOutputStream(writeFile);
        } else {
            outputStream = new FileOutputStream(writeFile, true);
        }
        /*
         * 处理文本开头的停顿标识：0.5秒写入5段静音，1秒写入10段静音
         */
        while (synText.startsWith(DFLAG1) || synText.startsWith(DFLAG2)) {

            if (synText.startsWith(DFLAG1)) {
                addDelay(outputStream, 5);
                // Each pass strips exactly one marker, so the loop ends once the text no longer
                // starts with one; e.g. "[1S][0.5S]hi" writes 10 blocks and then 5.
                synText = synText.substring(6);
            } else if (synText.startsWith(DFLAG2)) {
                addDelay(outputStream, 10);
                synText = synText.substring(4);
            }
        }

        FileInputStream fis = new FileInputStream(appendFile);
        BufferedInputStream in = new BufferedInputStream(fis);

        // Wraps the same outputStream, so the silence written above stays ahead of the appended
        // audio in the file.
        BufferedOutputStream bs = new BufferedOutputStream(outputStream);

        byte[] buffer = new byte[5120];

        if (isTransform) {//转换后的文件跳过开头54个字节
            // 44 bytes is the canonical WAV header size; 10 further bytes are skipped on top of
            // it.
            in.skip(44 + 10);
        }

        int count;
        while ((count = in.read(buffer)) != -1) {
            bs.write(buffer, 0, count);
        }
        bs.flush();
        in.close();
        bs.close();
        outputStream.close();
        fis.close();
    }

    /**
     * Deletes the whole temp directory, then recreates it so later writes into it have a parent;
     * the three final outputs in the voice data directory are removed too.
     */
    public void clearPcmFile() {
        FileUtils2.deleteFile(AppDirs.getTmpDir());
        File file = new File(AppDirs.getTmpDir());
        if (!file.exists()) {
            file.mkdirs();
        }

        FileUtils2.deleteFile(getRawPcmFilePath());
        FileUtils2.deleteFile(getMixPcmFilePath());
        FileUtils2.deleteFile(getLrcFilePath());
    }

    /**
     * Working file that chunks are appended to during a run; changeFileToRawName moves it to
     * raw.pcm.
     */
    public String getSynthesizerPcmFilePath() {
        return AppDirs.getTmpDir() + "synthesizer.pcm";
    }

    /**
     * Fixed names in the voice data directory for the current run; savePcmFileAndDeleteSrcFile
     * gives them the run's filetime prefix.
     */
    public String getRawPcmFilePath() {
        return AppDirs.getVoiceDataDir() + "raw.pcm";
    }

    public String getMixPcmFilePath() {
        return AppDirs.getVoiceDataDir() + "mix.pcm";
    }

    public String getLrcFilePath() {
        return AppDirs.getVoiceDataDir() + "lrc.lrc";
    }

    /*将字符串中的特殊符号替换为逗号*/
    public String getSynText(String srcText) {
        String text = srcText;
        try {
            // 将换行符和特殊符号替换为逗号
            text = text.replaceAll("\n", ",");
            text = text.replaceAll("｀", ",");
            text = text.replaceAll("～", ",");
            text = text.replaceAll("！", ",");
            text = text.replaceAll("@", ",");
            text = text.replaceAll("＃", ",");
            text = text.replaceAll("¥", ",");
            text = text.replaceAll("％", ",");
            // Matches the two-ellipsis sequence as a unit; a lone ellipsis character is left as
            // is.
            text = text.replaceAll("……", ",");
            text = text.replaceAll("&", ",");
            text = text.replaceAll("＊", ",");
            text = text.replaceAll("（", ",");
            text = text.replaceAll("）", ",");
            text = text.replaceAll("＋", ",");
            text = text.replaceAll("—", ",");
            text = text.replaceAll("[：]", ",");
            text = text.replaceAll("？", ",");
            text = text.replaceAll("／", ",");
            text = text.replaceAll("｜", ",");
            text = text.replaceAll("[《]", ",");
            text = text.replaceAll("[》]", ",");
            text = text.replaceAll("[；]", ",");
            text = text.replaceAll("[。]", ",");

            text = text.replaceAll("~", ",");
            text = text.replaceAll("!", ",");
            text = text.replaceAll("@", ",");
            text = text.replaceAll("#", ",");
            text = text.replaceAll("[$]", ",");
            text = text.replaceAll("%", ",");
            text = text.replaceAll("&", ",");
            text = text.replaceAll("\\^", ",");
            text = text.replaceAll("[:]", ",");
            text = text.replaceAll("[?]", ",");
            text = text.replaceAll("[*]", ",");
            text = text.replaceAll("[(]", ",");
            text = text.replaceAll("[)]", ",");
            text = text.replaceAll("[-]", ",");
            text = text.replaceAll("[+]", ",");
            text = text.replaceAll("[|]", ",");
            text = text.replaceAll("[<]", ",");
            text = text.replaceAll("[>]", ",");
            text = text.replaceAll("[;]", ",");
        } catch (Exception e) {
        }

        return text;
    }

    /*计算本次合成的文本长度，遇到停顿标识时截断*/
    public int findSynthesizerLength(String text, int position,
                                     int synthesizerLength) {
        long surplusLength;
        if (text.length() - position > synthesizerLength) {
            // When more text remains than the limit, the window length comes from
            // StringUtils.getValidLength and is clamped to the limit below.
            surplusLength = StringUtils.getValidLength(text.substring(position, position
                    + synthesizerLength));
        } else {
            surplusLength = text.length() - position;

        }
        surplusLength = surplusLength > synthesizerLength ? synthesizerLength
                : surplusLength;
        String subText = text.substring(position, (int) surplusLength
                + position);

        int preLength = 0;
        // Both ifs can fire in one pass, so mixed runs like [0.5S][1S] are consumed; preLength
        // keeps later indexes relative to position.
        while (subText.startsWith(DFLAG1) || subText.startsWith(DFLAG2)) {
            if (subText.startsWith(DFLAG1)) {
                subText = subText.substring(6);
                preLength += 6;
            }
            if (subText.startsWith(DFLAG2)) {
                subText = subText.substring(4);
                preLength += 4;
            }
        }

        int firstPosition = -1;
        if (subText.contains(DFLAG1)) {
            firstPosition = subText.indexOf(DFLAG1) + preLength;
        }

        int secondPosition = -1;
        if (subText.contains(DFLAG2)) {
            secondPosition = subText.indexOf(DFLAG2) + preLength;
        }

        // The nearer of the two markers wins; with neither, the whole window is the chunk.
        if (-1 != firstPosition && -1 != secondPosition) {
            return firstPosition < secondPosition ? firstPosition
                    : secondPosition;
        } else if (-1 != firstPosition) {
            return firstPosition;
        } else if (-1 != secondPosition) {
            return secondPosition;
        } else {
            return (int) surplusLength;
        }
    }

    /*保存pcm文件，删除原始文件*/
    public void savePcmFileAndDeleteSrcFile() {
        // Without TtsData there is no filetime to name files with, so nothing is moved.
        if (null == mTtsData) {
            return;
        }

        // Each output is moved only if its source exists, and its TtsData field is set only after
        // a successful move, so on failure the field keeps its prior value.
        String rawPcmFile = String.format("%s%sraw.pcm", AppDirs.getVoiceDataDir(), mTtsData.filetime);
        String srcRawPcmFile = getRawPcmFilePath();
        if (FileUtils2.exists(srcRawPcmFile)) {
            File file1 = new File(srcRawPcmFile);
            File file2 = new File(rawPcmFile);
            try {
                FileUtils2.moveFile(file1, file2);
                mTtsData.rawPcmFileName = rawPcmFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // The mix file is handled only when background music is enabled; otherwise mix.pcm stays
        // under its fixed name.
        if (AppPreferences.getInstance(mContext).isBackgroundMusic()) {
            String mixPcmFileName = String.format("%s%smix.pcm", AppDirs.getVoiceDataDir(), mTtsData.filetime);
            String srcMixPcmFile = getMixPcmFilePath();
            if (FileUtils2.exists(srcMixPcmFile)) {
                File file1 = new File(srcMixPcmFile);
                File file2 = new File(mixPcmFileName);
                try {
                    FileUtils2.moveFile(file1, file2);
                    mTtsData.mixPcmFileName = mixPcmFileName;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String lrcFileName = String.format("%s%slrc.lrc", AppDirs.getVoiceDataDir(), mTtsData.filetime);
        String srcLrcFile = getLrcFilePath();
        if (FileUtils2.exists(srcLrcFile)) {
            File file1 = new File(srcLrcFile);
            File file2 = new File(lrcFileName);
            try {
                FileUtils2.moveFile(file1, file2);
                mTtsData.lrcFileName = lrcFileName;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Concatenates temp chunk files 0.pcm through mSynthesizerCount.pcm into raw.pcm, deleting
     * each after copying. Writing starts at offset 0 without truncation; clearPcmFile removes any
     * earlier raw.pcm at the start of a run. A missing chunk file throws, which is caught and ends
     * the loop with later chunks left in place.
     */
    public void combineWithPcmFile() {
        String tmpDir = AppDirs.getTmpDir();
        String saveFile = getRawPcmFilePath();

        try (RandomAccessFile raf = new RandomAccessFile(saveFile, "rw")) {
            byte[] buffer = new byte[5 * 1024];
            for (int i = 0; i <= mSynthesizerCount; i++) {
                String appendFile = String.format("%s%d.pcm", tmpDir, i);
                RandomAccessFile append = new RandomAccessFile(appendFile, "r");
                int count;
                while ((count = append.read(buffer)) != -1) {

                    raf.write(buffer, 0, count);
                }
                append.close();
                FileUtils2.deleteFile(appendFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void changeFileToRawName() {
        String srcTmp = getSynthesizerPcmFilePath();
        String rawPcm = getRawPcmFilePath();

        File tmp = new File(srcTmp);
        File raw = new File(rawPcm);
        // Called again once the file is already moved (last chunk, buffer complete): keep raw.pcm.
        if (!tmp.exists()) return;
        try {
            FileUtils2.moveFile(tmp, raw);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * May be null: cancel checks for that, but end calls it directly, so a listener must be set
     * before end runs.
     */
    protected SynthesizerManageListener mSynthesizerManageListener;

    public final void setSynthesizerManageListener(
            SynthesizerManageListener synthesizerManageListener) {
        mSynthesizerManageListener = synthesizerManageListener;
    }

    /**
     * In this class, end reports status 0 with an empty message, and cancel reports
     * onSynthesizePause.
     */
    public interface SynthesizerManageListener {
        public void onSynthesizeRange(int startIndex, int endIndex);// 当前合成文本

        public void onSynthesizeBufferProgress(int progress);

        public void onSynthesizePlaying();

        public void onSynthesizePause();

        public void onSynthesizePlayProgress(int progress);

        public void onSynthesizeEnd(int status, String errorMessage);
    }

    /**
     * Expects mTtsData set and raw.pcm in place. Duration comes from raw.pcm's byte size via
     * PcmUtils, lyrics for the whole mText are written to lrc.lrc using it, and the listener is
     * told of success.
     */
    public void end() {
        mTtsData.duration = PcmUtils.calcDuration(FileUtils2.getFileSize(getRawPcmFilePath()), 16, 16000);

        LyricExporter.writeLyrics(getLrcFilePath(), mText, mTtsData.duration);
        mSynthesizerManageListener.onSynthesizeEnd(0, "");
    }

    /**
     * Same bookkeeping as end, but moves synthesizer.pcm to raw.pcm first and notifies no
     * listener; the guard in changeFileToRawName makes that move a no-op if it already happened.
     */
    public void finishWhenBufferSuccess() {
        changeFileToRawName();

        mTtsData.duration = PcmUtils.calcDuration(FileUtils2.getFileSize(getRawPcmFilePath()), 16, 16000);

        LyricExporter.writeLyrics(getLrcFilePath(), mText, mTtsData.duration);
    }

    /**
     * Maps a progress percentage for the current chunk onto the whole text: progress times the
     * chunk's share of the text, plus the percentage before mStartIndex. Example: 200 characters,
     * chunk 50..100, progress 40 gives 40 × 0.25 + 25 = 35.
     */
    public int getTotalProgress(int progress) {
        int textLength = mText.length();
        double result = (double) progress * ((double) (mEndIndex - mStartIndex) * 1.0 / (double) textLength) +
                (double) mStartIndex * 1.0 / (double) mText.length() * 100;


        return (int) (result);
    }

    /**
     * Reruns startSynthesizer on a new thread without resetting indices, counters, flags or files,
     * unlike start.
     */
    public void continueSynthesizer(){

        new Thread(){

            @Override
            public void run() {
                startSynthesizer();
            }
        }.start();
    }

}
