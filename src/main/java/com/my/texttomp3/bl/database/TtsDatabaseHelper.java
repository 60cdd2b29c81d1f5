/*
 * Stores text-to-speech work records and download-progress rows in one SQLite file under the voice
 * data directory, through a shared helper. Reads open the readable database, walk a cursor and map
 * each row with readRecord. Every write goes through executeWrite, which opens the writable
 * database, runs one statement and closes it again. insertRecord adds a row and then patches
 * optional columns with later updates that find the row by its time value, so time acts as the
 * record key for updates while deletion uses the numeric ID.
 */
package com.my.texttomp3.bl.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.my.texttomp3.bl.storage.AppDirs;
import com.my.utils.log.DebugLog;
import com.my.utils.FileUtils2;

import java.util.ArrayList;

public class TtsDatabaseHelper extends SQLiteOpenHelper {


    private static final String TAG = "VoiceDataManage";

    /**
     * Raising this number makes onUpgrade run on devices with an older file; onCreate already
     * builds the full current schema, including mp3worksName and isVip, so new installs skip the
     * ALTER steps.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Lazily created shared helper; getInstance keeps the Context from its first call and never
     * replaces the instance.
     */
    private static TtsDatabaseHelper instance;

    public TtsDatabaseHelper(Context ctx) {
        super(ctx, getDbPathName(), null, DATABASE_VERSION);
    }

    public static TtsDatabaseHelper getInstance(Context context) {
        // Locking on the class makes the null check and the creation one step, so two threads
        // calling at once get the same helper.
        synchronized (TtsDatabaseHelper.class) {
            if (instance == null) {
                instance = new TtsDatabaseHelper(context);
            }
            return instance;
        }
    }

    private static String getDbPathName() {
        // The file name is appended directly, so the directory string must already end with a path
        // separator.
        String ret = AppDirs.getVoiceDataDir() + "TextToSpeech1.0.db";
        DebugLog.info(TAG, "getDbPathName: " + ret);
        return ret;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLog.debug(TAG, "onCreate ");
        createTtsTable(db);
        createDownloadInfoTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.debug(TAG, "onUpgrade ver:" + oldVersion + "=>" + newVersion);
        // each upgrade step falls through to the later ones
        switch (oldVersion) {
            case 2:
                db.execSQL("ALTER TABLE TTSData ADD mp3worksName TEXT");
            case 3:
                db.execSQL("ALTER TABLE TTSData ADD isVip INTEGER");
                break;
            default:
                break;
        }
        // Runs on every upgrade path; IF NOT EXISTS makes it a no-op when the table is already
        // there.
        createDownloadInfoTable(db);
    }


    /**
     * 语音数据库表
     *
     * @param db
     */
    private void createTtsTable(SQLiteDatabase db) {
        //@formatter:off
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "TTSData" + " ("
                           + "ID" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                           + "type" + " INTEGER,"
                           + "text" + " TEXT,"
                           + "textLength" + " INTEGER,"
                           + "title" + " TEXT,"
                           + "desc" + " TEXT,"
                           + "rawPcmFileName" + " TEXT,"
                           + "mixPcmFileName" + " TEXT,"
                           + "lrcFileName" + " TEXT,"
                           + "voiceName" + " TEXT,"
                           + "bgMusicName" + " TEXT,"
                           + "time" + " TEXT,"
                           + "duration" + " REAL,"
                           + "ossMp3Url" + " TEXT,"
                           + "ossLrcUrl" + " TEXT,"
                           + "shareUrl" + " TEXT,"
                           + "mp3Purchased" + " INTEGER,"
                           + "lrcPurchased" + " INTEGER,"
                           + "isVip" + " INTEGER,"
                           + "mp3worksName" + " TEXT"
                           + ")"
        );
        //@formatter:on
    }


    /**
     * 下载状态数据库表
     *
     * @param db
     */
    private void createDownloadInfoTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets both onCreate and onUpgrade call this without failing on an existing
        // table.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                           + "download_info"
                           + "("
                           + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                           + " thread_id INTEGER,"
                           + " start_pos INTEGER,"
                           + " end_pos INTEGER,"
                           + " compelete_size INTEGER,"
                           + " url TEXT);"
        );
    }


    /**
     * Returns finished records of type 1 or 3, newest first by ID; on failure the list holds
     * whatever rows were read before it, possibly none, and the error is only logged.
     */
    public ArrayList<TtsData> queryRecords() {
        ArrayList<TtsData> data = new ArrayList<TtsData>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM TTSData WHERE type in (1, 3) order by ID DESC", null);
            while (cursor != null && cursor.moveToNext()) {
                TtsData d = new TtsData();
                readRecord(d, cursor);
                data.add(d);
            }
        }
        catch (Exception e) {
            DebugLog.error(TAG, "", e);
        }

        // Cleanup sits outside the first try so it also runs after a failed query; if opening the
        // database threw, db is still null and the close ends in this catch.
        try {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        catch (Exception e) {
            DebugLog.error(TAG, "", e);
        }
        return data;
    }

    /**
     * Copies each TTSData column into the object by column name; integer flags become true for any
     * nonzero value, and the isVip column fills available.
     */
    private void readRecord(TtsData d, Cursor cursor) {
        d.id = cursor.getInt(cursor.getColumnIndex("ID"));
        d.duration = cursor.getFloat(cursor.getColumnIndex("duration"));
        d.type = cursor.getInt(cursor.getColumnIndex("type"));
        d.text = cursor.getString(cursor.getColumnIndex("text"));
        d.textLength = cursor.getInt(cursor.getColumnIndex("textLength"));
        d.title = cursor.getString(cursor.getColumnIndex("title"));
        d.desc = cursor.getString(cursor.getColumnIndex("desc"));
        d.rawPcmFileName = cursor.getString(cursor.getColumnIndex("rawPcmFileName"));
        d.mixPcmFileName = cursor.getString(cursor.getColumnIndex("mixPcmFileName"));
        d.lrcFileName = cursor.getString(cursor.getColumnIndex("lrcFileName"));
        d.voiceName = cursor.getString(cursor.getColumnIndex("voiceName"));
        d.bgMusicName = cursor.getString(cursor.getColumnIndex("bgMusicName"));
        d.time = cursor.getString(cursor.getColumnIndex("time"));
        d.ossLrcUrl = cursor.getString(cursor.getColumnIndex("ossLrcUrl"));
        d.ossMp3Url = cursor.getString(cursor.getColumnIndex("ossMp3Url"));
        d.shareUrl = cursor.getString(cursor.getColumnIndex("shareUrl"));
        d.mp3Purchased = (cursor.getInt(cursor.getColumnIndex("mp3Purchased")) != 0);
        d.lrcPurchased = (cursor.getInt(cursor.getColumnIndex("lrcPurchased")) != 0);
        d.available = (cursor.getInt(cursor.getColumnIndex("isVip")) != 0);
        d.mp3worksName = cursor.getString(cursor.getColumnIndex("mp3worksName"));
    }

    /**
     * Each field gets its own UPDATE matched on time, so every row sharing that time value
     * changes. Strings are written only when non-null and flags only when true, so a null string
     * or a false flag leaves the stored value as it was.
     */
    public void updateRecord(TtsData d) {
        if (d.title != null) {
            executeWrite("update TTSData set title=? where time=?", new Object[] {d.title, d.time});
        }
        if (d.desc != null) {
            executeWrite("update TTSData set desc=? where time=?", new Object[] {d.desc, d.time});
        }
        if (d.ossMp3Url != null) {
            executeWrite("update TTSData set ossMp3Url= ? where time = ?;"
                    , new Object[] {d.ossMp3Url, d.time});
        }
        if (d.ossLrcUrl != null) {
            executeWrite("update TTSData set ossLrcUrl= ? where time = ?;"
                    , new Object[] {d.ossLrcUrl, d.time});
        }
        if (d.shareUrl != null) {
            executeWrite("update TTSData set shareUrl= ? where time = ?;"
                    , new Object[] {d.shareUrl, d.time});
        }
        if (d.mp3Purchased) {
            executeWrite("update TTSData set mp3Purchased= ? where time = ?;"
                    , new Object[] {d.mp3Purchased ? 1 : 0, d.time});
        }
        if (d.lrcPurchased) {
            executeWrite("update TTSData set lrcPurchased= ? where time = ?;"
                    , new Object[] {d.lrcPurchased ? 1 : 0, d.time});
        }
        if (d.available) {
            executeWrite("update TTSData set isVip= ? where time = ?;"
                    , new Object[] {d.available ? 1 : 0, d.time});
        }

        if (d.mp3worksName != null) {
            executeWrite("update TTSData set mp3worksName= ? where time = ?;"
                    , new Object[] {d.mp3worksName, d.time});
        }
    }

    /**
     * Returns false when opening the database or running the statement throws; null bindArgs runs
     * the query without bound values. The database is closed after each call, so a sequence of
     * calls does not share one transaction.
     */
    protected boolean executeWrite(final String query, Object[] bindArgs) {
        boolean success = true;

        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            if (bindArgs != null) {
                db.execSQL(query, bindArgs);
            }
            else {
                db.execSQL(query);
            }
        }
        catch (Exception e) {
            DebugLog.error(TAG, "", e);
            success = false;
        }
        try {
            db.close();
        }
        catch (Exception e) {
            DebugLog.error(TAG, "", e);
        }
        return success;
    }

    /**
     * Returns draft records, stored with type 2, newest first; a failure is logged as a warning
     * and yields whatever was read before it.
     */
    public ArrayList<TtsData> queryDrafts() {
        ArrayList<TtsData> data = new ArrayList<TtsData>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM TTSData WHERE type is '2' order by ID DESC", null);
            while (cursor != null && cursor.moveToNext()) {
                TtsData d = new TtsData();
                readRecord(d, cursor);
                data.add(d);
            }
        }
        catch (Exception e) {
            DebugLog.warn(TAG, "Get draft from database fail.");
        }
        finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
            catch (Exception e) {
                DebugLog.error(TAG, "", e);
            }
        }
        return data;
    }

    /**
     * Inserts the core columns, then sets mixPcmFileName, lrcFileName and bgMusicName only when
     * non-null, and finally calls updateRecord for title, desc, URLs and flags. Every follow-up
     * update finds the row by time, so time must be set before calling.
     */
    public void insertRecord(TtsData d) {
        if (d.text == null) {
            // A null text becomes empty so the replace calls below cannot fail.
            d.text = "";
        }
        // Both quote marks are stripped: text it's "ok" is stored as its ok.
        String text = d.text.replace("\"", "").replace("'", "");
        // Duration is bound as its decimal string, such as 12.5 becoming "12.5"; the REAL column
        // type makes SQLite store it as a number.
        String duration = String.valueOf(d.duration);
        executeWrite("insert into TTSData('type','duration','text', 'textLength', 'rawPcmFileName','voiceName','time', 'mp3Purchased','lrcPurchased','isVip') VALUES"
                        + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"
                , new Object[] {d.type, duration, text, d.textLength, d.rawPcmFileName, d.voiceName, d.time, (d.mp3Purchased ? 1 : 0), (d.lrcPurchased ? 1 : 0)
                , (d.available ? 1 : 0)});

        if (d.mixPcmFileName != null) {
            executeWrite("update TTSData set mixPcmFileName= ? where time = ?;"
                    , new Object[] {d.mixPcmFileName, d.time});
        }
        if (d.lrcFileName != null) {
            executeWrite("update TTSData set lrcFileName = ? where time = ?;"
                    , new Object[] {d.lrcFileName, d.time});
        }
        if (d.bgMusicName != null) {
            executeWrite("update TTSData set bgMusicName = ? where time = ?;"
                    , new Object[] {d.bgMusicName, d.time});
        }
        updateRecord(d);
    }

    /**
     * Deletes the record's files before its row; null or empty file names are skipped, and the
     * works file is found through getMp3WorksPath rather than the stored name.
     */
    public void deleteRecord(TtsData d) {
        if (d.mixPcmFileName != null && d.mixPcmFileName.length() > 0) {
            FileUtils2.deleteFile(d.mixPcmFileName);
        }
        if (d.rawPcmFileName != null && d.rawPcmFileName.length() > 0) {
            FileUtils2.deleteFile(d.rawPcmFileName);
        }
        if (d.lrcFileName != null && d.lrcFileName.length() > 0) {
            FileUtils2.deleteFile(d.lrcFileName);
        }
        if (d.mp3worksName != null && d.mp3worksName.length() > 0) {
            FileUtils2.deleteFile(d.getMp3WorksPath());
        }
        // %d formats the int ID, so no quoting is needed; null bindArgs makes executeWrite run the
        // statement unbound.
        executeWrite(String.format("delete from TTSData where ID = %d;", d.id), null);
    }
}
