/*
 * Checks StudentDatabase through the same calls and raw SQL the screens use, with the helper built
 * on the Robolectric application. One test binds a school and student, reads back the active
 * school, its address and its stored key, then checks that clear removes the active school.
 * Another stores a pending run with a binary track and follows it out of the unfinished count once
 * its status changes. The last checks the location-notice status before and after its row exists.
 */
package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rely on, through the calls and SQL they make. */
@RunWith(RobolectricTestRunner.class)
public class StudentDatabaseTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets its own helper.
     */
    private final StudentDatabase db = new StudentDatabase(RuntimeEnvironment.getApplication());

    /**
     * Counts the school rows whose status is the text '1'. The binding test expects 1 after
     * saveSchool and 0 after clear.
     */
    private int activeSchools() {
        Cursor cursor = db.openReadable().rawQuery("select count(*) from school where status = '1'", null);
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void bindingFillsWhatTheOtherScreensReadAndClearUndoesIt() {
        db.saveSchool("S1", "One", "http://s1.example/DragonFlyServ/", "http://s1.example/h5", "", "", null);
        db.saveUserInfo("2020001", "S1", "uuid", "男", "Li", "", "");
        db.saveServerUrl(db.getServerUrl("S1"), "2020001");
        db.saveStudentId("dev42", "2020001");
        db.saveKey("0123456789abcdef", "2020001");
        assertEquals(1, activeSchools());
        // Reads as student number, then the device id given to saveStudentId, then school number,
        // joined by commas.
        assertEquals("2020001,dev42,S1", db.getActiveSchoolInfo());
        assertEquals("http://s1.example/DragonFlyServ/", db.getSchoolAddress());
        // The key is looked up by element 0 of getActiveSchoolNoAndStudentNo, so this also shows
        // that element 0 is the school number.
        Cursor key = db.openReadable().rawQuery("SELECT androidkey FROM schoollist WHERE schoolno = ?",
                new String[]{db.getActiveSchoolNoAndStudentNo()[0]});
        key.moveToFirst();
        assertEquals("0123456789abcdef", key.getString(0));
        key.close();
        db.clear();
        assertEquals(0, activeSchools());
        // After clear, the school number comes back as an empty string rather than null.
        assertEquals("", db.getActiveSchoolNoAndStudentNo()[0]);
    }

    @Test
    public void storedRunIsListedPendingUntilItsStatusChanges() throws Exception {
        db.saveUserInfo("2020001", "S1", "uuid", "男", "Li", "", "");
        db.saveRunRecord("100", "200", "2.50", "900", "R1", "1", null);
        // The bytes include 0xff and 0, so reading through ISO-8859-1 checks that getRunway keeps
        // one char per stored byte.
        byte[] track = {(byte) 0xff, 0, 65};
        db.saveTrackPoints("100", "200", track);
        assertArrayEquals(track, db.getRunway("100", "200").getBytes("ISO-8859-1"));
        // A freshly saved run counts as unfinished. Status 3 takes it out of that count, and the
        // listing query reads it back as the text "3".
        assertEquals(1, db.countUnfinishedRuns());
        db.updateRunStatus(3, "100", "200");
        assertEquals(0, db.countUnfinishedRuns());
        Cursor list = db.openReadableDatabase().rawQuery("select begintime,endtime,distance,time,eventno,status"
                + " from rundata where studentno=? order by id desc", new String[]{db.getStudentNo()});
        list.moveToNext();
        assertEquals("3", list.getString(5));
        list.close();
    }

    @Test
    public void locationNoticeStatusIsTwoUntilStored() {
        // With no LocNoteStatus row, the query reports 2.
        assertEquals(2, db.queryLocNoteStatus());
        SQLiteDatabase database = db.getDatabase();
        database.beginTransaction();
        // The row is written straight through the underlying database, so only the reading side of
        // queryLocNoteStatus is under test.
        database.compileStatement("insert into systeminfo (infoname,value)  values('LocNoteStatus',0)").executeInsert();
        database.setTransactionSuccessful();
        database.endTransaction();
        assertEquals(0, db.queryLocNoteStatus());
    }
}
