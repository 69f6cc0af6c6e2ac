/*
 * On click, reads the stored location-notice status. When it is 2, inserts a LocNoteStatus row
 * with value 0 into systeminfo and reads the status again. Then shows a single-choice dialog for
 * turning the foreground location notice on or off. The choice and OK callbacks are
 * StatusClickListener instances given this object, so they receive it along with its state field.
 */
package app.run;

import android.app.AlertDialog;
import android.view.View;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;

import app.data.DismissClickListener;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public final class LocationNoticeClickListener implements View.OnClickListener {
    /**
     * Most recent status read from the database; public, and passed to the dialog listeners with
     * this object.
     */
    public int state;

    @Override
    public final void onClick(View v) {
        state = MainActivity.databaseHelper.queryLocNoteStatus();
        if (state == 2) {
            //数据库操作代码
            SQLiteDatabase sqliteDatabase = MainActivity.databaseHelper.getDatabase();
            SQLiteStatement myLocNoteStatus = null;
            try{
                String myLocNoteStatusSql = "insert into systeminfo (infoname,value) "+
                        " values('LocNoteStatus',0)";
                myLocNoteStatus = sqliteDatabase.compileStatement(myLocNoteStatusSql);
                // The statement is compiled before the transaction opens. endTransaction in the
                // finally block commits only if setTransactionSuccessful was reached and rolls
                // back otherwise.
                sqliteDatabase.beginTransaction();
                myLocNoteStatus.executeInsert();
                sqliteDatabase.setTransactionSuccessful();
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (myLocNoteStatus != null) {
                    myLocNoteStatus.close();
                }
                if (sqliteDatabase != null) {
                    try{
                        sqliteDatabase.endTransaction();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
            // Re-read so state matches the database after the insert, or keeps the earlier value
            // if the insert failed.
            state =  MainActivity.databaseHelper.queryLocNoteStatus();
        }
        String[] data = new String[]{"开启前台定位通知","关闭前台定位通知"};
        // Item 0 is preselected whatever value state holds.
        new AlertDialog.Builder(Pedometer.instance)
                .setTitle("请根据手机型号选择是否开启前台定位通知服务")
                .setIcon(2131623936)
                .setSingleChoiceItems(data,0,new StatusClickListener(this, 1))
                .setPositiveButton("确定", new StatusClickListener(this, 0))
                .setNegativeButton("取消", new DismissClickListener(4))
                .create().show();
    }
}
