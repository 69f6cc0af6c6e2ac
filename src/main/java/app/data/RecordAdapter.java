/*
 * Shows each RunRecord in records as a run history row. onCreateViewHolder inflates the row layout
 * and caches its four TextViews in a RecordViewHolder. onBindViewHolder fills the start time,
 * title, an HH:MM:SS duration and a colored upload status, and attaches a RecordClickListener for
 * that position. records, host and inflater are public and must be set before the list is shown.
 */
package app.data;

import androidx.recyclerview.widget.RecyclerView.Adapter;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import app.run.ActivityHolder;

import model.RunRecord;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.hongqingting.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

//跑步历史纪录的适配器
public final class RecordAdapter extends Adapter {

    /**
     * A raw list of RunRecord, read by position here and by RecordClickListener.
     */
    public ArrayList records;

    public ActivityHolder host;

    public LayoutInflater inflater;

    @Override
    public final int getItemCount() {
        return records.size();
    }

    @Override
    public final void onBindViewHolder(ViewHolder viewHolder, int position) {
        RecordViewHolder holder = (RecordViewHolder) viewHolder;
        //转换格式
        String beginTime = ((RunRecord) records.get(position)).beginTime;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//yyyy-MM-dd HH:mm:ss
        // beginTime is parsed as whole seconds since the epoch and converted to milliseconds; a
        // non-numeric value throws NumberFormatException.
        long beginSeconds = new Long(beginTime);
        // The date is formatted in the device's default time zone.
        String startDate = dateFormat.format(new Date(beginSeconds * 1000L));
        String durationStr = ((RunRecord) records.get(position)).duration;
        // A new listener is made on every bind and replaces the no-op one set when the row was
        // created.
        RecordClickListener onViewClick = new RecordClickListener(this, position);
        holder.itemView.setOnClickListener(onViewClick);
        int duration = 0;
        // Fractional seconds are truncated, so "3725.8" becomes 3725.
        if (durationStr.contains(".")) {
            duration = Integer.parseInt(durationStr.substring(0, durationStr.indexOf(".")));
        } else {
            duration = Integer.parseInt(durationStr);
        }
        StringBuffer durationBuffer = new StringBuffer();
        // Each part is zero-padded to two digits: 3725 gives 1 h, 2 min and 5 s, printed
        // "01:02:05". Hours of 100 or more print in full.
        if (duration / 3600 < 10) {
            durationBuffer.append("0" + duration / 3600 + ":");//小时
        } else {
            durationBuffer.append(duration / 3600 + ":");//小时
        }
        if (duration % 3600 / 60 < 10) {
            durationBuffer.append("0" + duration % 3600 / 60 + ":");//分钟
        } else {
            durationBuffer.append(duration % 3600 / 60 + ":");//分钟
        }
        if (duration % 3600 % 60 < 10) {
            durationBuffer.append("0" + duration % 3600 % 60);//秒
        } else {
            durationBuffer.append(duration % 3600 % 60 + "");//秒
        }
        durationStr = durationBuffer.toString();//耗时
        String status = ((RunRecord) records.get(position)).status;//0未上传，1，已上传，2，上传未达标，3，速度过快，4，速度过慢
        // An unknown status code keeps its raw text and color 0, which Android treats as fully
        // transparent.
        int color = 0;
        if (status.equals("0")) {
            status = "未上传";
            color = Color.RED;
        } else if (status.equals("1")) {
            status = "已上传";
            color = Color.GREEN;
        } else if (status.equals("2")) {
            status = "已上传:\n路程未达标";
            color = Color.GRAY;
        } else if (status.equals("3")) {
            status = "已上传:\n速度过快";
            color = Color.GRAY;
        } else if (status.equals("4")) {
            status = "已上传:\n速度过慢";
            color = Color.GRAY;
        }

        holder.dateView.setText(startDate);//上跑步记录时间
        String title = ((RunRecord) records.get(position)).title;
        holder.titleView.setText(title);//赋值标题
        holder.durationView.setText(durationStr);//赋值总共用时
        holder.statusView.setText(status);//赋值状态
        holder.statusView.setTextColor(color);//赋值颜色
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        final View viewItem = this.inflater.inflate(R.layout.search_note_item, viewGroup, false);//将布局文件创建为view

        RecordViewHolder viewHolder = new RecordViewHolder(viewItem);

        viewHolder.dateView = (TextView) viewItem.findViewById(R.id.starttime);
        viewHolder.titleView = (TextView) viewItem.findViewById(R.id.runtype);
        viewHolder.durationView = (TextView) viewItem.findViewById(R.id.rungps);
        viewHolder.statusView = (TextView) viewItem.findViewById(R.id.isup);

        viewItem.setOnClickListener(new NoOpClickListener());
        return viewHolder;

    }

}
