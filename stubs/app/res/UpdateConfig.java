// Host-only stand-in for the updater library's controller (com.jebysun.updater, not served by any
// registry here), which the app names twice: as app.res.UpdateConfig (UpdateOrMarkerTask,
// HttpHelper.updateConfig) and as update.UpdateController (DownloadTask, now pointed here). It
// carries the update-check URL to UpdateService and ends the update through finish().
package app.res;

import android.content.Context;
import android.content.Intent;

import com.jebysun.updater.service.UpdateService;

public final class UpdateConfig {
    public final Context context;
    public String url;
    public boolean silent;

    private UpdateConfig(Context context) {
        this.context = context;
    }

    public static UpdateConfig create(Context context) {
        return new UpdateConfig(context);
    }

    public static void finish(UpdateConfig controller) {
        controller.context.stopService(new Intent(controller.context, UpdateService.class));
    }
}
