/*
 * Coordinates file downloads as one shared manager: tasks are checked for duplicates by id and
 * type, kept in a DownloadQueue that is saved after changes, and started only when the queue
 * reports no running download. Each started task gets a FileDownloader stored by task id, while
 * the task itself is stored by URL so the downloader's callbacks can find it again. Callbacks
 * update task state, move finished tasks to the downloaded list, start the next waiting task and
 * report to the single listener.
 */
package com.my.texttomp3.bl.download;

import android.content.Context;

import com.my.texttomp3.base.download.FileDownloader;
import com.my.texttomp3.bl.database.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager
{
    /**
     * Receives state changes; the manager calls these directly without switching threads.
     */
    public static interface DownloadListener
    {
        void onQueueChanged();
        void onTaskChanged(DownloadTask task);
        void onTaskProgress(DownloadTask task, float progress);
        void onTaskInfo(DownloadTask task, int errorCode, String url, String extension);
        void onTaskFailed(DownloadTask task);
        void onTaskPaused(DownloadTask task);
    }

    /**
     * Outcome of add, start, switch and pause calls; Failure comes only from startTask when
     * another download is already running.
     */
    public static enum DownloadResult
    {
        DownloadSuccess, TaskAlreadyExist, TaskAlreadyDownloaded, TaskNotExists, Failure
    }

    private static DownloadManager instance;
    /**
     * Single observer; it may be null, and every notification checks for that.
     */
    public DownloadListener listener;

    private Context context;
    private DownloadQueue queue;
    /**
     * Downloaders by task id, so a paused task resumes through its existing FileDownloader instead
     * of a new one.
     */
    private Map<String, FileDownloader> downloaders = new HashMap<>();
    /**
     * Tasks by URL, used only to map FileDownloader callbacks, which report a URL, back to their
     * task.
     */
    private Map<String, DownloadTask> tasks = new HashMap<>();

    /**
     * Lazily created singleton; the Context from the first call is kept for every later
     * FileDownloader and UserInfo use.
     */
    public static DownloadManager getInstance(Context context) {
        synchronized (DownloadManager.class) {
            if (instance == null) {
                instance = new DownloadManager(context);
            }
            return instance;
        }
    }

    /**
     * Loads the saved queue before any task operation can run.
     */
    private DownloadManager(Context context) {
        this.context = context;
        queue = new DownloadQueue();
        queue.load();
    }

    /**
     * Rejects a task whose id and type match one that is downloading or downloaded; otherwise
     * appends it to the pending list, saves, and tries to start the next Waiting task. Example:
     * adding id 7 with type 1 while id 7 with type 2 is downloading still succeeds, since the
     * types differ.
     */
    public DownloadResult addTask(DownloadTask task) {
        for (int i = 0; i < getDownloadingCount(); i++) {
            DownloadTask active = getDownloadingTasks().get(i);
            if (active.id.equals(task.id) && active.type == task.type) {
                return DownloadResult.TaskAlreadyExist;
            }
        }

        for (int i = 0; i < getDownloadedCount(); i++) {
            DownloadTask finished = getDownloadedTasks().get(i);
            if (finished.id.equals(task.id) && finished.type == task.type) {
                return DownloadResult.TaskAlreadyDownloaded;
            }
        }

        queue.pendingTasks.add(task);
        queue.save();
        startNextWaiting();
        if (listener != null) {
            listener.onTaskProgress(task, 0);
        }
        return DownloadResult.DownloadSuccess;
    }

    public void saveQueue() {
        queue.save();
    }

    public void removeDownloader(String id) {
        if(downloaders == null)return;
        downloaders.remove(id);
    }

    /**
     * Makes the given task the active one: every other downloading task is paused and reported, an
     * already-finished match is reported and returned as TaskAlreadyDownloaded, and otherwise
     * startTask runs and the task joins the downloading list. DownloadSuccess is returned whatever
     * startTask returned.
     */
    public DownloadResult switchToTask(DownloadTask task) {
        for (int i = 0; i < getDownloadingCount(); i++) {
            DownloadTask active = getDownloadingTasks().get(i);
            // A task with the same id but another type counts as different and is paused too.
            if (!active.id.equals(task.id) || active.type != task.type) {
                pauseTask(active);
                if (listener != null) {
                    listener.onTaskChanged(active);
                }
            }
        }

        for (int i = 0; i < getDownloadedCount(); i++) {
            DownloadTask finished = getDownloadedTasks().get(i);
            if (finished.id.equals(task.id) && finished.type == task.type) {
                if (listener != null) {
                    listener.onTaskChanged(finished);
                }
                return DownloadResult.TaskAlreadyDownloaded;
            }
        }

        startTask(task);
        queue.addDownloading(task);
        return DownloadResult.DownloadSuccess;
    }

    /**
     * Searches downloading tasks before downloaded ones and returns the first exact URL match, or
     * null.
     */
    public DownloadTask findTaskByUrl(String url) {
        for (int i = 0; i < getDownloadingCount(); i++) {
            DownloadTask active = getDownloadingTasks().get(i);
            if (active.url.equals(url)) {
                return active;
            }
        }

        for (int i = 0; i < getDownloadedCount(); i++) {
            DownloadTask finished = getDownloadedTasks().get(i);
            if (finished.url.equals(url)) {
                return finished;
            }
        }
        return null;
    }

    /**
     * Starts nothing while the queue reports a running task; otherwise starts the first Waiting
     * task in list order, if there is one.
     */
    public void startNextWaiting() {
        if (getRunningCount() >= 1) return;

        ArrayList<DownloadTask> tasks = getDownloadingTasks();
        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask task = tasks.get(i);
            if (task.state == DownloadTask.DownloadState.Waiting) {
                startTask(task);
                break;
            }
        }
    }

    /**
     * Records an already-complete task straight into the finished list with state Finished, after
     * the same id-and-type duplicate checks as addTask; no downloader is created.
     */
    public DownloadResult addFinishedTask(DownloadTask task) {
        for (int i = 0; i < getDownloadingCount(); i++) {
            DownloadTask active = getDownloadingTasks().get(i);
            if (active.id.equals(task.id) && active.type == task.type) {
                return DownloadResult.TaskAlreadyExist;
            }
        }

        for (int i = 0; i < getDownloadedCount(); i++) {
            DownloadTask finished = getDownloadedTasks().get(i);
            if (finished.id.equals(task.id) && finished.type == task.type) {
                return DownloadResult.TaskAlreadyDownloaded;
            }
        }

        task.state = DownloadTask.DownloadState.Finished;
        queue.finishedTasks.add(task);
        queue.save();
        return DownloadResult.DownloadSuccess;
    }

    /**
     * Same search order as findTaskByUrl, but matches on key and skips tasks whose key is null.
     */
    public DownloadTask findTaskByKey(String key) {
        for (int i = 0; i < getDownloadingCount(); i++) {
            DownloadTask active = getDownloadingTasks().get(i);
            if (active.key != null && active.key.equals(key)) {
                return active;
            }
        }

        for (int i = 0; i < getDownloadedCount(); i++) {
            DownloadTask finished = getDownloadedTasks().get(i);
            if (finished.key != null && key.equals(finished.key)) {
                return finished;
            }
        }
        return null;
    }

    public ArrayList<DownloadTask> getDownloadingTasks() {
        return queue.getDownloadingTasks();
    }

    /**
     * Marks the task Paused and pauses its downloader if one exists; the downloader stays in the
     * map, so a later startTask resumes it. The result is DownloadSuccess in every case.
     */
    public DownloadResult pauseTask(final DownloadTask task) {
        task.state = DownloadTask.DownloadState.Paused;

        if(listener!=null)  listener.onTaskProgress(task,0);

        FileDownloader fileDownloader = downloaders.get(task.id);
        if (fileDownloader != null) {
            fileDownloader.pause();
        }
        return DownloadResult.DownloadSuccess;
    }

    public ArrayList<DownloadTask> getDownloadedTasks() {
        return queue.getDownloadedTasks();
    }


    /**
     * Returns Failure and fires onQueueChanged while another task runs. Otherwise marks the task
     * Downloading and either restarts its stored downloader or builds a new one, registering the
     * task by URL and the downloader by id before starting so the callbacks can find the task.
     */
    public DownloadResult startTask(final DownloadTask task) {
        if (getRunningCount() >=1 ) {
            if (listener != null) {
                listener.onQueueChanged();
            }
            return DownloadResult.Failure;
        }

        task.state = DownloadTask.DownloadState.Downloading;

        if (listener != null) {
            listener.onTaskProgress(task, 0);
        }

        FileDownloader downloader = downloaders.get(task.id);
        if (downloader != null) {
            downloader.start();
        }
        else {
            downloader = new FileDownloader(task.url, task.filePath, context, new FileDownloader.DownloadCallback()
            {
                @Override
                public void onInfo(String url, int errorCode, String extension) {
                    // Callbacks for URLs not in the map are ignored.
                    DownloadTask task = tasks.get(url);
                    if (task == null) {
                        return;
                    }

                    task.errorCode = errorCode;
                    task.url = url;
                    task.format = extension;
                    if (listener != null) {
                        listener.onTaskProgress(task, 0);
                        listener.onTaskInfo(task, errorCode, url, extension);
                    }
                }

                @Override
                public void onProgress(String url, float progress) {
                    DownloadTask task = tasks.get(url);
                    if (task == null) {
                        return;
                    }
                    task.progress = progress;
                    if (listener != null) {
                        listener.onTaskProgress(task, progress);
                    }

                }

                @Override
                public void onFinish(String url) {
                    DownloadTask task = tasks.get(url);
                    if (task == null) {
                        return;
                    }
                    // A URL ending in mp3 forces format mp3, replacing any extension set by
                    // onInfo.
                    if(url.endsWith("mp3")){
                        task.format = "mp3";
                    }
                    // The task leaves the active list and enters the downloaded list, its
                    // downloader is dropped and the queue is saved, all before the next waiting
                    // task is looked for.
                    task.state = DownloadTask.DownloadState.Finished;
                    removeActiveTask(task);
                    // retries is reset to 0 when the task id appears in the user's musicIds list.
                    for(int i=0;i<UserInfo.getInstance(context).musicIds.size();i++){
                        if(UserInfo.getInstance(context).musicIds.get(i).equals(task.id)){
                            task.retries = 0;
                        }
                    }
                    addDownloadedTask(task);

                    // Without a stored downloader, any later start for this id builds a fresh
                    // FileDownloader.
                    removeDownloader(task.id);
                    queue.save();
                    startNextWaiting();
                    if (listener != null) {
                        listener.onTaskChanged(task);
                    }

                }

                @Override
                public void onPause(String url) {
                    DownloadTask task = tasks.get(url);
                    if (task == null) {
                        return;
                    }
                    // Pause here and failure below both try to start the next Waiting task before
                    // notifying the listener.
                    task.state = DownloadTask.DownloadState.Paused;
                    startNextWaiting();
                    if (listener != null) {
                        listener.onTaskProgress(task, 0);
                        listener.onTaskPaused(task);
                    }
                }

                @Override
                public void onFail(String url) {
                    DownloadTask task = tasks.get(url);
                    if (task == null) {
                        return;
                    }
                    task.state = DownloadTask.DownloadState.Failed;
                    startNextWaiting();
                    if (listener != null) {
                        listener.onTaskProgress(task, 0);
                        listener.onTaskFailed(task);
                    }
                }
            });
            tasks.put(task.url, task);
            downloaders.put(task.id, downloader);
            downloader.start();
        }
        return DownloadResult.DownloadSuccess;
    }

    public ArrayList<DownloadTask> getLocalMusicTasks() {
        return queue.getLocalMusicTasks();
    }

    public ArrayList<DownloadTask> getStoreMusicTasks() {
        return queue.getStoreMusicTasks();
    }

    public void removeActiveTask(DownloadTask task) {
        queue.removeTask(task);
    }


    public int getRunningCount() {
        return  queue.getRunningCount();
    }

    public void addDownloadedTask(DownloadTask task){
        queue.addDownloaded(task);
    }

    public int getDownloadingCount() {
        return queue.getDownloadingCount();
    }

    public int getDownloadedCount() {
        return queue.getDownloadedCount();
    }
}
