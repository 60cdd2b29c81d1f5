package com.my.texttomp3.bl.rxbus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.my.utils.FileUtils2;
import com.my.texttomp3.bl.storage.AppDirs;

/**
 * Driven by RxBus events tagged "record" rather than by binding, so onBind returns null.
 */
public class RecordService extends Service {

    private tech.oom.idealrecorder.a_2 recorder;
    private tech.oom.idealrecorder.a_2.b_2 recorderConfig;
    private String currentFilePath = "synthesizer";
    private int currentIndex = 0;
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
        // From Android 8 on, a started service has to go foreground promptly to keep running. A
        // low-importance channel keeps the notification quiet.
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
        // onStartCommand runs for every start request. The flag keeps the service from registering
        // on the bus twice.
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
            // Command 1 resets the index to 0, empties the temp dir and starts recording at once.
            // Commands 2 and 3 need command 1 first, because recorder is null until initRecorder
            // runs.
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

    private void clearRecordFiles() {
        // Deletes the whole temp dir, which AmazonSynthesizer also fills with numbered .pcm files.
        FileUtils2.deleteFile(AppDirs.getTmpDir());
        new java.io.File(AppDirs.getTmpDir()).mkdirs();
        startRecording();
    }

    public void initRecorder() {
        recorder = tech.oom.idealrecorder.a_2.b();
        recorderConfig = new tech.oom.idealrecorder.a_2.b_2(1, 16000, 16, 2);
        currentIndex = 0;
    }

    public void stopRecording() {
        if (recorder != null) {
            recorder.f();
        }
    }

    public void startRecording() {
        // The index is appended straight to the temp dir string: index 2 gives tmpDir + "2.pcm". A
        // later recording with the same index overwrites that file.
        currentFilePath = AppDirs.getTmpDir() + currentIndex + ".pcm";
        recorder.a(currentFilePath);
        recorder.a(recorderConfig)
                .a(Integer.MAX_VALUE)
                .b(200L);
        recorder.a(new tech.oom.idealrecorder.b_2() {

            @Override
            public void a(short[] buffer, int readSize) {
                // Each captured buffer is posted on the "record" tag together with the number of
                // samples actually read.
                RxBus.get().post("record", new RecordData(buffer, readSize));
            }
        });
        recorder.e();
    }
}
