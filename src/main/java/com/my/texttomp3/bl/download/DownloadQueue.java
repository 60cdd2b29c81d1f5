/*
 * Holds the two task lists and persists them as two serialized objects in one file, pending first
 * and finished second; load reads them back in that same order. The finished list is split by
 * source, and the add methods skip tasks that are already present. The getters return the live
 * lists, so callers that change them change the queue itself.
 */
package com.my.texttomp3.bl.download;

import com.my.texttomp3.bl.storage.AppDirs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The download tasks, kept in conf/downloads.data: pendingTasks are the ones not finished yet
 * (waiting, downloading, paused, failed), finishedTasks the downloaded or imported musics.
 */
public class DownloadQueue {
    public ArrayList<DownloadTask> pendingTasks = new ArrayList<>();
    public ArrayList<DownloadTask> finishedTasks = new ArrayList<>();

    private static String getQueueFile() {
        // The file name is joined by plain concatenation, so getConfDir must end with a separator.
        return AppDirs.getConfDir() + "downloads.data";
    }

    @SuppressWarnings("unchecked")
    public void load() {
        // A missing or unreadable file leaves the lists as they were. If reading fails partway, a
        // pending list that was already read is kept, and the finished list stays empty.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(getQueueFile()))) {
            pendingTasks = (ArrayList<DownloadTask>) in.readObject();
            finishedTasks = (ArrayList<DownloadTask>) in.readObject();
            // nothing downloads yet after a start: a download cut off by the last exit waits to be resumed
            for (DownloadTask task : pendingTasks) {
                if (task.state == DownloadTask.DownloadState.Downloading) {
                    task.state = DownloadTask.DownloadState.Paused;
                }
            }
        } catch (Exception e) {
            // no saved queue yet
        }
    }

    /**
     * Synchronized so that two saves do not interleave their writes to the file. The lists are
     * written as they stand at that moment.
     */
    public synchronized void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getQueueFile()))) {
            out.writeObject(pendingTasks);
            out.writeObject(finishedTasks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<DownloadTask> getDownloadingTasks() {
        return pendingTasks;
    }

    public ArrayList<DownloadTask> getDownloadedTasks() {
        return finishedTasks;
    }

    /** The finished musics imported from the device (source Local). */
    public ArrayList<DownloadTask> getLocalMusicTasks() {
        ArrayList<DownloadTask> list = new ArrayList<>();
        for (DownloadTask task : finishedTasks) {
            if (task.source == DownloadTask.Source.Local) {
                list.add(task);
            }
        }
        return list;
    }

    /** The finished musics downloaded from the store. */
    public ArrayList<DownloadTask> getStoreMusicTasks() {
        ArrayList<DownloadTask> list = new ArrayList<>();
        for (DownloadTask task : finishedTasks) {
            // Everything that is not Local counts as store music, Raw included.
            if (task.source != DownloadTask.Source.Local) {
                list.add(task);
            }
        }
        return list;
    }

    public void addDownloading(DownloadTask task) {
        // DownloadTask keeps Object's equals, so only the very same object counts as a duplicate.
        // A new task object with the same id is added again.
        if (!pendingTasks.contains(task)) {
            pendingTasks.add(task);
        }
    }

    public void addDownloaded(DownloadTask task) {
        if (!finishedTasks.contains(task)) {
            finishedTasks.add(task);
        }
    }

    /**
     * Only the pending list is searched, so a finished task stays in finishedTasks.
     */
    public void removeTask(DownloadTask task) {
        pendingTasks.remove(task);
    }

    /**
     * Counts only the Downloading state; waiting, paused and failed tasks are not counted as
     * running.
     */
    public int getRunningCount() {
        int count = 0;
        for (DownloadTask task : pendingTasks) {
            if (task.state == DownloadTask.DownloadState.Downloading) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts every pending task, whatever its state.
     */
    public int getDownloadingCount() {
        return pendingTasks.size();
    }

    public int getDownloadedCount() {
        return finishedTasks.size();
    }
}
