package download;

import android.os.AsyncTask;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.example.hongqingting.Pedometer;

import app.data.UpdateChecker;
import app.net.HttpHelper;
import app.net.HttpPoster;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;

/**
 * Mode 1 (target: Pedometer, on every resume) checks the update server quietly and asks only when
 * it offers a newer version. Mode 2 (target: a photo File) uploads the photo to the URL given to
 * execute and deletes it once the server accepts it.
 */
public final class RequestTask extends AsyncTask<String, Integer, String> {
    public final int mode;
    public Object target;

    public RequestTask(int mode) {
        this.mode = mode;
    }

    @Override
    protected String doInBackground(String... params) {
        switch (mode) {
            case 1:
                return UpdateChecker.fetchUpdateInfo();
            default:
                try {
                    File photo = (File) target;
                    String json = "{'filename':'" + photo.getName() + "','photo':'"
                            + Base64.encodeToString(Files.readAllBytes(photo.toPath()), Base64.NO_WRAP) + "'}";
                    return HttpPoster.postData(params[0], HttpHelper.encodeData(json));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Any unreadable reply leaves things as they are: no dialog, the photo kept for next time.
        try {
            switch (mode) {
                case 1:
                    Pedometer pedometer = (Pedometer) target;
                    int verCode = Integer.parseInt(new JSONArray(result).getJSONObject(0).getString("verCode"));
                    if (verCode > pedometer.getPackageManager().getPackageInfo(pedometer.getPackageName(), 0).versionCode) {
                        new UpdateChecker().start();
                    }
                    break;
                default:
                    if ("1".equals(((Map) JSON.parse(result)).get("r"))) {
                        ((File) target).delete();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
