/*
 * Foreground service that records microphone audio into numbered PCM files, driven by
 * RecordCommand events on the RxBus "record" tag. It registers with the bus on its first start
 * command and unregisters on destroy. Command 1 sets up the recorder, empties the temporary
 * directory and starts file 0; command 2 starts the file of a given index; command 3 stops. Every
 * captured buffer is posted back on the same tag as RecordData.
 */
package com.my.texttomp3.bl.rxbus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;

import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.my.utils.FileUtils2;
import com.my.texttomp3.bl.storage.AppDirs;

import tech.oom.idealrecorder.IdealRecorder;
import tech.oom.idealrecorder.StatusListener;

public class RecordService extends Service {

    private IdealRecorder recorder;
    private IdealRecorder.RecordConfig recorderConfig;
    private String currentFilePath = "synthesizer";
    private int currentIndex = 0;
    /**
     * Prevents a second registration when onStartCommand runs again, and an unregister when no
     * registration happened.
     */
    private volatile boolean isRegistered = false;

    public RecordService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later the service runs in the foreground with a notification on a
        // low-importance channel "1"; earlier versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "1";
            String channelName = "TextToMP3";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(this, channelId);
            builder.setSmallIcon(com.my.texttomp3.R.drawable.record);
            Notification notification = builder.build();
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the recorder before unregistering; stopRecording does nothing if no recorder was
        // ever created.
        stopRecording();
        if (isRegistered) {
            RxBus.get().unregister(this);
            isRegistered = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRegistered) {
            RxBus.get().register(this);
            isRegistered = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = {
            @Tag("record")
    })
    public void onRecordEvent(RecordCommand event) {
        switch (event.getCommand()) {
            // Command 1 resets currentIndex to 0 and, through clearRecordFiles, begins recording
            // file 0, so the first file needs no separate command 2.
            case 1:
                initRecorder();
                clearRecordFiles();
                break;
            case 2:
                currentIndex = event.getIndex();
                startRecording();
                break;
            case 3:
                stopRecording();
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the whole temporary directory and recreates it empty before recording starts, so any
     * files in it are lost.
     */
    private void clearRecordFiles() {
        FileUtils2.deleteFile(AppDirs.getTmpDir());
        new java.io.File(AppDirs.getTmpDir()).mkdirs();
        startRecording();
    }

    public void initRecorder() {
        recorder = IdealRecorder.getInstance();
        // 16000 samples per second, mono, 16-bit: 32000 bytes of PCM per second of recording.
        recorderConfig = new IdealRecorder.RecordConfig(MediaRecorder.AudioSource.MIC, 16000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        currentIndex = 0;
    }

    public void stopRecording() {
        if (recorder != null) {
            recorder.stop();
        }
    }

    /**
     * initRecorder must have run first, since recorder is only assigned there. Each call
     * re-applies config, listener and path, so index 2 writes the temporary directory plus
     * "2.pcm".
     */
    public void startRecording() {
        currentFilePath = AppDirs.getTmpDir() + currentIndex + ".pcm";
        recorder.setRecordFilePath(currentFilePath);
        recorder.setRecordConfig(recorderConfig)
                .setMaxRecordTime(Integer.MAX_VALUE)
                .setVolumeInterval(200L);
        recorder.setStatusListener(new StatusListener() {

            @Override
            public void onRecordData(short[] buffer, int readSize) {
                // RxBus matches subscribers by tag and event type, so these RecordData posts go to
                // RecordData subscribers of "record", not to onRecordEvent.
                RxBus.get().post("record", new RecordData(buffer, readSize));
            }
        });
        recorder.start();
    }
}
