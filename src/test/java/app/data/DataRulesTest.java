package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.RunNoteActivity;
import com.example.hongqingting.TestSupport;

import app.run.RunDataUploadTask;
import app.run.RunTrackFragment;
import task.UploadRecordTask;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import model.RunRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The rules that the sync, history, replay and upload jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Pairs up a flat list as lat, lng, lat, lng; an odd trailing value would throw out of bounds.
     */
    private static List<LatLng> line(double... latLng) {
        List<LatLng> points = new ArrayList<>();
        for (int i = 0; i < latLng.length; i += 2) {
            points.add(new LatLng(latLng[i], latLng[i + 1]));
        }
        return points;
    }

    @Test
    public void pathSmootherDropsJumpsAndStraightensTheRoute() {
        // a walk north along one meridian, with a ~95 m jump east at the third fix
        List<LatLng> jump = line(30.5200, 114.36, 30.5202, 114.36, 30.5204, 114.361, 30.5206, 114.36, 30.5208, 114.36);
        // The third fix sits at 114.361, about 95 m east of the 114.36 meridian the other fixes
        // share.
        ArrayList smoothed = new PathSmoother().smoothPath(jump);
        assertEquals(jump.get(0), smoothed.get(0));
        for (Object point : smoothed) {
            // Every kept point lies within 5 m of the meridian, so the jump never survives into
            // the smoothed path.
            assertTrue(point.toString(), AMapUtils.calculateLineDistance((LatLng) point,
                    new LatLng(((LatLng) point).latitude, 114.36)) < 5);
        }
        // on a straight line every point between the ends lies on it, so only the ends stay
        List<LatLng> straight = line(30.5200, 114.36, 30.5202, 114.36, 30.5204, 114.36, 30.5206, 114.36);
        ArrayList ends = new PathSmoother().smoothPath(straight);
        assertEquals(2, ends.size());
        assertEquals(straight.get(0), ends.get(0));
        // each estimate is pulled toward the point before it, so the end lags behind the last fix
        double end = ((LatLng) ends.get(1)).latitude;
        // The last fix is 30.5206, but the smoothed end stays below it and above the second fix.
        assertTrue(String.valueOf(end), end > 30.5202 && end < 30.5206);
        // two fixes stay a path of two, none gives none
        assertEquals(2, new PathSmoother().smoothPath(straight.subList(0, 2)).size());
        // A null path gives an empty list rather than throwing.
        assertEquals(0, new PathSmoother().smoothPath(null).size());
    }

    @Test
    public void byteEncoderRoundTripsTracksOfAnyLength() throws Exception {
        for (String text : new String[]{"", "a", "1234567", "12345678",
                "30.52,114.36;1700000000;0;0;3.0;gps;5.0;1@30.5203,114.36;1700000010;0;0;3.0;gps;5.0;1", "东操场,南湖环线"}) {
            // Lengths pad to whole 8-byte blocks and always grow, so 7 bytes give at least 8 and 8
            // bytes give at least 16. The empty string still yields a block.
            byte[] encoded = ByteEncoder.encodeString(text);
            assertEquals(0, encoded.length % 8);
            assertTrue(encoded.length > text.getBytes().length);
            // stored as a blob and read back one char per byte, as getRunway hands it on
            String stored = new String(encoded, StandardCharsets.ISO_8859_1);
            assertEquals(text, ByteEncoder.decodeString(stored.getBytes("ISO-8859-1")));
            // the all-zero key of encodeString is the 16-byte zero key of encode
            assertArrayEquals(encoded, ByteEncoder.encode(new byte[16], text.getBytes()));
        }
    }

    private static void assertPoints(String track, double... latLng) throws Exception {
        // The track goes in encoded and as ISO-8859-1 text, the same shape getRunway returns.
        ArrayList points = RunNoteActivity.parsePoints(new String(ByteEncoder.encodeString(track), StandardCharsets.ISO_8859_1));
        assertEquals(track, latLng.length / 2, points.size());
        for (int i = 0; i < points.size(); i++) {
            assertEquals(track, latLng[2 * i], ((LatLng) points.get(i)).latitude, 1e-9);
            assertEquals(track, latLng[2 * i + 1], ((LatLng) points.get(i)).longitude, 1e-9);
        }
    }

    @Test
    public void parsePointsReadsTheThreeTrackFormats() throws Exception {
        // the run tracker's "@" lines, "lat,lng;time;..."
        assertPoints("30.52,114.36;1700000000;0;0;3.0;gps;5.0;1@30.5203,114.3601;1700000010;0;0;3.0;gps;5.0;1",
                30.52, 114.36, 30.5203, 114.3601);
        // ";"-separated points of "lat:lng,..." fields
        assertPoints("30.52:114.36,1;30.5203:114.3601,2", 30.52, 114.36, 30.5203, 114.3601);
        // the teacher map's "lat|lng" points joined by ","
        assertPoints("30.52|114.36,30.5203|114.3601", 30.52, 114.36, 30.5203, 114.3601);
        // a latitude over 90 repeats the point before it, or is left out first; a point with one field is 0,0
        assertPoints("30.52|114.36,95.0|114.37,30.53", 30.52, 114.36, 30.52, 114.36, 0, 0);
        // A latitude over 90 with no point before it is dropped, so only the second point remains.
        assertPoints("888|888,30.52|114.36", 30.52, 114.36);
        // the run tracker stores its track so that a one-fix run reads back as one point, not 0,0
        TestSupport.freshDatabase();
        RunTrackFragment run = new RunTrackFragment();
        run.addTrackPoint(30.52, 114.36, 1700000000000L, 3f, 0f, 5f, "gps", true, "");
        // getRunway finds the stored track by these two static keys, the begin and end times.
        RunTrackFragment.sessionToken = "1700000000";
        RunTrackFragment.startTimestamp = "1700000060";
        new UploadRecordTask(run, "0.00", "60", 3).run();
        // Reads back what UploadRecordTask stored for the run with a single fix.
        ArrayList stored = RunNoteActivity.parsePoints(MainActivity.databaseHelper.getRunway("1700000000", "1700000060"));
        assertEquals(1, stored.size());
        assertEquals(114.36, ((LatLng) stored.get(0)).longitude, 1e-9);
    }

    @Test
    public void toastFromAThreadWithoutLooperShowsOnTheMainThread() throws Exception {
        // A plain thread has no Looper, so ToastUtil must hand the toast to the main thread rather
        // than show it here.
        Thread worker = new Thread(() -> ToastUtil.show(RuntimeEnvironment.getApplication(), "上传完成"));
        worker.start();
        // The 5 s cap and the liveness check fail the test if show blocks the worker.
        worker.join(5000);
        assertFalse(worker.isAlive());
        // The toast appears only once the main looper runs the posted work.
        ShadowLooper.idleMainLooper();
        assertEquals("上传完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordAdapterShowsDurationAndStatusTexts() {
        // Durations are seconds, and fractions are dropped: 3725.8 s is 1 h 2 min 5 s, so
        // "01:02:05". 360000 s is 100 h, and hours are not capped at two digits.
        String[][] rows = {{"3725.8", "0"}, {"360000", "1"}, {"59", "2"}, {"600", "3"}, {"61", "4"}, {"7", "9"}};
        String[][] shown = {{"01:02:05", "未上传"}, {"100:00:00", "已上传"}, {"00:00:59", "已上传:\n路程未达标"},
                {"00:10:00", "已上传:\n速度过快"}, {"00:01:01", "已上传:\n速度过慢"}, {"00:00:07", "9"}};
        // An unknown status such as "9" is shown as its raw text with colour 0.
        int[] colors = {Color.RED, Color.GREEN, Color.GRAY, Color.GRAY, Color.GRAY, 0};
        RecordAdapter adapter = new RecordAdapter();
        adapter.records = new ArrayList();
        for (String[] row : rows) {
            RunRecord record = new RunRecord();
            record.beginTime = "1700000000";
            record.duration = row[0];
            record.status = row[1];
            record.title = "R1";
            adapter.records.add(record);
        }
        adapter.inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        for (int i = 0; i < rows.length; i++) {
            // Each row binds to a fresh holder, so no text or colour carries over from the row
            // before.
            RecordViewHolder holder = (RecordViewHolder) adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
            adapter.onBindViewHolder(holder, i);
            assertEquals(shown[i][0], holder.durationView.getText().toString());
            assertEquals(shown[i][1], holder.statusView.getText().toString());
            assertEquals(colors[i], holder.statusView.getCurrentTextColor());
            // begin times are epoch seconds
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)), holder.dateView.getText().toString());
        }
    }

    /**
     * Seeded from the clock and bumped per upload, so every stored run gets its own begintime.
     */
    private static long next = System.currentTimeMillis();

    /** Stores a pending run, uploads it and returns "status|message". */
    private static String upload(String km, String seconds, String gender, String uid, String schoolNo) {
        String begin = String.valueOf(++next);
        MainActivity.databaseHelper.saveRunRecord(begin, begin, km, seconds, "R1", "1", null);
        // Fields are begin@end@km@seconds@plan@...; plan 852 carries the distance and speed rules
        // checked below.
        String message = RunDataUploadTask.uploadOneRecord(begin + "@" + begin + "@" + km + "@" + seconds + "@852@1@@2021001@R1",
                "2021001", uid, schoolNo, gender, NumberFormat.getInstance(Locale.US));
        Cursor status = MainActivity.databaseHelper.openReadableDatabase().rawQuery("select status from rundata where begintime = ?", new String[]{begin});
        status.moveToNext();
        String result = status.getString(0) + "|" + message;
        status.close();
        return result;
    }

    @Test
    public void uploadOneRecordGivesEachVerdictAndFailureText() throws Exception {
        TestSupport.server();
        TestSupport.freshDatabase();
        TestSupport.bindStudent(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        // The sync must finish first, since it stores the uid that the uploads are signed with.
        assertEquals("1", new SyncTask(2).execute().get());
        String uid = MainActivity.databaseHelper.getUid();
        // plan 852: men 2000 m at 1.0-6.0 m/s, women 1500 m at 1.0-5.0 m/s
        assertTrue(upload("2.5", "900", "男", uid, "10594").matches("1\\|打卡成功：\\d+"));
        // 1000 m is under the men's 2000 m.
        assertTrue(upload("1.0", "600", "男", uid, "10594").matches("2\\|打卡成功：\\d+，但距离不达标"));
        // 2500 m in 5000 s is 0.5 m/s, under 1.0.
        assertTrue(upload("2.5", "5000", "男", uid, "10594").matches("4\\|打卡成功：\\d+，但速度过慢"));
        // 2500 m in 300 s is 8.33 m/s, over 6.0.
        assertTrue(upload("2.5", "300", "男", uid, "10594").matches("3\\|打卡成功：\\d+，但速度过快"));
        // 1800 m in 600 s is 3.0 m/s, within the women's range.
        assertTrue(upload("1.8", "600", "女", uid, "10594").matches("1\\|打卡成功：\\d+"));
        // 1800 m in 330 s is 5.45 m/s. That is over the women's 5.0 although the men's 6.0 would
        // pass it.
        assertTrue(upload("1.8", "330", "女", uid, "10594").matches("3\\|.*，但速度过快"));
        // refused by the server, or no server: the run stays pending with the reason
        assertEquals("0|上传失败：身份校验失败", upload("2.5", "900", "男", "forged", "10594"));
        assertEquals("0|服务器无响应", upload("2.5", "900", "男", uid, "99999"));
        // A record with too few "@" fields gives an empty message and no upload.
        assertEquals("", RunDataUploadTask.uploadOneRecord("1@2@3", "2021001", uid, "10594", "男", NumberFormat.getInstance()));
        // A distance that fails to parse is skipped with a format-error text rather than thrown.
        assertEquals("数据格式错误，跳过该条记录", RunDataUploadTask.uploadOneRecord("1@2@x@900@852@1@@2021001@R1",
                "2021001", uid, "10594", "男", NumberFormat.getInstance()));
    }
}
