package app.run;

import android.view.View;
import android.widget.TextView;

import com.example.hongqingting.Pedometer;

import app.data.ToastUtil;

/**
 * The profile's optional bind fields 6 (mode 0) and 7 (mode 1): a tap shows the field's whole
 * text, which the row may cut short.
 */
public final class TextViewClickListener implements View.OnClickListener {
    public final TextView textView;
    public final int mode;

    public TextViewClickListener(TextView textView, int mode) {
        this.textView = textView;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // Both modes act alike. The toast shows the text in full, even when it is empty.
        ToastUtil.show(Pedometer.instance, textView.getText().toString());
    }
}
