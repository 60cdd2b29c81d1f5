/*
 * Speaks text through Amazon Polly by turning it into PCM files one chunk at a time. After
 * AWSMobileClient initializes, a presigning client is built. Each startSynthesizer call cuts the
 * next chunk from mText, builds a presigned Polly URL for it and hands the URL to FileDownloader.
 * The download callbacks either keep the chunk and continue with the next one, or finish the run.
 * Chunk positions, counters, cancel flags and timing fields are shared with BaseSynthesizer, and a
 * callback counts only on the thread that issued its download.
 */
package com.my.texttomp3.bl.tts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.OutputFormat;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import com.amazonaws.services.polly.model.Voice;
import com.my.texttomp3.AppConfig;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.remote.EventLogger;
import com.my.texttomp3.bl.download.FileDownloader;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.utils.DeviceInfo;
import com.my.utils.log.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;

public class AmazonSynthesizer extends BaseSynthesizer implements FileDownloader.DownloadListener {

    private static final String TAG = "AmazonSynthesizer";

    private Context mContext;
    private AmazonPollyPresigningClient mClient;
    private List<Voice> voices;
    private String mCurrentText;
    // Thread of the current run's chunk; callbacks of a cancelled run that a new start overtook
    // arrive on another thread and are dropped.
    private volatile Thread mWorker;

    public AmazonSynthesizer(Context context) {
        super(context);
        mContext = context;
        isWorking = false;
        initSynthesizer();
    }

    private void initSynthesizer() {
        // mClient stays null until onResult runs; a chunk started before then throws inside the
        // try in startSynthesizer and is reported as a network error.
        AWSMobileClient.getInstance().initialize(mContext, new Callback<UserStateDetails>() {
            @Override
            public void onResult(final UserStateDetails userStateDetails) {

                mClient = new AmazonPollyPresigningClient(AWSMobileClient.getInstance());
                // A configured endpoint is used with one trailing slash stripped by the regex.
                if (AppConfig.getInstance().endpoint != null) mClient.setEndpoint(AppConfig.getInstance().endpoint.replaceAll("/$", ""));
                DebugLog.debug(TAG, "onResult: Created polly pre-signing client");

                new GetPollyVoices().execute();

            }

            @Override
            public void onError(final Exception e) {
                DebugLog.info(TAG, "onError: Initialization error" + e.getMessage());
            }
        });
    }

    @Override
    public void initSpeechParams() {
        DebugLog.info(TAG, "init speech params");
    }

    /**
     * Runs describeVoices off the main thread because it is a network call; a RuntimeException is
     * only logged.
     */
    private class GetPollyVoices extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            final DescribeVoicesRequest describeVoicesRequest = new DescribeVoicesRequest();
            try {
                 mClient.describeVoices(describeVoicesRequest).getVoices();
            } catch (RuntimeException e) {
                DebugLog.info(TAG, "Unable to get available voices. " + e.getMessage());
            }
            return null;
        }

    }

    @Override
    public void resumeSpeaking() {
        DebugLog.info(TAG, "resumeSpeaking");
        start(mTtsData);
    }

    @Override
    public void pauseSpeaking() {
        DebugLog.info(TAG, "pauseSpeaking");
        cancel();
    }

    /**
     * Writes the bytes of data in the platform default charset to prefix plus ".txt" in the
     * temporary directory, replacing an earlier file of that name; errors are printed, not thrown.
     */
    public static void save(String prefix, String data) {
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(AppDirs.getTmpDir(), prefix + ".txt");
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data.getBytes());
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        isWorking = false;
    }

    @Override
    public void stopSpeaking() {
        DebugLog.info(TAG, "stopSpeaking");
    }

    @Override
    public void startSynthesizer() {
        initSpeechParams();
        // Takes up to MAX_CHUNK_LENGTH characters from mEndIndex, then advances the window. With
        // 1000-character chunks, a 2500-character text yields [0,1000), [1000,2000), [2000,2500).
        int chunkLength = findSynthesizerLength(mText, mEndIndex, MAX_CHUNK_LENGTH);
        mCurrentText = mText.substring(mEndIndex, mEndIndex + chunkLength);
        // The range is reported only when the whole text is longer than one chunk's limit.
        if (mText.length() > MAX_CHUNK_LENGTH) {
            mSynthesizerManageListener.onSynthesizeRange(mEndIndex, chunkLength);
        }
        mStartIndex = mEndIndex;
        mEndIndex = mEndIndex + chunkLength;
        isWorking = true;
        // strip the literal pause markers
        String spokenText = mCurrentText.replace(DFLAG1, "").replace(DFLAG2, "");
        // The voice id is looked up from the voice name saved in preferences as each chunk starts,
        // so a change applies from the next chunk.
        String voiceId = VoicePersonManage.instance(mContext).getVoiceIdByName(AppPreferences.getInstance(mContext).getVoicePersonName());
        final SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest = new SynthesizeSpeechPresignRequest()
                .withText(getSynText(spokenText))
                .withVoiceId(voiceId)
                .withOutputFormat(OutputFormat.Pcm);
        // The presigned URL carries the request and its signature, so the audio is fetched by a
        // plain download rather than through the Polly client.
        URL presignedSynthesizeSpeechUrl = null;
        try {
            presignedSynthesizeSpeechUrl = mClient.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);
        } catch (Exception e) {
            DebugLog.info(TAG, "Network exception: " + e.getMessage());
            EventLogger.logSelectContent(mContext, "AmzonError: ",
                    DeviceInfo.getDeviceInfo() + " message: " + e.getMessage());
            mSynthesizerManageListener.onSynthesizeEnd(NetWorkError, mContext.getString(R.string.network_change_error));
            return;
        }
        // urlTime is measured only for the first chunk, from startTTSTime until the URL exists.
        if (isFirstFrame) {
            urlTime = SystemClock.elapsedRealtime() - startTTSTime;
        }
        mWorker = Thread.currentThread();
        // Chunk files in the temporary directory are named by mSynthesizerCount: "0.pcm" first,
        // then "1.pcm" after the first success.
        FileDownloader.getInstance().download(presignedSynthesizeSpeechUrl, AppDirs.getTmpDir(),
                mSynthesizerCount + ".pcm", this);
    }

    @Override
    public void onDownloadSuccess(File file) {
        if (Thread.currentThread() != mWorker) {
            return;
        }

        // First-frame time is taken before the cancel check, so it is recorded even for a chunk
        // that arrives after cancellation.
        if (isFirstFrame) {
            isFirstFrame = false;
            firstFrameTime = SystemClock.elapsedRealtime() - startTTSTime;
        }

        if (isCanceled) {
            isWorking = false;
            return;
        }

        // 当前合成文件到结尾
        if (mEndIndex + 1 > mText.length()) {
            // Reached once mEndIndex reaches the text length: for 2500 characters the third chunk
            // ends at 2500, and 2501 > 2500 finishes the run.
            changeSpeed(mSynthesizerCount + ".pcm", mCurrentText, true);
            changeFileToRawName();
            mSynthesizerManageListener.onSynthesizeBufferProgress(100);
            mTotalBufferProgress = 100;
            endTTSTime = SystemClock.elapsedRealtime() - startTTSTime;

            EventLogger.logSelectContent(mContext, "ttsSpendTime",
                    DeviceInfo.getDeviceInfo() + " Text length: " + mTtsData.text.length() +
                            " total time:" + endTTSTime + " play time: " + firstFrameTime + " url time:" + urlTime);
            end();
        } else {
            changeSpeed(mSynthesizerCount + ".pcm", mCurrentText, false);
            // Progress is the share of text before this chunk, so chunk two of 2500 characters
            // starts at 1000 and gives 40. The listener gets the raw value, 0 for the first chunk,
            // while mTotalBufferProgress is raised to at least 1.
            mSynthesizerManageListener.onSynthesizeBufferProgress(mStartIndex * 100 / mText.length());
            int bufferProgress = mStartIndex * 100 / mText.length();
            if (bufferProgress < 1) {
                bufferProgress = 1;
            }
            mTotalBufferProgress = bufferProgress;
            // The counter advances only after a chunk is kept, so the next download gets the next
            // file number before continueSynthesizer starts it.
            mSynthesizerCount++;
            continueSynthesizer();
        }
    }


    @Override
    public void onDownloading(int progress) {

        if (isCanceled) {
            return;
        }
    }

    @Override
    public void onDownloadFailed(Exception e) {
        DebugLog.info(TAG, "Download failed: " + e.getMessage());
        // A failure from another thread is logged above but changes no state.
        if (Thread.currentThread() != mWorker) {
            return;
        }
        isWorking = false;
        if (isCanceled) {
            return;
        }
        // Only a failure of the current, uncancelled run reaches the listener, as a network error.
        mSynthesizerManageListener.onSynthesizeEnd(NetWorkError, mContext.getString(R.string.network_change_error));
    }
}
