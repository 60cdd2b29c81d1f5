/*
 * Supplies the background music list either from a cached file or from the server, and refreshes a
 * separate cached user music list. loadMusicList compares the remote music count from RemoteConfig
 * with the music version stored in AppPreferences and the forceRefresh flag; it answers from
 * "onlinemusic.data" when allowed and readable, otherwise calls queryOnlineMusicList, which on
 * status "0" stores the new version, hands the items to the callback and rewrites the cache.
 * loadUserMusicList fetches the user list and only writes "usermusic.data", with no result
 * reported. All work, network included, runs on the calling thread.
 */
package com.my.texttomp3.bl.bizinterface;

import android.content.Context;

import com.my.texttomp3.bl.bizinterface.model.BgMusics;
import com.my.texttomp3.bl.bizinterface.model.UserMusicItems;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.utils.CryptoUtils;
import com.my.utils.DateUtils;
import com.my.utils.log.DebugLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 * Has no constructor; each public method takes the context it needs as a parameter.
 */
public class MusicListLoader extends BaseRequest {
    /**
     * onFailure carries no message, so callers cannot tell a server refusal from an exception.
     */
    public interface MusicListCallback {
        void onSuccess(List<BgMusics.ItemsBean> list);

        void onFailure();
    }

    /**
     * Returns the file's text decoded as UTF-8, or null on any IOException, including a missing
     * file; the name is appended directly to the music directory string.
     */
    private String readCachedFile(Context context, String fileName) {
        ByteArrayOutputStream sb;
        String path;
        try {
            sb = new ByteArrayOutputStream();
            path = AppDirs.getMusicDir() + fileName;
            byte[] buffer = new byte[1024];
            FileInputStream fileInputStream = new FileInputStream(path);
            int read = fileInputStream.read(buffer);
            // read returns -1 at end of file, which ends the loop; chunks of up to 1024 bytes are
            // appended in order.
            while (read > 0) {
                sb.write(buffer, 0, read);
                read = fileInputStream.read(buffer);
            }
            fileInputStream.close();
            return sb.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.error(TAG, "Read music data fail: " + e.getMessage());
            return null;
        }
    }

    /**
     * Blocks until the server answers or fails; musicVersion is the remote count that becomes the
     * stored version on success.
     */
    private void queryOnlineMusicList(MusicListCallback musicListCallback, Context context, int musicVersion) {
        URL url;
        try {
            url = new URL(String.format("%sapi.php?c=1018&v=%s&t=%s&a=%s", "http://biz.speechapp.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3"));
            JSONObject json = new JSONObject();
            json.put("cmd", "QueryOnlineMusicList");
            json.put("base", buildBaseParams());
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            // 50 seconds, the longest connect limit in these requests, bounding only the connect
            // phase.
            httpURLConnection.setConnectTimeout(50000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            String line = "";
            // "1018" is the URL command code and the key for both encryption and decryption of
            // this exchange.
            String encrypted = CryptoUtils.encrypt(json.toString(), "1018");
            logStart("QueryOnlineMusicList");
            DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            dataOutputStream.write(encrypted.getBytes("utf8"));
            dataOutputStream.flush();
            dataOutputStream.close();
            InputStream inputStream = httpURLConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String response = "";
            while (true) {
                line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                // readLine drops terminators, so the body is decrypted as one line.
                response = response + line;
            }
            response = CryptoUtils.decrypt(response, "1018");
            logEnd("QueryOnlineMusicList");
            BgMusics bgMusics = new com.google.gson.Gson().fromJson(response, BgMusics.class);
            // A null status or a null parse result throws, which is caught and reported as
            // failure.
            if (bgMusics.getStatus().equalsIgnoreCase("0")) {
                // Storing the version first means a later load with the same remote count reads
                // the cache instead of querying again.
                AppPreferences.getInstance(context).setBackgroundMusicVersion(musicVersion);
                musicListCallback.onSuccess(bgMusics.getItems());
                // The decrypted reply is cached verbatim, so readCachedFile can parse it with the
                // same BgMusics model later.
                saveToFile(response, "onlinemusic.data");
                return;
            }
            DebugLog.debug(TAG, "no result");
            musicListCallback.onFailure();
        } catch (Exception e) {
            DebugLog.debug(TAG, "no result Exception");
            // Reports failure before logError, so the error is logged only if the callback returns
            // normally.
            musicListCallback.onFailure();
            logError(e.getMessage(), "QueryOnlineMusicList");
        }
    }

    /**
     * Fire-and-forget: success only rewrites "usermusic.data", and every failure is just logged.
     */
    private void queryUserMusicList(Context context) {
        try {
            URL url = new URL(String.format("%sapi.php?c=1019&v=%s&t=%s&a=%s", "http://biz.speechapp.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3"));
            JSONObject json = new JSONObject();
            json.put("cmd", "QueryUserMusicList");
            json.put("base", buildBaseParams());
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            // Connect limit of 20 seconds for the user list query.
            httpURLConnection.setConnectTimeout(20000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            String line = "";
            // The same code "1019" is used for the URL, encryption and decryption.
            String encrypted = CryptoUtils.encrypt(json.toString(), "1019");
            logStart("QueryUserMusicList");
            DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            dataOutputStream.write(encrypted.getBytes("utf8"));
            dataOutputStream.flush();
            dataOutputStream.close();
            InputStream inputStream = httpURLConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String response = "";
            while (true) {
                line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                response = response + line;
            }
            response = CryptoUtils.decrypt(response, "1019");
            // The file is written only when status reads "0" with both org.json and the
            // UserMusicItems model; a parse exception skips saving and goes to logError.
            if (new JSONObject(response).getString("status").equalsIgnoreCase("0") && com.alibaba.fastjson.JSONObject.parseObject(response, UserMusicItems.class).status.equalsIgnoreCase("0")) {
                saveToFile(response, "usermusic.data");
            }
            // Reached only when no exception occurred, whether or not the file was saved.
            logEnd("QueryUserMusicList");
        } catch (Exception e) {
            logError(e.getMessage(), "QueryUserMusicList");
        }
    }

    /**
     * Replaces the named file under the music directory with the UTF-8 content; a write failure is
     * logged and swallowed, leaving the caller unaware.
     */
    private void saveToFile(String content, String fileName) {
        try {
            File file = new File(AppDirs.getMusicDir() + fileName);
            if (file.exists()) {
                // The delete result is not checked; the following stream truncates an existing
                // file anyway.
                file.delete();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(AppDirs.getMusicDir() + fileName);
            fileOutputStream.write(content.getBytes("UTF-8"));
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.error(TAG, "Write music data fail: " + e.getMessage());
        }
    }

    /**
     * Runs the query synchronously on the calling thread.
     */
    public void loadUserMusicList(Context context) {
        queryUserMusicList(context);
    }

    /**
     * Worked example: stored version 3 and remote count 5 with no forced refresh makes the
     * condition false, so the server is queried and 5 is stored on success; remote count 0 or 3
     * keeps the cache path.
     */
    public void loadMusicList(boolean forceRefresh, MusicListCallback musicListCallback, Context context) {
        int backgroundMusicVersion = AppPreferences.getInstance(context).getBackgroundMusicVersion();
        int onlineMusicCount = RemoteConfig.getInstance(context).getOnlineMusicCount();
        // The cached list is used unless a refresh is forced or the server has a newer music version
        if ((!forceRefresh && onlineMusicCount > 0 && onlineMusicCount > backgroundMusicVersion) ? false : !forceRefresh) {
            // If the cache is missing, unreadable or parses to null, control falls through to the
            // online query.
            String cached = readCachedFile(context, "onlinemusic.data");
            if (cached != null) {
                BgMusics bgMusics = new com.google.gson.Gson().fromJson(cached, BgMusics.class);
                if (bgMusics != null) {
                    musicListCallback.onSuccess(bgMusics.getItems());
                    return;
                }
            }
        }
        // Reached on a forced refresh, a newer remote count, or any cache miss, so the callback
        // fires from the server path.
        queryOnlineMusicList(musicListCallback, context, onlineMusicCount);
    }
}
