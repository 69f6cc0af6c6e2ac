/*
 * A click listener that does nothing; RecordAdapter sets it on new rows until binding replaces it.
 */
package app.data;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener{

    @Override
    public final void onClick(View v) {

    }

}
