/*
 * Stores posture minutes, device preference snapshots, exercise records, programs and missions in
 * a local SQLite file, and builds posture reports from them. init opens the helper once and caches
 * read and write handles in static fields that every other method uses, so init must run before
 * getInstance or any query. Posture rows come in through insertPosture, which then calls
 * updateLocalTimestamp to fill their local-time column. They are later read for upload with
 * getUnsyncedPostureList followed by markUploadedPosture, or grouped by that local column into
 * hourly, daily, dashboard and 30-day summaries. Exercise and preference rows follow an insert,
 * fetch-not-uploaded, delete-by-id cycle, while programs and missions are upserted by id and read
 * back in display order.
 */
package kr.co.dorlavio.alexplus.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import kr.co.dorlavio.alexplus.model.ExerciseHistory;
import kr.co.dorlavio.alexplus.model.Mission;
import kr.co.dorlavio.alexplus.model.Posture;
import kr.co.dorlavio.alexplus.model.PostureSummary;
import kr.co.dorlavio.alexplus.model.Preference;
import kr.co.dorlavio.alexplus.model.Program;

public class Sqlite extends SQLiteOpenHelper {

    // Logcat tag
    private static final String TAG = "Sqlite";

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "alex_plus.db";

    /**
     * Table names are also used to build the DROP statements in dropAllTables and the queries that
     * are not written out literally.
     */
    private static final String TABLE_POSTURE = "posture";
    private static final String TABLE_PREFERENCE = "preference";
    private static final String TABLE_EXERCISE = "exercise";
    private static final String TABLE_PROGRAM = "program";
    private static final String TABLE_MISSION = "mission";

    /**
     * Values stored in the uploaded column; the upload queries select on NOT_UPLOADED and
     * markUploadedPosture flips 0 to 1.
     */
    private static final int NOT_UPLOADED = 0;
    private static final int UPLOADED = 1;


    // Necessary columns for table : posture
    private static final String KEY_POS_TIMESTAMP = "date_posture";
    /**
     * Has the same column name as KEY_TIMEZONE_OFFSET and KEY_PREF_TIMEZONE_OFFSET, so all three
     * constants address the same column name in their tables.
     */
    private static final String KEY_POS_TIMEZONE_OFFSET = "timezone_offset";
    private static final String KEY_POS_TIMESTAMP_LOCAL = "date_local";
    private static final String KEY_POS_DYNAMIC = "is_dynamic";
    private static final String KEY_POS_GOOD = "is_good";
    private static final String KEY_POS_VIBE_COUNT = "vibe_count";
    private static final String KEY_POS_VALUE = "posture_value";
    private static final String KEY_POS_IS_PCM = "is_pcm";
    private static final String KEY_POS_IS_SEDENTARY = "is_sedentary";
    private static final String KEY_POS_FW_VERSION = "fw_ver";

    // Common column names
    private static final String KEY_ID = "id";
    /**
     * Posture and preference rows carry the email returned by SharedPrefs.getUserEmail() at insert
     * time; the exercise table has no such column.
     */
    private static final String KEY_EMAIL = "email";
    private static final String KEY_UPLOADED = "uploaded";
    private static final String KEY_TIMEZONE_OFFSET = "timezone_offset";

    // Necessary columns for table : exercise
    private static final String KEY_EXER_DATE = "date_exercise";
    private static final String KEY_EXER_TYPE = "type";

    // Necessary columns for table : program
    private static final String KEY_PG_CODE = "code";
    private static final String KEY_PG_TITLE = "title";
    private static final String KEY_PG_PURPOSE = "purpose";
    private static final String KEY_PG_DIFFICULTY = "difficulty";
    private static final String KEY_PG_ACTIVE = "active";
    private static final String KEY_PG_CFG_POOR_ANGLE = "cfg_poor_angle";
    private static final String KEY_PG_CFG_FEED_INTERVAL = "cfg_feed_interval";
    private static final String KEY_PG_DAYS = "days";
    private static final String KEY_PG_ORDER = "display_order";

    // Necessary columns for table : mission
    private static final String KEY_MS_TITLE = KEY_PG_TITLE;
    /**
     * Mission title and order reuse the program column names, and the mission table also reuses
     * KEY_PG_CODE to link each mission to its program's code.
     */
    private static final String KEY_MS_DAY = "day";
    private static final String KEY_MS_ORDER = KEY_PG_ORDER;
    private static final String KEY_MS_COMPLETED = "is_completed";

    // Necessary columns for table : preference
    private static final String KEY_PREF_RAW = "pref_values"; // raw preference packet data
    /**
     * date_insert is UNIQUE in the preference table; getLatestPreference and getPreferenceToUpload
     * order by it.
     */
    private static final String KEY_PREF_TIMESTAMP = "date_insert";
    private static final String KEY_PREF_TIMEZONE_OFFSET = "timezone_offset";
    private static final String KEY_PREF_FW_VER = "fw_ver";
    private static final String KEY_PREF_APP_VERSION_CODE = "app_version_code";
    private static final String KEY_PREF_APP_VERSION_NAME = "app_version_name";
    private static final String KEY_PREF_OS_VERSION_NAME = "app_os_version";
    private static final String KEY_PREF_ID = KEY_ID;
    private static final String KEY_PREF_EMAIL = "email";

    // Table Create Statements
    private static final String CREATE_TABLE_POSTURE = "CREATE TABLE posture (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "email TEXT," +
            "date_posture TEXT," +
            "timezone_offset TEXT, " +
            "date_local TEXT," +
            "is_dynamic INTEGER DEFAULT 0, " +
            "is_good INTEGER DEFAULT 0, " +
            "vibe_count INTEGER DEFAULT 0, " +
            "posture_value INTEGER DEFAULT 0, " +
            "is_pcm INTEGER DEFAULT 0, " +
            "is_sedentary INTEGER DEFAULT 0, " +
            "fw_ver INTEGER, " +
            "uploaded INTEGER DEFAULT 0" +
            "); ";

    /**
     * UNIQUE(date_insert) combined with CONFLICT_IGNORE in insertPreference means a second
     * snapshot with the same timestamp is dropped and not stored.
     */
    private static final String CREATE_TABLE_PREFERENCE = "CREATE TABLE preference (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "email TEXT," +
            "pref_values TEXT, " +
            "date_insert TEXT," +
            "timezone_offset TEXT," +
            "fw_ver TEXT," +
            "app_version_code INTEGER," +
            "app_version_name TEXT," +
            "app_os_version TEXT," +
            "uploaded INTEGER DEFAULT 0, " +
            "UNIQUE(date_insert))";

    /**
     * UNIQUE(type, date_exercise) lets insertExercise silently skip a repeated exercise of the
     * same type at the same timestamp.
     */
    private static final String CREATE_TABLE_EXERCISE = "CREATE TABLE exercise (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "type INTEGER," +
            "date_exercise TEXT," +
            "timezone_offset TEXT, " +
            "uploaded INTEGER DEFAULT 0, " +
            "UNIQUE(type, date_exercise)" +
            ")";

    /**
     * id is a plain INTEGER PRIMARY KEY with no AUTOINCREMENT, and insertProgram supplies it from
     * Program.getId(), so a repeated id replaces the row.
     */
    private static final String CREATE_TABLE_PROGRAM = "CREATE TABLE program (" +
            KEY_ID + " INTEGER PRIMARY KEY," +
            "code INTEGER," +
            "title TEXT," +
            "purpose TEXT," +
            "difficulty INTEGER," +
            "cfg_poor_angle INTEGER," +
            "cfg_feed_interval INTEGER," +
            "active INTEGER," +
            "display_order INTEGER," +
            "days INTEGER" +
            ")";

    /**
     * is_completed is the only mission column with a default, and insertMission never sets it, so
     * every inserted or replaced mission row starts at 0.
     */
    private static final String CREATE_TABLE_MISSION = "CREATE TABLE mission ( " +
            KEY_ID + " INTEGER PRIMARY KEY, " +
            KEY_MS_TITLE + " TEXT, " +
            KEY_MS_DAY + " INTEGER, " +
            KEY_MS_ORDER + " INTEGER, " +
            KEY_PG_CODE + " INTEGER, " +
            KEY_MS_COMPLETED + " INTEGER DEFAULT 0" +
            ")";

    /**
     * Set only by init; getInstance returns null until then.
     */
    private static Sqlite mInstance;
    /**
     * Shared by every instance method, so any call made before init fails on a null handle.
     */
    private static SQLiteDatabase readDB, writeDB;

    /**
     * Creating the helper does not open the file; the two get calls open it and trigger onCreate
     * on first run.
     */
    public static void init(Context context) {
        mInstance = new Sqlite(context);
        readDB = mInstance.getReadableDatabase();
        writeDB = mInstance.getWritableDatabase();
    }

    /**
     * Returns whatever the last init stored, so repeated init calls replace the instance and both
     * handles.
     */
    public static Sqlite getInstance() {
        return mInstance;
    }

    /**
     * Private so instances come only from init; the schema version passed here is 1.
     */
    private Sqlite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet, so schema changes in createAllTable do
     * not reach existing installs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only refers to creating table structures
        createAllTable(db);
    }

    // This method is intended to create all sql table when onCreate() method is called.
    private void createAllTable(SQLiteDatabase db) {
        // The unique index on date_posture is what makes insertPosture's CONFLICT_IGNORE skip a
        // posture minute whose UTC timestamp is already stored.
        L.d(TAG, "createAllTable() called with: db = [" + db + "]");

        // creating required tables
        db.execSQL(CREATE_TABLE_POSTURE);

        // create indexing on posture data
        db.execSQL("CREATE UNIQUE INDEX 'timestamp_unique_index' ON posture(date_posture ASC);");
        // Despite its name this index is not unique, so several rows may share the same
        // date_local.
        db.execSQL("CREATE INDEX 'timestamp_local_unique_index' ON posture(date_local ASC);");

        // create posture record status index using sqlite partial index functional
        String sqliteMinVersion = ""; // sqlite 3.7 or older doesn't support partial index
        // An in-memory database is opened only to read the SQLite library version, because partial
        // indexes (CREATE INDEX ... WHERE) need SQLite 3.8.0 or later.
        SQLiteDatabase memDB = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
        // sqlite_version() returns a string such as "3.22.0", which is matched below by its
        // prefix.
        Cursor cursor = memDB.rawQuery("select sqlite_version() AS sqlite_version", null); // Check sqlite version
        // If the query returns no row the version stays the empty string, which matches none of
        // the prefixes and so leads to the partial-index branch.
        if (cursor != null && cursor.moveToFirst()) {
            sqliteMinVersion = cursor.getString(0);
            L.i(TAG, "sqlite ver = " + sqliteMinVersion);
        }
        // The cursor and the temporary in-memory database are closed before the real indexes are
        // built.
        if (cursor != null) cursor.close();
        memDB.close();
        // Only the 3.5, 3.6 and 3.7 prefixes take the plain-index path; any other string,
        // including an empty one, takes the partial-index path.
        if (sqliteMinVersion.startsWith("3.7") || sqliteMinVersion.startsWith("3.6") ||
                sqliteMinVersion.startsWith("3.5")) {
            L.w(TAG, "Partial index is not available. Creating normal index..");
            // On older SQLite only two full indexes are built, under the same names as two of the
            // partial ones, so queries can use them either way.
            db.execSQL("CREATE INDEX 'active_posture_timestamp_index' ON posture(date_local, is_dynamic);");
            db.execSQL("CREATE INDEX 'poor_posture_timestamp_index' ON posture(date_local, is_dynamic, is_good);");
        } else {
            // Each partial index covers only the rows matching its WHERE clause, which keeps the
            // indexes small while still serving the active, static, good and poor filters used by
            // the report queries.
            db.execSQL("CREATE INDEX 'active_posture_timestamp_index' ON posture(date_local, is_dynamic) WHERE is_dynamic = 1;");
            db.execSQL("CREATE INDEX 'static_posture_timestamp_index' ON posture(date_local, is_dynamic) WHERE is_dynamic = 0;");
            db.execSQL("CREATE INDEX 'good_posture_timestamp_index' ON posture(date_local, is_good) WHERE is_good = 1;");
            db.execSQL("CREATE INDEX 'poor_posture_timestamp_index' ON posture(date_local, is_dynamic, is_good) WHERE is_dynamic = 0 AND is_good = 0;");
        }

        // The remaining four tables have no extra indexes beyond their primary keys and UNIQUE
        // constraints.
        db.execSQL(CREATE_TABLE_PREFERENCE);
        db.execSQL(CREATE_TABLE_EXERCISE);
        db.execSQL(CREATE_TABLE_PROGRAM);
        db.execSQL(CREATE_TABLE_MISSION);
    }

    /**
     * Drops all five tables if present; it does not recreate them, so createAllTable must follow
     * before any other call is made.
     */
    private void dropAllTables(SQLiteDatabase sqLiteDatabase) {
        L.e(TAG, "dropAllTables() called");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_POSTURE);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PREFERENCE);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_EXERCISE);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PROGRAM);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_MISSION);
    }

    /**
     * DATABASE_VERSION is 1 and this method runs no migration statements, so raising the version
     * alone leaves the existing schema unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        L.v(TAG, "onUpgrade() called with: db = [" + db + "], oldVersion = ["
                + oldVersion + "], newVersion = [" + newVersion + "]");
    }

    /* =============================================================================
       ================= External exercise DB API ==================================
       =============================================================================
     */

    public void insertExercise(ExerciseHistory exerciseHistoryInfo) {
        // The exercise type is converted to a string because getContentValues takes only string
        // arrays, and SQLite stores it in the INTEGER column by type affinity.
        L.d(TAG, "insertExercise() called with: item = [" + exerciseHistoryInfo + "]");
        String[] keys = array(KEY_EXER_TYPE, KEY_EXER_DATE, KEY_TIMEZONE_OFFSET);
        String[] vals = array(String.valueOf(exerciseHistoryInfo.getExerciseType()),
                exerciseHistoryInfo.getTimestamp(),
                exerciseHistoryInfo.getTimezoneOffset());

        // getContentValues returns null when the key and value arrays differ in length; here both
        // have three entries.
        ContentValues contentValues = getContentValues(keys, vals);

        // insertWithOnConflict returns -1 when the UNIQUE(type, date_exercise) constraint makes
        // SQLite ignore the row, so a duplicate exercise takes the failure branch below and
        // nothing is written.
        long rowId = writeDB.insertWithOnConflict(TABLE_EXERCISE, null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId > 0) L.i(TAG, "insert exercise succeeded");
        else L.w(TAG, "insert exercise failed");
    }

    /**
     * Returns every exercise row whose uploaded flag is still 0, in the order SQLite returns them,
     * with row ids kept so deleteExercise can remove them after upload.
     */
    public List<ExerciseHistory> getExerciseHistoryToUpload() {
        List<ExerciseHistory> exerciseHistoryList = new ArrayList<>();

        // The NOT_UPLOADED constant is concatenated into the selection, so no selection arguments
        // are needed.
        Cursor cursor = readDB.query(TABLE_EXERCISE,
                new String[] {KEY_ID, KEY_EXER_TYPE, KEY_EXER_DATE, KEY_TIMEZONE_OFFSET}, // selections
                KEY_UPLOADED + "=" + NOT_UPLOADED, // selection query
                null, null, null, null // not used → selectionArgs, groupBy, having, orderBy
        );

        // An empty table gives a cursor with no first row, and the method then returns an empty
        // list instead of null.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ExerciseHistory exerciseHistoryInfo = new ExerciseHistory();
                    exerciseHistoryInfo.setRowId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                    exerciseHistoryInfo.setTimezoneOffset(cursor.getString(cursor.getColumnIndex(KEY_TIMEZONE_OFFSET)));
                    exerciseHistoryInfo.setTimestamp(cursor.getString(cursor.getColumnIndex(KEY_EXER_DATE)));
                    exerciseHistoryInfo.setExerciseType(cursor.getInt(cursor.getColumnIndex(KEY_EXER_TYPE)));
                    exerciseHistoryList.add(exerciseHistoryInfo);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        L.i(TAG, "getExerciseHistoryToUpload() returned " + exerciseHistoryList.size() + " item(s).");
        return exerciseHistoryList;
    }

    /**
     * Deletes exercise rows by id in one statement; a null or empty array does nothing.
     */
    public void deleteExercise(int[] rowIds) {
        if (rowIds != null && rowIds.length > 0) {
            // Builds a comma-separated id list, e.g. {4, 7} gives "4,7," and then "4,7" once the
            // trailing comma is cut.
            String inQuery = "";
            for (int id : rowIds) {
                inQuery += id + ",";
            }
            // The array is known to be non-empty here, so at least one comma exists and
            // lastIndexOf never returns -1.
            inQuery = inQuery.substring(0, inQuery.lastIndexOf(','));

            // The ids are ints joined into the IN clause, so no selection arguments are passed.
            int affectedRows = writeDB.delete(TABLE_EXERCISE, KEY_ID + " IN (" + inQuery + ")", null);
            L.v(TAG, "deletePreference affected " + affectedRows + " rows");
        }
    }

    /* =============================================================================
       ================= Device preference DB API ==================================
       =============================================================================
     */

    public void insertPreference(Preference packet, boolean uploaded) {
        // A new snapshot is skipped when it equals the most recently stored one, and a repeated
        // date_insert is skipped by the UNIQUE constraint.
        L.v(TAG, "insertPreference() : preference = ["
                + packet + "], isUploaded = [" + uploaded + "]");

        // The latest row is chosen by date_insert, not by insertion order, so equality is checked
        // against the snapshot with the greatest timestamp string.
        Preference latest = getLatestPreference();
        // getLatestPreference builds the stored snapshot only from its raw pref_values column, so
        // equals compares it with the full incoming packet.
        if (latest != null && latest.equals(packet)) {
            L.w(TAG, "insertPreference() ignored - duplicate pref values");
            return;
        }

        // The key order must match the value order in the vals array below, since getContentValues
        // pairs them by index.
        String[] keys = array(
                KEY_EMAIL, KEY_PREF_RAW, KEY_PREF_TIMESTAMP,
                KEY_PREF_TIMEZONE_OFFSET, KEY_PREF_FW_VER,
                KEY_PREF_APP_VERSION_CODE, KEY_PREF_APP_VERSION_NAME,
                KEY_PREF_OS_VERSION_NAME, KEY_UPLOADED
        );
        // The uploaded flag is stored as "1" or "0", letting a snapshot that was already sent be
        // kept locally without being queued for upload again.
        String[] vals = array(
                SharedPrefs.getUserEmail(), Preference.prefToString(packet.getArrays()),
                packet.getTimestamp(), packet.getTimezoneOffset(),
                String.valueOf(packet.getFwVersion()),
                String.valueOf(packet.getAppVersionCode()),
                packet.getAppVersionName(),
                packet.getOsVersionName(),
                String.valueOf(uploaded ? UPLOADED : NOT_UPLOADED)
        );

        // All nine values are strings; getContentValues stores a null value as SQL NULL instead of
        // the text "null".
        ContentValues contentValues = getContentValues(keys, vals);

        // With CONFLICT_IGNORE a repeated date_insert returns -1 and leaves the stored row
        // unchanged.
        long rowId = writeDB.insertWithOnConflict(TABLE_PREFERENCE, null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId > 0) L.i(TAG, "insertPreference succeeded");
        else L.w(TAG, "insertPreference failed");
    }

    /**
     * Returns null when the preference table is empty; only the raw value column is read into the
     * result.
     */
    @Nullable
    private Preference getLatestPreference() {
        // ORDER BY the timestamp text gives the newest row only if the stored timestamps sort
        // lexically in time order.
        String sql = " SELECT * FROM " + TABLE_PREFERENCE + " ORDER BY " + KEY_PREF_TIMESTAMP + " DESC LIMIT 1";
        Cursor cursor = readDB.rawQuery(sql, null);
        Preference preference = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The column is looked up by name because SELECT * does not fix the column
                // positions in the code.
                String rawPref = cursor.getString(cursor.getColumnIndex(KEY_PREF_RAW));
                preference = new Preference(rawPref);
            }
            cursor.close();
        }
        return preference;
    }

    /**
     * Returns not-uploaded preference snapshots oldest first by date_insert, each holding its row
     * id for deletePreference.
     */
    public List<Preference> getPreferenceToUpload() {
        List<Preference> returnList = new ArrayList<>();

        // The seventh query argument is orderBy, so rows come back sorted by date_insert
        // ascending.
        Cursor cursor = readDB.query(TABLE_PREFERENCE,
                new String[]{KEY_PREF_ID, KEY_PREF_EMAIL, KEY_PREF_RAW,
                        KEY_PREF_FW_VER, KEY_PREF_APP_VERSION_CODE, KEY_PREF_APP_VERSION_NAME, KEY_PREF_OS_VERSION_NAME,
                        KEY_PREF_TIMESTAMP, KEY_PREF_TIMEZONE_OFFSET}, // selections
                KEY_UPLOADED + "=" + NOT_UPLOADED, // selection query
                null, null, null, KEY_PREF_TIMESTAMP // not used → selectionArgs, groupBy, having
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String rawPreferenceArray = cursor.getString(cursor.getColumnIndex(KEY_PREF_RAW));
                    Preference packet = new Preference(rawPreferenceArray);
                    packet.setRowId(cursor.getInt(cursor.getColumnIndex(KEY_PREF_ID)));
                    // fw_ver is a TEXT column but was written from an int, so reading it back with
                    // getInt recovers that number.
                    packet.setFwVersion(cursor.getInt(cursor.getColumnIndex(KEY_PREF_FW_VER)));
                    packet.setAppVersionCode(cursor.getInt(cursor.getColumnIndex(KEY_PREF_APP_VERSION_CODE)));
                    packet.setAppVersionName(cursor.getString(cursor.getColumnIndex(KEY_PREF_APP_VERSION_NAME)));
                    packet.setOsVersionName(cursor.getString(cursor.getColumnIndex(KEY_PREF_OS_VERSION_NAME)));
                    packet.setTimestamp(cursor.getString(cursor.getColumnIndex(KEY_PREF_TIMESTAMP)));
                    packet.setTimezoneOffset(cursor.getString(cursor.getColumnIndex(KEY_PREF_TIMEZONE_OFFSET)));
                    returnList.add(packet);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        L.i(TAG, "getPreferenceToUpload() returned " + returnList.size() + " item(s).");
        return returnList;
    }

    /**
     * Removes a single preference row by id using a bound argument; a missing id affects 0 rows.
     */
    public void deletePreference(int rowId) {
        // The id is passed as a selection argument, so the statement text is the same for every
        // call.
        int affectedRows = writeDB.delete(TABLE_PREFERENCE, KEY_PREF_ID + "=?", new String[]{String.valueOf(rowId)});
        L.v(TAG, "deletePreference affected " + affectedRows + " rows");
    }

    /* =============================================================================
       ================= Program / Mission manage API ==================================
       =============================================================================
     */

    public void insertMission(List<Mission[]> group) {
        // All missions are written in one transaction, so an exception in any row rolls back every
        // row in the batch.
        writeDB.beginTransactionNonExclusive();
        try {
            for (Mission[] missions : group) {
                for (Mission mission : missions) {
                    ContentValues values = new ContentValues();
                    // The mission id becomes the primary key, so CONFLICT_REPLACE below turns the
                    // insert into an upsert by id.
                    values.put(KEY_ID, mission.getId());
                    values.put(KEY_PG_CODE, mission.getProgramCode());
                    values.put(KEY_MS_TITLE, mission.getTitle());
                    values.put(KEY_MS_DAY, mission.getDay());
                    values.put(KEY_MS_ORDER, mission.getOrder());

                    // REPLACE deletes the existing row and inserts a new one, so is_completed,
                    // which is not in values, falls back to its default 0 for every replaced
                    // mission.
                    writeDB.insertWithOnConflict(
                            TABLE_MISSION, null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }

            }
            // Without this call endTransaction rolls the batch back; the catch block reaches
            // endTransaction without it.
            writeDB.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is swallowed, so callers get no signal that the batch was rolled back.
            L.e(TAG, "insertMission exception : " + e.getMessage());
        } finally {
            // endTransaction runs in finally so the write handle is never left inside an open
            // transaction.
            writeDB.endTransaction();
            L.i(TAG, "insertMission(count:" + group.size() + ")");
        }
    }

    /**
     * Returns the program's missions grouped into one array per day, with days renumbered from 1;
     * an unknown program code gives an empty list.
     */
    public @NonNull List<Mission[]> getMissionList(int programCode) {
        List<Mission[]> group = new ArrayList<>();

        // Sorting by day and then by display order is what lets processMissionList split the rows
        // into day groups in a single pass.
        Cursor c = readDB.query(
                TABLE_MISSION,
                new String[] { KEY_ID, KEY_MS_TITLE, KEY_MS_DAY, KEY_MS_ORDER, KEY_PG_CODE }, // Columns
                KEY_PG_CODE + "=?", // WHERE
                new String[] { String.valueOf(programCode) }, // Values
                null, null,
                KEY_MS_DAY + "," + KEY_MS_ORDER // ORDER BY
        );

        // Columns are read by position, so their order must match the projection array above.
        if (c != null) {
            if (c.moveToFirst()) {
                // Filtering mission list to single list
                List<Mission> list = new ArrayList<>();
                do {
                    Mission mission = new Mission();
                    mission.setId(c.getInt(0));
                    mission.setTitle(c.getString(1));
                    mission.setDay(c.getInt(2));
                    mission.setOrder(c.getInt(3));
                    mission.setProgramCode(c.getInt(4));
                    list.add(mission);
                } while (c.moveToNext());

                // Separating lists by day
                group = processMissionList(
                        programCode,
                        list.toArray(new Mission[list.size()])
                );
            }
            c.close();
        }

        L.i(TAG, "getMissionList() called with: programCode = [" + programCode + "]");
        return group;
    }

    /**
     * Splits a mission array already sorted by day into one array per distinct day value and
     * renumbers days 1, 2, 3 in order of appearance; it also mutates the passed missions by
     * overwriting their day and program code.
     */
    public List<Mission[]> processMissionList(int programCode, Mission[] missions) {
        List<Mission[]> group = new ArrayList<>();
        // Null or empty input returns an empty list instead of throwing.
        if (missions == null || missions.length <= 0)
            return group;

        // The original day is read before missions[0] is renumbered, so comparisons below use the
        // raw day values.
        int day = missions[0].getDay();
        int dayCount = 1;

        List<Mission> missionList = new ArrayList<>();

        // Example: raw days 3,3,5,5,5,9 become groups [1,1], [2,2,2], [3].
        missions[0].setDay(1);
        missions[0].setProgramCode(programCode);
        missionList.add(missions[0]);

        // Each mission is compared with the raw day of the one before it, since the day variable
        // is updated from the raw value before setDay overwrites it.
        for (int i = 1; i < missions.length; i++) {
            // A change in raw day closes the current group; the list is copied with toArray before
            // clear, so earlier groups are not emptied.
            if (day != missions[i].getDay()) {
                group.add(missionList.toArray(new Mission[missionList.size()]));
                missionList.clear();
                dayCount++;
            }
            // Reading the raw day before setDay keeps the next comparison against the original
            // value, not the renumbered one.
            day = missions[i].getDay();
            missions[i].setDay(dayCount);
            missions[i].setProgramCode(programCode);
            missionList.add(missions[i]);
        }

        // The last group is never closed inside the loop, so it is added here; it is non-empty
        // whenever input had at least one mission.
        if (!missionList.isEmpty()) {
            group.add(missionList.toArray(new Mission[missionList.size()]));
        }

        return group;
    }

    /**
     * Upserts programs by id in one transaction; any exception rolls back the whole list.
     */
    public void insertProgram(List<Program> programs) {
        // Non-exclusive transaction, the same mode used by the mission and posture batch inserts.
        writeDB.beginTransactionNonExclusive();
        try {
            for (Program program : programs) {
                ContentValues values = new ContentValues();
                values.put(KEY_ID, program.getId());
                values.put(KEY_PG_CODE, program.getCode());
                values.put(KEY_PG_TITLE, program.getTitle());
                values.put(KEY_PG_PURPOSE, program.getPurpose());
                // Difficulty is stored as its numeric value and turned back into the enum by
                // DIFFICULTY.fromValue in getProgramList.
                values.put(KEY_PG_DIFFICULTY, program.getDifficulty().getValue());
                values.put(KEY_PG_CFG_POOR_ANGLE, program.getSetting_opt_poor_angle());
                values.put(KEY_PG_CFG_FEED_INTERVAL, program.getSetting_opt_reminding_length());
                values.put(KEY_PG_ACTIVE, program.getActive());
                values.put(KEY_PG_ORDER, program.getOrder());
                values.put(KEY_PG_DAYS, program.getDays());

                // CONFLICT_REPLACE on the id primary key replaces an existing program row with the
                // new values.
                writeDB.insertWithOnConflict(
                        TABLE_PROGRAM, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE
                );
            }
            // Only reached when every insert in the loop returned without throwing.
            writeDB.setTransactionSuccessful();
        } catch (Exception e) {
            L.e(TAG, "insertProgram exception : " + e.getMessage());
        } finally {
            writeDB.endTransaction();
            L.i(TAG, "insertProgram(count:" + programs.size() + ")");
        }
    }

    /**
     * Returns all programs sorted by display_order; columns are read by position in the projection
     * order.
     */
    public @NonNull List<Program> getProgramList() {
        List<Program> list = new ArrayList<>();

        // No selection is given, so inactive programs are returned too and the active value is
        // only copied onto each Program.
        Cursor c = readDB.query(
                TABLE_PROGRAM,
                new String[] {
                        KEY_ID, KEY_PG_CODE, KEY_PG_TITLE, KEY_PG_PURPOSE, KEY_PG_DIFFICULTY,
                        KEY_PG_CFG_POOR_ANGLE, KEY_PG_CFG_FEED_INTERVAL, KEY_PG_ACTIVE, KEY_PG_ORDER,
                        KEY_PG_DAYS
                },
                null, null,
                null, null,
                KEY_PG_ORDER
        );

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    Program program = new Program();
                    program.setId(c.getInt(0));
                    program.setCode(c.getInt(1));
                    program.setTitle(c.getString(2));
                    program.setPurpose(c.getString(3));
                    // fromValue turns the stored difficulty number back into the enum that
                    // insertProgram stored with getValue.
                    program.setDifficulty(Program.DIFFICULTY.fromValue(c.getInt(4)));
                    program.setSetting_opt_poor_angle(c.getInt(5));
                    program.setSetting_opt_reminding_length(c.getInt(6));
                    program.setActive(c.getInt(7));
                    program.setOrder(c.getInt(8));
                    program.setDays(c.getInt(9));
                    list.add(program);
                } while (c.moveToNext());
            }
            c.close();
        }

        return list;
    }

    /* =============================================================================
       ================= Posture DB API ==================================
       =============================================================================
     */

    /**
     * @param postureList
     * @param isUploaded
     * @return posture id if isUploaded == true, otherwise returns -1
     */
    public int insertPosture(List<Posture> postureList, boolean isUploaded) {
        // Returns the largest posture id in the list when isUploaded is true, otherwise -1; empty
        // or null input also returns -1 without touching the database.
        L.v(TAG, "insertPosture() called with: postureList = size ["
                + (postureList == null ? 0 : postureList.size()) + "], isUploaded = [" + isUploaded + "]");
        // -1 stays the result when isUploaded is false, because the id check below only runs for
        // uploaded lists.
        int lastPostureId = -1;

        // The null check comes before any list access, and the log line above guards
        // postureList.size() against null as well.
        if (postureList == null || postureList.isEmpty()) {
            L.v(TAG, "insertPosture() ignored - posture list is empty");
            return lastPostureId;
        }

        // Captured only to report the batch duration after the transaction ends.
        long startRawTime = System.nanoTime();

        // One transaction per batch makes the per-minute inserts commit together; any exception
        // rolls back the whole list.
        writeDB.beginTransactionNonExclusive(); // for better performance + data consistency
        try {
            // The email is read once per batch and stamped on every row in it.
            String userEmail = SharedPrefs.getUserEmail();

            for (Posture posture : postureList) {
                // The id is tracked even if the transaction later rolls back, so the returned id
                // does not prove the rows were stored.
                if (isUploaded && posture.getId() > lastPostureId) {
                    lastPostureId = posture.getId();
                }

                ContentValues contentValues = new ContentValues();

                contentValues.put(KEY_EMAIL, userEmail);
                contentValues.put(KEY_POS_TIMESTAMP, posture.getTimestamp());
                contentValues.put(KEY_POS_TIMEZONE_OFFSET, posture.getTimezoneOffset());
                // insert only is_good=1 record for calculation
                if (posture.isStatic()) {
                    // The flag columns default to 0, so only true values are written; a static,
                    // not-good minute keeps is_good = 0 and is_dynamic = 0, which the report
                    // queries count as poor.
                    if (posture.isGood())
                        contentValues.put(KEY_POS_GOOD, 1); // means posture is good
                } else {
                    // A dynamic minute is never marked good, which is why active and good counts
                    // never overlap and poor = total - active - good stays non-negative.
                    contentValues.put(KEY_POS_DYNAMIC, 1); // means posture is active
                }

                // Vibration count, firmware version and posture value are written for every minute
                // whatever its flags.
                contentValues.put(KEY_POS_VIBE_COUNT, posture.getVibeCount());
                // PCM rows are stored in the same table; report queries filter them out with
                // is_pcm = 0 and getPcmRecordList reads only them.
                if (posture.isPcmData())
                    contentValues.put(KEY_POS_IS_PCM, 1);
                if (posture.isSedentary())
                    contentValues.put(KEY_POS_IS_SEDENTARY, 1);

                // The firmware version goes into the INTEGER fw_ver column.
                contentValues.put(KEY_POS_FW_VERSION, posture.getFwVersion());

                contentValues.put(KEY_POS_VALUE, posture.getPostureValue());

                // Rows from an uploaded list are marked uploaded at once, so
                // getUnsyncedPostureList never returns them.
                if (isUploaded)
                    contentValues.put(KEY_UPLOADED, UPLOADED);

                // The unique index on date_posture makes a minute with an existing timestamp be
                // skipped instead of failing the batch.
                writeDB.insertWithOnConflict(TABLE_POSTURE, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
            }

            // Reached only if no insert threw; endTransaction in finally commits or rolls back.
            writeDB.setTransactionSuccessful(); // required to avoid rollback
        } catch (Exception e) {
            // The exception is swallowed, so the method still returns the tracked id after a
            // rollback.
            L.e(TAG, "insertPosture exception : " + e.getMessage());
        } finally {
            // Always ends the transaction, including after an exception, so the write handle is
            // not left open.
            writeDB.endTransaction();
            L.i(TAG, "insertPosture(count:" + postureList.size() + ") took " + getElapseTimeInMillis(startRawTime));
        }

        // Runs after the transaction so the new rows, which have no date_local yet, get their
        // local timestamps; it also fills any earlier rows still left NULL.
        updateLocalTimestamp(false);

        // The largest id from an uploaded list, or -1 for a list not marked uploaded.
        return lastPostureId;
    }

    /**
     * Returns every posture row with uploaded = 0 in table order, converting the stored 0/1 flags
     * back through the Posture setters.
     */
    public @NonNull List<Posture> getUnsyncedPostureList() {
        List<Posture> postureList = new ArrayList<>();

        // The projection order fixes the positions read below, so the two must change together.
        Cursor cursor = readDB.query(TABLE_POSTURE,
                new String[]{
                        KEY_POS_TIMESTAMP,
                        KEY_POS_TIMEZONE_OFFSET,
                        KEY_POS_FW_VERSION,
                        KEY_POS_DYNAMIC,
                        KEY_POS_GOOD,
                        KEY_POS_VIBE_COUNT,
                        KEY_POS_IS_PCM,
                        KEY_POS_IS_SEDENTARY,
                        KEY_POS_VALUE,
                }, // selections
                KEY_UPLOADED + "=" + NOT_UPLOADED, // selection query
                null, null, null, null // not used → selectionArgs, groupBy, having, orderBy
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Posture posture = new Posture();
                    posture.setTimestamp(cursor.getString(0));
                    posture.setTimezoneOffset(cursor.getString(1));
                    posture.setFwVersion(cursor.getInt(2));
                    // Flags are passed as the raw 0/1 ints; the meaning of each value is left to
                    // the Posture setters.
                    posture.setStaticDynamic(cursor.getInt(3));
                    posture.setGoodPoor(cursor.getInt(4));
                    posture.setVibeCount(cursor.getInt(5));
                    posture.setPostureMode(cursor.getInt(6));
                    posture.setSedentary(cursor.getInt(7));
                    posture.setPostureValue(cursor.getInt(8));
                    L.d(TAG, "getUnsyncedPostureList() : " + posture);
                    postureList.add(posture);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return postureList;
    }

    /**
     * Marks every not-uploaded posture row as uploaded, including rows inserted after
     * getUnsyncedPostureList was called, so it should follow the upload of the list that query
     * returned.
     */
    public void markUploadedPosture() {
        long startRawTime = System.nanoTime();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UPLOADED, UPLOADED);

        // Bulk update with no selection arguments; affectedRows is the number of rows flipped from
        // 0 to 1.
        int affectedRows = writeDB.update(TABLE_POSTURE, contentValues, KEY_UPLOADED + "=" + NOT_UPLOADED, null);
        L.v(TAG, "markUploadedPosture() took " +
                TimeUnit.MILLISECONDS.convert(System.nanoTime() - startRawTime, TimeUnit.NANOSECONDS) +
                "ms / affected rows = " + affectedRows);
    }

    /**
     * Fills date_local by applying the string from Util.getTimeZoneOffset() as a SQLite datetime
     * modifier to the stored date_posture; with isRefresh false only rows whose date_local is NULL
     * are touched, with true every row is recomputed with the current offset.
     */
    public void updateLocalTimestamp(boolean isRefresh) {
        long startRawTime = System.nanoTime();

        // SQL errors are caught and only passed to L.e, so rows with a NULL date_local can remain
        // and will be missed by every report that groups by date_local.
        try {
            // The offset is concatenated into the SQL as a quoted literal, so it must be a valid
            // SQLite modifier string or datetime() returns NULL.
            writeDB.execSQL("UPDATE " + TABLE_POSTURE + " SET " + KEY_POS_TIMESTAMP_LOCAL +
                    " = datetime(" + KEY_POS_TIMESTAMP + ", '"
                    + Util.getTimeZoneOffset() + "') " +
                    (isRefresh ? "" : "WHERE " + KEY_POS_TIMESTAMP_LOCAL + " IS NULL"));
        } catch (SQLException e) {
            L.e(TAG, e.getMessage());
        }

        L.i(TAG, "updateLocalTimestamp() time took : " + TimeUnit
                .MILLISECONDS.convert(System.nanoTime() - startRawTime, TimeUnit.NANOSECONDS) + "ms");
    }

    /**
     * @return key = local timestamp, value = {record count, average neck angle}, min is_pcm_count = 10
     */
    public @NonNull HashMap<String, Integer[]> getPcmRecordList() {
        // Result key is the first minute of a run of PCM rows, truncated to "YYYY-MM-DD HH:MM";
        // the value is {run length, average non-zero neck angle}, kept only for runs of 10 or more
        // rows.
        long startTime = System.nanoTime();
        HashMap<String, Integer[]> pcmResultMap = new HashMap<>();
        // Self-join pairs each PCM row with the PCM row exactly one minute later by date_local; a
        // NULL t2.is_pcm means no next minute, which ends the current run; a dynamic row counts as
        // neck angle 0.
        String sql = " SELECT substr(t1." + KEY_POS_TIMESTAMP_LOCAL + ", 1, 16)," +
                " t2." + KEY_POS_IS_PCM + ", (case t1." + KEY_POS_DYNAMIC + " when 1 then 0 else t1." + KEY_POS_VALUE + " end) as neck_angle" +
                " FROM " + TABLE_POSTURE + " t1 " +
                " left JOIN " + TABLE_POSTURE + " t2" +
                " ON t1." + KEY_POS_IS_PCM + " = 1 AND t2." + KEY_POS_IS_PCM + " AND datetime(t1." + KEY_POS_TIMESTAMP_LOCAL + ", '+1 minute') = t2." + KEY_POS_TIMESTAMP_LOCAL + "" +
                " where t1." + KEY_POS_IS_PCM + " = 1 ORDER BY t1." + KEY_POS_TIMESTAMP_LOCAL + "";

        // Rows are ordered by date_local so that consecutive minutes of a run arrive one after
        // another.
        Cursor cursor = readDB.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // These accumulators span rows and are reset whenever a run ends.
                String lastKey = null;
                int pcmCount = 0;
                int postureValueSum = 0;
                int dynamicCount = 0;
                do {
                    // Every row counts toward the run length, including the final one that has no
                    // next minute.
                    pcmCount++;

                    // The first row of each run supplies its key, since lastKey is reset to null
                    // when a run ends.
                    if (lastKey == null) {
                        lastKey = cursor.getString(0);
                    }

                    // no following PCM minute: the current run ends here
                    if (cursor.isNull(1)) {
                        // Example: 12 consecutive PCM minutes give 11 rows with a next minute and
                        // a 12th without, so pcmCount reaches 12 and the run is stored; a run of 9
                        // is dropped.
                        if (pcmCount >= 10) {
                            // The average uses only rows that had a next minute, so the last row's
                            // angle is left out; if every included angle was 0, 0.0/0 gives NaN
                            // and the int cast yields 0.
                            pcmResultMap.put(lastKey, new Integer[]{
                                    pcmCount,
                                    (int) ((1.0 * postureValueSum / dynamicCount) * 1.0)
                            });
                        }
                        // Resetting here makes the next row start a new run with its own key.
                        lastKey = null;
                        pcmCount = 0;
                        postureValueSum = 0;
                        dynamicCount = 0;
                    } else {
                        // Dynamic rows add 0 to the sum and are not counted, so the average covers
                        // only non-zero static angles; e.g. angles 20, 0, 30 give 50 / 2 = 25.
                        postureValueSum += cursor.getInt(2);
                        // Any non-zero angle is counted, so a static reading of exactly 0 is
                        // treated like a dynamic row.
                        if (cursor.getInt(2) != 0) {
                            dynamicCount++;
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        L.i(TAG, "getPcmRecordList() returned size(" + pcmResultMap.size() + "), time taken = " +
                TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS) + "ms");
        return pcmResultMap;
    }

    /**
     * Returns the local date of the earliest non-PCM posture row by UTC timestamp, or today
     * formatted with Util.DATE_FORMAT_YMD when there is none, so the result is never null.
     */
    public @NonNull String getOldestPostureRecordDate() {
        long startRawTime = System.nanoTime();
        String cached = null;
        // Ordering by date_posture but returning date(date_local) gives the local calendar day of
        // the first recorded minute.
        String sql = " SELECT " + " date(" + KEY_POS_TIMESTAMP_LOCAL + ")" +
                " FROM " + TABLE_POSTURE +
                " WHERE " + KEY_POS_IS_PCM + " = 0" +
                " ORDER BY " + KEY_POS_TIMESTAMP + " ASC LIMIT 1";

        Cursor cursor = readDB.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cached = cursor.getString(0);
            }
            cursor.close();
        }

        // set default date = today
        if (cached == null) {
            // The fallback also covers a row whose date_local is still NULL, since date(NULL)
            // returns NULL.
            cached = Util.DATE_FORMAT_YMD.format(new Date());
        }

        return cached;
    }

    /**
     * Returns the number of non-PCM posture rows, 0 for an empty table.
     */
    public int getTotalUsageMinutes() {
        int retVal = 0;
        // count(*) always yields one row, so the cursor always has a first row here.
        String sql = " SELECT count(*) " +
                " FROM " + TABLE_POSTURE +
                " WHERE " + KEY_POS_IS_PCM + " = 0";

        Cursor cursor = readDB.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                retVal = cursor.getInt(0);
            }
            cursor.close();
        }
        return retVal;
    }

    /**
     * Returns, per local date from pStartDate on (or only on that date when withTimeRange is
     * true), the longest run of consecutive good static minutes; dates with no good minute give no
     * entry.
     */
    @Nonnull
    public List<Integer> getMaxConsecutiveGoodPostureMinutesSince(String pStartDate, boolean withTimeRange) {
        long startRawTime = System.nanoTime();
        List<Integer> list = new ArrayList<>();

        // Each good minute t1 is joined to the non-PCM minute exactly one minute later on the same
        // local date; result is 1 only if that next minute is static and good, and 0 when it is
        // dynamic, poor or missing.
        String sql = " SELECT date(t1." + KEY_POS_TIMESTAMP_LOCAL + ") as date_ymd, " +
                " ifnull((case when t2."+KEY_POS_DYNAMIC+" = 1 THEN 0 ELSE t2."+KEY_POS_GOOD+" end), 0) as result " +
                " FROM " + TABLE_POSTURE + " t1 " +
                "    LEFT JOIN " + TABLE_POSTURE + " t2" +
                " ON t1." + KEY_POS_IS_PCM + " = 0 AND t2." + KEY_POS_IS_PCM + " = 0" +
                " AND strftime('%Y-%m-%d %H:%M', datetime(t1." + KEY_POS_TIMESTAMP + ", '+1 minute')) = t2." + KEY_POS_TIMESTAMP + " " +
                " AND date(t1." + KEY_POS_TIMESTAMP_LOCAL + ") = date(t2." + KEY_POS_TIMESTAMP_LOCAL + ") " +
                " WHERE replaceme AND t1." + KEY_POS_GOOD + " = 1" +
                " ORDER BY t1." + KEY_POS_TIMESTAMP + " ";

        // Set query condition
        String mainQuery;
        // The placeholder is swapped for either an equality or a lower bound on the local date;
        // pStartDate is then passed as the bound argument.
        if (withTimeRange) {
            mainQuery = sql.replace("replaceme", "date(t1." + KEY_POS_TIMESTAMP_LOCAL + ") = ?");
        } else {
            mainQuery = sql.replace("replaceme", "date(t1." + KEY_POS_TIMESTAMP_LOCAL + ") >= ?");
        }

        // Run state is carried across rows and reset at each date boundary.
        int maxValue = 0;
        int thisLineCount = 0;
        String prevDate = null;

        // The next-minute match compares against date_posture in "YYYY-MM-DD HH:MM" form, so only
        // rows stored in that format can chain into runs.
        Cursor cursor = readDB.rawQuery(mainQuery, new String[]{pStartDate});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String date = cursor.getString(0);

                    // A new date closes the previous date's maximum before counting the new date's
                    // rows.
                    if (prevDate != null && !prevDate.equals(date)) {
                        list.add(maxValue);
                        maxValue = 0;
                        thisLineCount = 0;
                    }
                    prevDate = date;
                    // Every good minute lengthens the current run, including the last one before a
                    // break.
                    thisLineCount++;

                    // A 0 result means this good minute is the last of its run; e.g. good at
                    // 10:00, 10:01, 10:02 then poor at 10:03 gives counts 1, 2, 3 and a run of 3.
                    if (cursor.getInt(1) == 0) { // 0 = bad, 1 = good
                        if (thisLineCount > maxValue) maxValue = thisLineCount;
                        thisLineCount = 0;
                    }
                } while (cursor.moveToNext());
                // Closes the final date, which has no later date to trigger the add inside the
                // loop.
                list.add(maxValue); // insert last value into list
            }
            cursor.close();
        }

        L.i(TAG, "getMaxConsecutiveGoodPostureMinutesSince() called with: startDate = ["
                + pStartDate + "], oneDay = [" + withTimeRange + "]");
        L.i(TAG, "getMaxConsecutiveGoodPostureMinutesSince() took " +
                TimeUnit.MILLISECONDS.convert(System.nanoTime() - startRawTime, TimeUnit.NANOSECONDS) +
                " ms AND returned list size = " + list.size());
        return list;
    }

    /**
     * Common method to get posture report for HOURLY
     *
     * @param pDate
     */
    @NonNull
    public List<PostureSummary> getHourlyReport(String pDate) {
        // Groups the given local date's non-PCM minutes by hour, the first 13 characters
        // "YYYY-MM-DD HH" of date_local, summing active and good flags and counting all rows.
        String sql = "select substr(datetime(" + KEY_POS_TIMESTAMP_LOCAL + "), 1, 13) as pos_time, " +
                " sum(" + KEY_POS_DYNAMIC + ") as active, " +
                " sum(" + KEY_POS_GOOD + ") as good, " +
                " count(*) as total " +
                " from posture " +
                " where date(" + KEY_POS_TIMESTAMP_LOCAL + ") = ? AND " + KEY_POS_IS_PCM + " = 0 group by pos_time order by pos_time";
        // Hours with no rows are absent from the result, not returned as zeros.
        long startTime = System.nanoTime();
        Cursor cursor = readDB.rawQuery(sql, array(pDate));
        PostureSummary elem = null;
        List<PostureSummary> list = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        elem = new PostureSummary();
                        elem.setDate(cursor.getString(0));
                        elem.setActive(cursor.getInt(1));
                        elem.setGood(cursor.getInt(2));
                        // Poor is derived: e.g. 60 rows with 10 active and 35 good give 15 poor,
                        // since static not-good rows carry neither flag.
                        elem.setPoor(cursor.getInt(3) - elem.getActive() - elem.getGood());
                        list.add(elem);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                // On any read error the partial list is cleared, so callers get an empty list
                // instead of a partial day.
                L.e(TAG, "getHourlyReport exception : " + e.getMessage());
                cursor.close();
                list.clear();
            }
        }
        L.i(TAG, "getHourlyReport(" + pDate + ") returned list size=" + list.size()
                + " time took : " + TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS) + "ms");
        return list;
    }

    /**
     * Returns one summary per local date, either only pFromDate (withTimeRange true), every date
     * from pFromDate on, or every date when pFromDate is null; dates later than today's local date
     * are excluded.
     */
    @Nonnull
    public List<PostureSummary> getReportListOfPeriod(String pFromDate, boolean withTimeRange) {

        long startRawTime = System.nanoTime();

        // The pos_date alias is used in the WHERE, GROUP BY and HAVING clauses that follow, which
        // SQLite accepts.
        String sql = "select date(" + KEY_POS_TIMESTAMP_LOCAL + ") as pos_date, " +
                " count(*), " +
                " sum(" + KEY_POS_DYNAMIC + ") as dynamic, " +
                " sum(" + KEY_POS_GOOD + ") as good," +
                " sum(" + KEY_POS_VIBE_COUNT + ") as vibe_count" +
                " from " + TABLE_POSTURE +
                " where " + KEY_POS_IS_PCM + " = 0 ";

        // Set condition parameter as format = yyyy-MM-dd
        if (pFromDate != null) {
            // pFromDate must be in yyyy-MM-dd form, because the comparison is done on date
            // strings.
            if (withTimeRange) {
                sql += " AND pos_date = ? ";
            } else {
                sql += " AND pos_date >= ? ";
            }
        }
        // HAVING compares against SQLite's local date, so rows whose local timestamp falls after
        // today are dropped.
        sql += " group by pos_date  HAVING pos_date <= date('now', 'localtime') " +
                " ORDER BY pos_date";

        // Query executed here
        Cursor cursor = readDB.rawQuery(sql, (pFromDate == null) ? null : new String[]{pFromDate});

        PostureSummary elem;
        List<PostureSummary> list = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        elem = new PostureSummary();
                        elem.setDate(cursor.getString(0));
                        elem.setTotalMinutes(cursor.getInt(1));
                        elem.setActive(cursor.getInt(2));
                        elem.setGood(cursor.getInt(3));
                        // Poor minutes are the rows that are neither active nor good.
                        elem.setPoor(elem.getTotalMinutes() - elem.getActive() - elem.getGood());
                        elem.setVibCount(cursor.getInt(4));
                        list.add(elem);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                // A read error returns an empty list; the partial rows are discarded.
                cursor.close();
                list.clear();
            }

        }

        L.i(TAG, "getReportListOfPeriod() result : list size = " + list.size()
                + " time taken = " + getElapseTimeInMillis(startRawTime));
        return list;
    }

    /**
     * Builds averages over days from 30 days ago to today using getReportListOfPeriod and
     * getMaxConsecutiveGoodPostureMinutesSince; with no recorded static minutes the averages stay
     * 0.
     */
    public PostureSummary30Days getReportOfLast30Days() {
        long startRawTime = System.nanoTime();
        PostureSummary30Days summary = null;
        // The cutoff date is today minus 30 days formatted as yyyy-MM-dd, used as the inclusive
        // lower bound.
        String currentDate = Util.DATE_FORMAT_YMD.format(new Date(new Date().getTime()
                - TimeUnit.DAYS.toMillis(30)));
        // The withTimeRange false argument requests every day from the cutoff through today, not
        // only the cutoff day.
        List<PostureSummary> weekList = getReportListOfPeriod(currentDate, false);
        int avgUsageMinutes = 0, usageDayCount = 0;
        int avgPoorRate = 0;
        int badDays = 0, goodDays = 0, excellentDays = 0;
        int vibeCount = 0;
        int rate;
        for (PostureSummary reportSummary : weekList) {
            // Calculating usage day count
            L.v(TAG, "posture record = " + reportSummary.toString());
            // Only days with static minutes count as usage days, so a day with only active minutes
            // does not raise the divisor.
            if (reportSummary.getGood() + reportSummary.getPoor() > 0) {
                usageDayCount++;
            }
            // Usage minutes include active minutes, yet are divided by usage days only.
            avgUsageMinutes += reportSummary.getPoor() +
                    reportSummary.getGood() + reportSummary.getActive();
            // Poor rate is a percentage of static minutes; e.g. 30 good and 10 poor gives 25, and
            // a day with no static minutes gives 0.0/0 = NaN, which the cast turns into 0.
            rate = (int) (((reportSummary.getPoor() * 1.0) /
                    (reportSummary.getGood() + reportSummary.getPoor())) * 100);
            avgPoorRate += rate;
            vibeCount += reportSummary.getVibCount();

            // Days are counted into three levels from the rate; any other level
            // Posture.getPostureLevel returns is not counted.
            switch (Posture.getPostureLevel(rate)) {
                case BAD:
                    badDays++;
                    break;
                case GOOD:
                    goodDays++;
                    break;
                case EXCELLENT:
                    excellentDays++;
                    break;
            }
        }

        // calculate remaining data
        if (usageDayCount > 0) {
            // Integer division truncates; e.g. summed rates 25 + 40 + 10 over 3 usage days give
            // 25.
            avgPoorRate = (avgPoorRate / usageDayCount);
            avgUsageMinutes /= usageDayCount;
            vibeCount /= usageDayCount;
        }

        // consecutive posture duration
        summary = new PostureSummary30Days();
        // Counted in the loop above and copied even when it is 0.
        summary.usageDayCount = usageDayCount;
        // The same cutoff date gives one longest good run per local date that had a good minute.
        List<Integer> maxGoodDurationList = getMaxConsecutiveGoodPostureMinutesSince(
                currentDate, false);
        double goodMinutesSum = 0;
        for (Integer val : maxGoodDurationList) goodMinutesSum += val;
        // Averages the per-day longest runs; with no entries 0.0/0 is NaN and the int cast yields
        // 0.
        summary.avgMaxGoodDurationMinutes = (int) (goodMinutesSum / maxGoodDurationList.size());

        // set posture summary scanrio
        summary.avgPoorRate = avgPoorRate;
        summary.avgUsageMinutes = avgUsageMinutes;
        summary.avgVibeCount = vibeCount;
        summary.badDays = badDays;
        summary.goodDays = goodDays;
        summary.excellentDays = excellentDays;

        L.v(TAG, "getReportOfLast30Days() took " + TimeUnit.MILLISECONDS.convert(System
                .nanoTime() - startRawTime, TimeUnit.NANOSECONDS) + "ms");
        return summary;
    }

    /**
     * Returns the summary for baseLocalDate when findNext is null, the nearest later date with
     * data when true, the nearest earlier one when false, or null if no such date exists.
     */
    @Nullable
    public PostureSummary getDashboardPostureReport(String baseLocalDate, Boolean findNext) {
        L.v(TAG, "getDashboardPostureReport() called with: baseDate = ["
                + baseLocalDate + "], isForward = [" + findNext + "]");
        long startRawTime = System.nanoTime();

        // PCM rows are excluded by the WHERE clauses appended below.
        String baseQuery = "SELECT date(" + KEY_POS_TIMESTAMP_LOCAL + ") AS pos_date, " +
                " count(*), " +
                " SUM(" + KEY_POS_DYNAMIC + ") AS dynamic, " +
                " SUM(" + KEY_POS_GOOD + ") AS good, " +
                " SUM(" + KEY_POS_VIBE_COUNT + ") AS vibe_count " +
                " FROM posture ";

        // LIMIT 1 with ascending order picks the next later date and with DESC the nearest earlier
        // one; the exact-date form needs no limit since it groups on one date.
        baseQuery += (findNext == null) ? " WHERE is_pcm = 0 AND pos_date = ? " +
                " GROUP BY pos_date" :
                " WHERE is_pcm = 0 AND pos_date " + (findNext ? " > " : " < ") + " ? " +
                        " GROUP BY pos_date " +
                        " ORDER BY pos_date " + (findNext ? "" : "DESC") + " LIMIT 1 ";

        // Query executed here
        Cursor cursor = readDB.rawQuery(baseQuery, new String[]{baseLocalDate});

        PostureSummary elem = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    elem = new PostureSummary();
                    elem.setDate(cursor.getString(0));
                    elem.setTotalMinutes(cursor.getInt(1));
                    elem.setActive(cursor.getInt(2));
                    elem.setGood(cursor.getInt(3));
                    // Poor minutes are derived as total minus active minus good.
                    elem.setPoor(elem.getTotalMinutes() - elem.getActive() - elem.getGood());
                    elem.setVibCount(cursor.getInt(4));
                }
                cursor.close();
            } catch (Exception e) {
                cursor.close();
            }
        }

        L.i(TAG, "getDashboardPostureReport() result : " + elem + ", time taken = "
                + getElapseTimeInMillis(startRawTime));
        // The ternary returns elem either way, so null means no row matched or reading failed.
        return (elem != null) ? elem : null;
    }

    /* =============================================================================
       ========================== MISC necessary functions =========================
       =============================================================================
     */

    private ContentValues getContentValues(String[] keys, String[] vals) {
        // Pairs keys and values by index into one ContentValues for the insert helpers.
        ContentValues args = new ContentValues();
        // On a length mismatch it returns null instead of the values built so far.
        if (keys.length != vals.length) {
            L.e(TAG, "contentvalue parameter and key count doesn't match.");
            return null;
        }

        for (int index = 0; index < keys.length; index++) {
            // A null value becomes SQL NULL through putNull, so optional fields such as a missing
            // timezone offset are stored as NULL.
            if (vals[index] == null) {
                args.putNull(keys[index]);
            } else {
                args.put(keys[index], vals[index]);
            }
        }
        return args;
    }

    /**
     * Copies the varargs into a new array of the same length, so callers can list column names and
     * values inline.
     */
    private String[] array(String... channels) {
        String[] returnArray = new String[channels.length];
        System.arraycopy(channels, 0, returnArray, 0, returnArray.length);
        return returnArray;
    }

    /**
     * @param startRawTime nanosecond raw amount
     */
    private static String getElapseTimeInMillis(long startRawTime) {
        // Returns elapsed time since the nanoTime start as whole milliseconds with an "ms" suffix,
        // truncated by TimeUnit.convert.
        return TimeUnit.MILLISECONDS.convert(System.nanoTime() - startRawTime, TimeUnit.NANOSECONDS) + "ms";
    }

    /**
     * Inner, non-static holder filled only by getReportOfLast30Days; rates are whole percentages
     * and durations are whole minutes.
     */
    public class PostureSummary30Days {
        public int avgPoorRate;
        public int avgUsageMinutes;
        public int usageDayCount;
        public int avgVibeCount;
        public int badDays;
        public int goodDays;
        public int excellentDays;
        public int avgMaxGoodDurationMinutes;
    }
}
