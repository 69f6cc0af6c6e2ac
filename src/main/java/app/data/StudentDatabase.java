/*
 * Stores the app's local state in one SQLite file. Most lookups go through first, which returns
 * the first column of the first row or "". The bound-user getters go through active, which reads
 * the school row whose status is '1', and saveUserInfo keeps that row single by resetting every
 * status before it inserts. Writers build their ContentValues with values from parallel column and
 * value arrays. Many public methods only forward to another under a second name. Run rows are
 * updated by their begin and end time, and read back for upload by id.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The app's local database: the bound user and school (the row of `school` with status '1'), the
 * school list, local accounts, system parameters, run plans, fences, pass points and run records.
 * Every value is stored as text. openReadable/openWritable/getDatabase give the SQLCipher handle,
 * openReadableDatabase the Android one, both over the same file.
 */
public class StudentDatabase extends SQLiteOpenHelper {
    /**
     * onCreate runs these in order. The unique columns (school.studentno, schoollist.schoolno,
     * users.username) decide what CONFLICT_REPLACE replaces and when register gets -1. systeminfo
     * has no key, so inserting the same name twice keeps two rows, and getSystemInfo returns
     * whichever the query yields first.
     */
    private static final String[] TABLES = {
            "create table school (studentno text unique, schoolno text, uuid text, gender text, name text,"
                    + " info1 text, info2 text, uid text, serverurl text, binddate text, status text)",
            "create table schoollist (schoolno text unique, schoolname text, address text, h5url text,"
                    + " androidkey text, parameter text)",
            "create table users (username text unique, pwd text, classno text, school text, height text,"
                    + " weight text, status text)",
            "create table systeminfo (infoname text, value text)",
            "create table plan (malespeed text, maxtimesperday text, femalespeed text, malemiles text,"
                    + " femalemiles text, eventno text, atttype text, eventname text, startdt text, enddt text,"
                    + " starttm text, endtm text, weekrg text, areaid text, ruleid text)",
            "create table fencing (id text, name text, center text, radius text, points text, eventno text,"
                    + " startdt text, enddt text, runtype text)",
            "create table passpoint (id integer primary key autoincrement, pathtype text, areaid text,"
                    + " pointarray text, eventno text)",
            "create table rundata (id integer primary key autoincrement, studentno text, begintime text,"
                    + " endtime text, distance text, time text, eventno text, ruleid text, pointstatus text,"
                    + " pathseq text, status text, runway blob)"};

    /**
     * Holding the application context keeps the helper from tying an Activity to the static
     * instance callers share.
     */
    public StudentDatabase(Context context) {
        super(context.getApplicationContext(), "student.db", null, 1);
    }

    /**
     * Called only when student.db does not exist yet. With the version fixed at 1 and an empty
     * onUpgrade, a change to TABLES reaches only newly created files.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public net.sqlcipher.database.SQLiteDatabase openReadable() {
        return new net.sqlcipher.database.SQLiteDatabase(getReadableDatabase());
    }

    public net.sqlcipher.database.SQLiteDatabase openWritable() {
        return new net.sqlcipher.database.SQLiteDatabase(getWritableDatabase());
    }

    public net.sqlcipher.database.SQLiteDatabase getDatabase() {
        return openWritable();
    }

    public SQLiteDatabase openReadableDatabase() {
        return getReadableDatabase();
    }

    /** First column of the first row, "" when there is no row or the value is NULL. */
    private String first(String sql, String... args) {
        // Arguments are bound as text. Returning "" instead of null lets callers compare with
        // equals("") and skip null checks.
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToNext() && !cursor.isNull(0) ? cursor.getString(0) : "";
        } finally {
            // Closing in finally frees the cursor even when getString throws.
            cursor.close();
        }
    }

    /**
     * The column text is pasted into the SQL, so it may be any expression; only constant strings
     * are passed here. With no active row the result is "", and with several it is whichever row
     * comes first.
     */
    private String active(String column) {
        return first("select " + column + " from school where status = '1'");
    }

    private static ContentValues values(String[] columns, String... values) {
        ContentValues cv = new ContentValues();
        // Values pair with columns by position. Extra values are ignored, and fewer values than
        // columns throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columns.length; i++) {
            cv.put(columns[i], values[i]);
        }
        return cv;
    }

    // The bound user and school

    public String getSchoolNo() {
        return active("schoolno");
    }

    public String getLocalSchoolNo() {
        return getSchoolNo();
    }

    public String getStudentNo() {
        return active("studentno");
    }

    public String getUserNo() {
        return getStudentNo();
    }

    public String getUid() {
        return active("uid");
    }

    public String getUuid() {
        return active("uuid");
    }

    public String getGender() {
        return active("gender");
    }

    public String getSchoolSex() {
        return getGender();
    }

    /** "studentno,uid,schoolno" of the bound user, "" when none is bound. */
    public String getActiveSchoolInfo() {
        // In SQLite, || with a NULL gives NULL, so uid is wrapped in ifnull. Studentno "S1", uid
        // NULL and schoolno "7" give "S1,,7" rather than "". A NULL studentno or schoolno still
        // makes the whole value "".
        return active("studentno || ',' || ifnull(uid, '') || ',' || schoolno");
    }

    public String getUserInfo() {
        return getActiveSchoolInfo();
    }

    public String getLoginInfo() {
        return getActiveSchoolInfo();
    }

    public String[] getActiveSchoolNoAndStudentNo() {
        return new String[]{getSchoolNo(), getStudentNo()};
    }

    /**
     * One entry per bound row: "name,school,binddate,studentno,gender,uid,info1,info2", NULL or empty
     * as "null", so that all eight fields survive the callers' split(",").
     */
    public ArrayList<String> queryBindInfo() {
        ArrayList<String> rows = new ArrayList<>();
        // The left join keeps a bound row whose school is missing from schoollist, and ifnull then
        // shows its schoolno in place of the name.
        Cursor cursor = getReadableDatabase().rawQuery("select s.name, ifnull(l.schoolname, s.schoolno), s.binddate,"
                + " s.studentno, s.gender, s.uid, s.info1, s.info2 from school s left join schoollist l"
                + " on l.schoolno = s.schoolno where s.status = '1'", null);
        try {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String value = cursor.getString(i);
                    // Each field gets a comma before it except the first. A row whose gender is
                    // NULL reads "n,s,d,no,null,u,i1,i2".
                    row.append(i > 0 ? "," : "").append(value == null || value.isEmpty() ? "null" : value);
                }
                rows.add(row.toString());
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /** Binds this user: the row becomes the only active one, dated today. */
    public void saveUserInfo(String studentno, String schoolno, String uuid, String gender, String name,
                             String info1, String info2) {
        SQLiteDatabase db = getWritableDatabase();
        // Every row is set inactive first so the inserted one is the only status '1' row. The
        // update and the insert are separate statements, so a failed insert leaves no user bound.
        db.execSQL("update school set status = '0'");
        // CONFLICT_REPLACE deletes an existing row with the same studentno and inserts a new one.
        // Its serverurl and uid become NULL, so saveServerUrl and saveStudentId must run after
        // this.
        ContentValues cv = values(new String[]{"studentno", "schoolno", "uuid", "gender", "name", "info1", "info2"},
                studentno, schoolno, uuid, gender, name, info1, info2);
        // The date is formatted in the device's default time zone and locale.
        cv.put("binddate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        cv.put("status", "1");
        db.insertWithOnConflict("school", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveServerUrl(String url, String studentno) {
        // Matched by studentno, not by the active flag; nothing changes when no row has that
        // number.
        getWritableDatabase().update("school", values(new String[]{"serverurl"}, url), "studentno = ?",
                new String[]{studentno});
    }

    public void saveStudentId(String uid, String studentno) {
        getWritableDatabase().update("school", values(new String[]{"uid"}, uid), "studentno = ?",
                new String[]{studentno});
    }

    /** The map key is kept in the school list, where the start screen reads it. */
    public void saveKey(String androidkey, String studentno) {
        // The subquery finds the student's school. When the student is not in school, or the
        // school is not in schoollist, no row changes.
        getWritableDatabase().execSQL("update schoollist set androidkey = ? where schoolno in"
                + " (select schoolno from school where studentno = ?)", new Object[]{androidkey, studentno});
    }

    /** Empties all local data, so the next start goes to login. */
    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : new String[]{"school", "schoollist", "users", "systeminfo", "plan", "fencing",
                "passpoint", "rundata"}) {
            // Only rows are deleted; the tables stay. Because rundata and passpoint use
            // AUTOINCREMENT, SQLite's counter keeps new ids from repeating old ones.
            db.delete(table, null, null);
        }
    }

    // Server addresses

    public String getSchoolAddress() {
        return active("serverurl");
    }

    public String getBaseUrl() {
        return getSchoolAddress();
    }

    public String getSchoolAddressByNo(String schoolno) {
        // status desc puts the active row '1' ahead of '0' rows, so the bound copy wins when
        // several rows share the school.
        return first("select serverurl from school where schoolno = ? order by status desc", schoolno);
    }

    /** Address of a school in the list, used before binding. */
    public String getServerUrl(String schoolno) {
        // This reads schoollist.address, which is known before binding, while getSchoolAddress
        // reads school.serverurl of the bound row.
        return first("select address from schoollist where schoolno = ?", schoolno);
    }

    public String getHomeUrl() {
        // The inner join needs both a bound row and its schoollist entry; without either the
        // result is "".
        return first("select l.h5url from schoollist l join school s on l.schoolno = s.schoolno"
                + " where s.status = '1'");
    }

    // School list

    public void saveSchool(String schoolno, String schoolname, String address, String h5url, String androidkey,
                           String parameter, Context activity) {
        // Replacing by schoolno rewrites the whole row, so an androidkey stored by saveKey is
        // overwritten by the one passed here.
        getWritableDatabase().insertWithOnConflict("schoollist", null,
                values(new String[]{"schoolno", "schoolname", "address", "h5url", "androidkey", "parameter"},
                        schoolno, schoolname, address, h5url, androidkey, parameter),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored list as a JSON array of {schoolno, schoolname}. */
    public String getSchoolListCache() {
        ArrayList<JSONObject> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("select schoolno, schoolname from schoollist", null);
        try {
            while (cursor.moveToNext()) {
                JSONObject school = new JSONObject();
                school.put("schoolno", cursor.getString(0));
                school.put("schoolname", cursor.getString(1));
                list.add(school);
            }
        } finally {
            cursor.close();
        }
        return JSON.toJSONString(list);
    }

    public String getSchoolConfig(String schoolno) {
        return first("select androidkey from schoollist where schoolno = ?", schoolno);
    }

    // Local accounts

    /** Adds an account; false when the name is taken or the insert fails. */
    public boolean register(String username, String pwd, String classno, String school, String height,
                            String weight, String status) {
        // Plain insert leaves an existing username untouched and returns -1, whereas saveLogin
        // below replaces that account's row.
        return getWritableDatabase().insert("users", null,
                values(new String[]{"username", "pwd", "classno", "school", "height", "weight", "status"},
                        username, pwd, classno, school, height, weight, status)) != -1;
    }

    public void saveLogin(String username, String pwd, String classno, String school, String height,
                          String weight, String status) {
        getWritableDatabase().insertWithOnConflict("users", null,
                values(new String[]{"username", "pwd", "classno", "school", "height", "weight", "status"},
                        username, pwd, classno, school, height, weight, status),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    // System parameters

    /** The stored value, "" when the name is missing. */
    public String getSystemInfo(String infoname) {
        return first("select value from systeminfo where infoname = ?", infoname);
    }

    public String getValue(String infoname) {
        return getSystemInfo(infoname);
    }

    public String getString(String infoname) {
        return getSystemInfo(infoname);
    }

    public void insertSystemInfo(String infoname, String value) {
        // A plain insert: calling it for a name that already exists adds a second row instead of
        // changing the first.
        getWritableDatabase().insert("systeminfo", null, values(new String[]{"infoname", "value"}, infoname, value));
    }

    public void putString(String infoname, String value) {
        insertSystemInfo(infoname, value);
    }

    public void updateSystemInfo(String infoname, String value) {
        // This changes existing rows only; when the name has never been inserted, nothing is
        // stored.
        getWritableDatabase().update("systeminfo", values(new String[]{"value"}, value), "infoname = ?",
                new String[]{infoname});
    }

    public void updateString(String infoname, String value) {
        updateSystemInfo(infoname, value);
    }

    /** The stored location-notice choice, 2 when none is stored yet. */
    public int queryLocNoteStatus() {
        String status = getSystemInfo("LocNoteStatus");
        // An empty or missing value gives 2, "0" gives 0, and text that is not a number throws
        // NumberFormatException.
        return status.equals("") ? 2 : Integer.parseInt(status);
    }

    // Run plans

    public void deletePlanTable() {
        getWritableDatabase().delete("plan", null, null);
    }

    public void recreatePlanTable() {
        // Only rows are removed; the table and its columns stay as created.
        deletePlanTable();
    }

    public boolean insertPlan(String malespeed, String maxtimesperday, String femalespeed, String malemiles,
                              String femalemiles, String eventno, String atttype, String eventname,
                              String rulestartdt, String ruleenddt, String starttms, String endtms, String weekrg,
                              String areaid, String ruleid) {
        // Columns and values pair by position, so the parameter order must match this column list.
        // For example, rulestartdt lands in startdt.
        return getWritableDatabase().insert("plan", null, values(new String[]{"malespeed", "maxtimesperday",
                        "femalespeed", "malemiles", "femalemiles", "eventno", "atttype", "eventname", "startdt", "enddt",
                        "starttm", "endtm", "weekrg", "areaid", "ruleid"}, malespeed, maxtimesperday, femalespeed,
                malemiles, femalemiles, eventno, atttype, eventname, rulestartdt, ruleenddt, starttms, endtms, weekrg,
                areaid, ruleid)) != -1;
    }

    public String getPlanMaleMiles() {
        // With no order by and no filter, several plan rows give whichever one SQLite returns
        // first.
        return first("select malemiles from plan");
    }

    public String getMaleDistanceGoal() {
        return getPlanMaleMiles();
    }

    public String getPlanFemaleMiles() {
        return first("select femalemiles from plan");
    }

    public String getFemaleDistanceGoal() {
        return getPlanFemaleMiles();
    }

    public String getPlanAttType(String eventno) {
        return first("select atttype from plan where eventno = ?", eventno);
    }

    /** The plan's columns by name, without the NULL ones; empty when there is no such plan. */
    public HashMap<String, String> getPlanByEventNo(String eventno) {
        // Keys are the column names from TABLES, such as "startdt" and "starttm", not the
        // parameter names of insertPlan.
        return row(true, "select * from plan where eventno = ?", eventno);
    }

    /** The event number of a rule id, "" when it is none. */
    public String getEventNoByRuleId(String ruleid) {
        return first("select eventno from plan where ruleid = ?", ruleid);
    }

    /**
     * Reads only the first matching row. With skipNull a NULL column has no key at all; without it
     * the key maps to null.
     */
    private HashMap<String, String> row(boolean skipNull, String sql, String... args) {
        HashMap<String, String> map = new HashMap<>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            if (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (!skipNull || !cursor.isNull(i)) {
                        // getString turns numeric columns such as id into text, and returns null
                        // for NULL.
                        map.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return map;
    }

    // Fences and pass points

    public void deleteAllFencing() {
        getWritableDatabase().delete("fencing", null, null);
    }

    public boolean insertFencing(String id, String name, String center, String radius, String points, String eventno,
                                 String startdt, String enddt, String runtype) {
        // fencing has no unique key, so inserting without deleteAllFencing first keeps duplicates,
        // and getFencingPoints returns the first.
        return getWritableDatabase().insert("fencing", null, values(new String[]{"id", "name", "center", "radius",
                        "points", "eventno", "startdt", "enddt", "runtype"}, id, name, center, radius, points, eventno,
                startdt, enddt, runtype)) != -1;
    }

    /** The fence polygon of an area as stored, "lat,lng;lat,lng;...". */
    public String getFencingPoints(String areaid) {
        // Looked up by the fence's id column. InputConfirmClickListener splits the result on ';',
        // and "" splits to one empty element.
        return first("select points from fencing where id = ?", areaid);
    }

    public String queryFenceCoords(String areaid) {
        return getFencingPoints(areaid);
    }

    public void deleteAllPassPoint() {
        getWritableDatabase().delete("passpoint", null, null);
    }

    public boolean insertPassPoint(String pathtype, String areaid, String pointarray, String eventno) {
        // The id column is filled by SQLite; the other four values are stored as given.
        return getWritableDatabase().insert("passpoint", null,
                values(new String[]{"pathtype", "areaid", "pointarray", "eventno"}, pathtype, areaid, pointarray,
                        eventno)) != -1;
    }

    // Run records

    /** Stores a finished run of the bound student, not uploaded yet (status '0'). */
    public void saveRunRecord(String begintime, String endtime, String distance, String time, String eventno,
                              String pointstatus, String pathseq) {
        ContentValues cv = values(new String[]{"begintime", "endtime", "distance", "time", "eventno", "pointstatus",
                "pathseq"}, begintime, endtime, distance, time, eventno, pointstatus, pathseq);
        // The student comes from the active row at save time. With none bound it is "", and the
        // run counts only while no user is bound.
        cv.put("studentno", getStudentNo());
        // The '0' text matches the filter in countUnfinishedRuns. updateRunStatus later moves the
        // row to another code.
        cv.put("status", "0");
        getWritableDatabase().insert("rundata", null, cv);
    }

    /** Keeps the encoded track with the run of that begin and end time. */
    public void saveTrackPoints(String begintime, String endtime, byte[] runway) {
        ContentValues cv = new ContentValues();
        cv.put("runway", runway);
        // The run is found by its begin and end time, so saveRunRecord must already have stored
        // them. Every row with the same pair gets the bytes; with no match nothing is written.
        getWritableDatabase().update("rundata", cv, "begintime = ? and endtime = ?", new String[]{begintime, endtime});
    }

    /** The stored track bytes, one char per byte (ISO-8859-1); "" when there is none. */
    public String getRunway(String begintime, String endtime) {
        Cursor cursor = getReadableDatabase().rawQuery("select runway from rundata where begintime = ? and endtime = ?",
                new String[]{begintime, endtime});
        try {
            return cursor.moveToNext() && !cursor.isNull(0)
                    ? new String(cursor.getBlob(0), StandardCharsets.ISO_8859_1) : "";
        } finally {
            cursor.close();
        }
    }

    /** The run's eight upload fields by name; empty when there is no such run. */
    public HashMap<String, String> getRunDataById(long id) {
        // saveRunRecord never sets ruleid, so for those rows the "ruleid" key is present with a
        // null value.
        return row(false, "select begintime, endtime, distance, time, eventno, pointstatus, pathseq, ruleid from rundata"
                + " where id = ?", String.valueOf(id));
    }

    /** 0 not uploaded, 1 uploaded, 2 too short, 3 too fast, 4 too slow. */
    public void updateRunStatus(int status, String begintime, String endtime) {
        // The code is stored as text, for example 3 as "3", and matches by begin and end time like
        // saveTrackPoints.
        getWritableDatabase().update("rundata", values(new String[]{"status"}, String.valueOf(status)),
                "begintime = ? and endtime = ?", new String[]{begintime, endtime});
    }

    /** Runs of the bound student that are not uploaded yet. */
    public int countUnfinishedRuns() {
        // count(*) always returns one non-NULL row, so first never gives "" and parseInt cannot
        // fail. With no bound user it counts runs saved under "".
        return Integer.parseInt(first("select count(*) from rundata where status = '0' and studentno = ?",
                getStudentNo()));
    }
}
