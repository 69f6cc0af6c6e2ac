/*
 * Holds one run history row and its four TextViews, which RecordAdapter looks up when it creates
 * the row and fills on each bind.
 */
package app.data;

import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import android.view.View;
import android.widget.TextView;

//跑步历史纪录的ViewHolder
public final class RecordViewHolder extends ViewHolder{

    public TextView dateView;
    public TextView titleView;
    public TextView durationView;
    public TextView statusView;


    public RecordViewHolder(final View itemView) {
        super(itemView);
    }
}
