/*
 * Opens RunNoteActivity for one run history row, passing that record's begin and end time strings
 * as the "begintime" and "endtime" extras. It keeps the adapter and position rather than the
 * record, so the record is read from records when the click happens.
 */
package app.data;

import android.content.Intent;
import android.view.View;

import com.example.hongqingting.Pedometer;
import com.example.hongqingting.RunNoteActivity;

import model.RunRecord;

//点击跑步历史纪录时,跳转到RunNoteActivity
public final class RecordClickListener implements View.OnClickListener{

    public final int position;

    public final RecordAdapter adapter;

    public RecordClickListener(RecordAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        //点击进入RunNoteactivity,
        String endtime = ((RunRecord) this.adapter.records.get(position)).endTime;//结束时间
        String begintime = ((RunRecord) this.adapter.records.get(position)).beginTime;//开始时间
        //使用Intent跳转到RunNoteActivity,并携带begintime,endtime两个参数
        Intent intent = new Intent(Pedometer.instance, RunNoteActivity.class);
        intent.putExtra("begintime", begintime);/*传递开始时间*/
        intent.putExtra("endtime", endtime);	/*传递结束时间*/
        this.adapter.host.activity.startActivity(intent);

    }
}
