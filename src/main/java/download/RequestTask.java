package download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.example.hongqingting.Pedometer;
import com.jebysun.updater.service.UpdateService;

import app.net.HttpHelper;
import app.net.HttpPoster;
import app.res.UpdateConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Mode 1 (target: Pedometer, on every resume) starts the updater's check in silent mode: a newer
 * package is fetched without the progress dialog. Mode 2 (target: a photo File) uploads the photo
 * to the URL given to execute and deletes it once the server accepts it.
 */
public final class RequestTask extends AsyncTask<String, Integer, String> {
    public final int mode;
    public Object target;

    public RequestTask(int mode) {
        this.mode = mode;
    }

    /**
     * Starts the updater as UpdateOrMarkerTask does: the service checks the version file, then
     * downloads a newer package (with its progress dialog unless silent) and installs it.
     */
    public static void startUpdate(Context context, boolean silent) {
        UpdateConfig updateConfig = UpdateConfig.create(context);
        updateConfig.url = "https://update.example/android/app_latest_version.json";
        updateConfig.silent = silent;
        // Kept in HttpHelper.updateConfig; each call replaces the previous config.
        HttpHelper.updateConfig = updateConfig;
        Intent intent = new Intent(updateConfig.context, UpdateService.class);
        // The service gets the version-file URL as host_url.
        intent.putExtra("host_url", updateConfig.url);
        updateConfig.context.startService(intent);
    }

    @Override
    protected String doInBackground(String... params) {
        switch (mode) {
            case 1:
                // This only starts the service, and the check itself runs in the service.
                startUpdate((Pedometer) target, true);
                return null;
            default:
                try {
                    File photo = (File) target;
                    // The photo goes inside the JSON as Base64 without line breaks, and the whole
                    // text then passes through HttpHelper.encodeData.
                    String json = "{'filename':'" + photo.getName() + "','photo':'"
                            + Base64.encodeToString(Files.readAllBytes(photo.toPath()), Base64.NO_WRAP) + "'}";
                    // params[0] is the upload URL, so execute must be given it.
                    return HttpPoster.postData(params[0], HttpHelper.encodeData(json));
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure the result is empty. The reply check then fails, and the
                    // photo is kept.
                    return "";
                }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Mode 1 has no reply to handle.
        if (mode == 1) {
            return;
        }
        // A refused or unreadable reply keeps the photo for the next upload.
        try {
            // Only a reply whose "r" is the string "1" deletes the photo. A numeric 1 does not
            // equal "1".
            if ("1".equals(((Map) JSON.parse(result)).get("r"))) {
                ((File) target).delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
