package app.run;

import android.text.TextUtils;
import android.view.View;

import com.example.hongqingting.R;
import com.example.hongqingting.RegisterActivity;

import java.util.regex.Pattern;

/**
 * RegisterActivity's click on the field that repeats the password (studentNumber_s): before it
 * is filled in, the first password is checked with the register button's rule and messages.
 */
public final class PasswordCheckClickListener implements View.OnClickListener {
    public final RegisterActivity activity;

    public PasswordCheckClickListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The text checked is the one in confirmPasswordInput.
        String password = activity.confirmPasswordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            activity.showToastResource(R.string.pass);
        } else if (!Pattern.compile("^[a-zA-Z0-9]{6,18}$").matcher(password).matches()) {
            activity.showToastResource(R.string.pass_er);
        }
    }
}
