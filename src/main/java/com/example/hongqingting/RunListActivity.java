/*
 * Lists the current student's saved runs and uploads pending data. onCreate loads rows from the
 * rundata table through MainActivity's shared database helper into a RecordAdapter, newest first,
 * and disables the upload button when countUnfinishedRuns is zero. uploadRuns starts a
 * RunDataUploadTask only when unfinished runs exist, and uploadPhotos sends each file in the photo
 * directory with its own RequestTask.
 */
package com.example.hongqingting;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.hongqingting.util.BaseActivity;

import app.run.ActivityHolder;
import app.run.RunDataUploadTask;
import app.run.RunListClickListener;

import app.data.StoragePaths;
import app.data.StudentDatabase;
import app.data.RecordAdapter;
import app.data.ToastUtil;

import download.RequestTask;

import model.RunRecord;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RunListActivity extends BaseActivity {



    public RunListActivity activity;
    public RecyclerView recyclerView;
    public RecordAdapter adapter;







    /**
     * Rows are ordered by id descending, so the highest id comes first. Columns are read by
     * position: getColumnName(i) fed to getColumnIndex gives back i, so time maps to duration and
     * eventno to title. On an exception, the records read so far are returned.
     */
    public static ArrayList loadRunRecords() {
        ArrayList<RunRecord> runRecords = new ArrayList<>();
        StudentDatabase databaseHelper = MainActivity.databaseHelper;
        String studentNo = databaseHelper.getStudentNo();

        try {
            SQLiteDatabase database = databaseHelper.openReadableDatabase();
            Cursor cursor = database.rawQuery(
                    "select begintime,endtime,distance,time,eventno,status from rundata where studentno=? order by id desc",
                    new String[]{String.valueOf(studentNo)});
            while (cursor.moveToNext()) {
                RunRecord record = new RunRecord();
                record.beginTime = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0)));
                record.endTime = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1)));
                record.distance = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(2)));
                record.duration = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(3)));
                record.title = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(4)));
                record.status = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(5)));
                runRecords.add(record);
            }
            cursor.close();
            return runRecords;
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }

        return runRecords;
    }

    /**
     * Creates the directory when absent so listFiles can return an array; an empty directory or a
     * null result starts no task.
     */
    public static void uploadPhotos() {
        File photoDir = new File(StoragePaths.photoDir);
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }
        File[] photoFiles = photoDir.listFiles();

        if (photoFiles != null && photoFiles.length > 0) {
            for (int i = 0; i < photoFiles.length; i++) {
                File file = new File(photoFiles[i].getPath());
                RequestTask uploadTask = new RequestTask(2);
                uploadTask.target = file;
                // Each file gets its own task; the school address is concatenated directly with
                // the upload path.
                uploadTask.execute(new String[]{
                        MainActivity.databaseHelper.getSchoolAddress()
                                + "Api/webserver/uploadPhoto"});
            }
        }
    }


    /**
     * With no unfinished runs it only shows a toast. Any exception, whether from the count or from
     * starting the task, is reported as a missing exercise plan.
     */
    public final void uploadRuns() {
        try {
            if (MainActivity.databaseHelper.countUnfinishedRuns() == 0) {
                ToastUtil.show(
                        Pedometer.instance,
                        "您没有需要上传的数据,请完成跑步之后再来");
                return;
            }
            ActivityHolder holder = new ActivityHolder(RunListActivity.this);
            RunDataUploadTask uploadTask = new RunDataUploadTask();
            // A WeakReference lets the activity be collected while the task still runs.
            uploadTask.contextRef = new WeakReference<>(RunListActivity.this);
            uploadTask.host = holder;
            uploadTask.execute(new Void[0]);
        } catch (Exception e) {
            ToastUtil.show(Pedometer.instance, "您还没有下载运动计划");
            return;
        }
    }







    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_upload);

        Button btn = findViewById(R.id.btn_uploa);

        activity = this;
        // The upload button is disabled when nothing is pending; the click listener attached
        // below does not enable it again.
        if (MainActivity.databaseHelper.countUnfinishedRuns() == 0) {
            btn.setEnabled(false);
            btn.setTextColor(Color.GRAY);
        }
        findViewById(R.id.tv).setOnClickListener(new RunListClickListener(this, 0));
        btn.setOnClickListener(new RunListClickListener(this, 1));
        recyclerView = findViewById(R.id.recordsRecyclerView);
        // Records are read synchronously on the main thread before the adapter is built.
        ArrayList list = loadRunRecords();
        adapter = new RecordAdapter();
        adapter.records = list;
        adapter.inflater = LayoutInflater.from(this);
        recyclerView.setAdapter(adapter);
        // The adapter's host is set after setAdapter, so it is in place only after attachment.
        adapter.host = new ActivityHolder(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }
}
