/*
 * Downloads an APK from a URL on a background thread, reports progress and a result code to an
 * UpdateService, and then may hand the file to the system installer. doInBackground takes a URL, a
 * directory and a file name. From Android 10 it writes into a pending MediaStore Downloads entry;
 * below that it writes a temporary file and renames it when complete. Progress reaches the service
 * as (total, downloaded) pairs through onProgressUpdate, and the final code goes to onPostExecute,
 * or to onCancelled after a cancel. The service field must be set before execute, because it also
 * serves as the Context for MediaStore and FileProvider.
 */
package app.update.download;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.res.UpdateConfig;

import com.jebysun.updater.service.UpdateService;
import com.jebysun.updater.widget.DownloadProgressDialogActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads the update APK. Result: 0 on success, -1 on failure, -2 when cancelled.
 */
public final class DownloadTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Assigned by the caller before execute; doInBackground casts it to Context on Android 10 and
     * up, and onPostExecute uses it for FileProvider.
     */
    public UpdateService service;
    public HttpURLConnection connection;
    /**
     * Only the pre-Android 10 path sets storeFile and only the MediaStore path sets storeUri;
     * onPostExecute turns storeFile into a content URI when storeUri is still null.
     */
    public File storeFile;
    public Uri storeUri;

    public String downloadUrl;
    public String fileName;

    @Override
    public void onPreExecute() {

    }

    @Override
    public Integer doInBackground(String... params) {
        // Parameters are the URL, the target directory and the file name, in that order; the
        // directory is read only on the pre-Android 10 path.
        if (params == null || params.length < 3) {
            return -1;
        }

        int result = -1;

        downloadUrl = params[0];
        String dirPath = params[1];
        fileName = params[2];

        // A null or empty name falls back to the default; otherwise each path separator, colon,
        // wildcard, quote, angle bracket, pipe or control character becomes an underscore, so
        // "v2/app:1.apk" becomes "v2_app_1.apk".
        fileName = TextUtils.isEmpty(fileName) ? "app_update.apk" : fileName.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
        // Sanitizing replaces one character with one character, so the name is never empty here
        // and this check in effect rejects only a missing URL.
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(fileName))
            return -1; // FAILED

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            final Context context = service;
            InputStream input = null;
            OutputStream output = null;
            try {

                final ContentValues values = new ContentValues();

                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive");
                // While IS_PENDING is 1 the entry stays hidden from other apps; it is cleared only
                // after a complete, uncancelled download.
                values.put(MediaStore.Downloads.IS_PENDING, 1);

                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                Uri downloadUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;

                final ContentResolver resolver = context.getContentResolver();
                // The row exists before any network access, so the finally block deletes it on
                // failure or cancel.
                storeUri = resolver.insert(downloadUri, values);
                if (storeUri == null)
                    return -1; // FAILED

                URL url = new URL(downloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", "Android Downloader");

                int httpStatus = connection.getResponseCode();
                if (httpStatus == HttpURLConnection.HTTP_OK) {
                    // getContentLength returns -1 when the length is unknown, and that value is
                    // passed on to progress listeners unchanged.
                    int totalSize = connection.getContentLength();
                    publishProgress(totalSize, 0);
                    input = connection.getInputStream();
                    output = resolver.openOutputStream(storeUri);

                    int downloadSize = 0;
                    int bufferLength;
                    // 1024 << 5 gives a 32768-byte read buffer.
                    byte[] bytes = new byte[1024 << 5];

                    // Cancellation is checked before each read, so a cancel stops the copy after
                    // at most one more buffer.
                    while (!isCancelled() && (bufferLength = input.read(bytes)) != -1) {
                        output.write(bytes, 0, bufferLength);
                        downloadSize += bufferLength;
                        // Progress is published each time the count crosses a 102400-byte
                        // boundary, or at the exact total. With full 32768-byte reads it goes
                        // 98304 to 131072; 0 differs from 1, so it publishes. An unknown total of
                        // -1 never matches, so only boundary crossings report.
                        if (downloadSize / 102400 != (downloadSize - bufferLength) / 102400 || downloadSize == totalSize) {
                            publishProgress(totalSize, downloadSize);
                        }
                    }

                    output.flush();

                    input.close();
                    input = null;
                    output.close();
                    output = null;

                    // On cancel the partial entry is removed here, and the finally block tries the
                    // delete again since storeUri is still set.
                    if (isCancelled()) {
                        if (storeUri != null) {
                            resolver.delete(storeUri, null, null);
                        }
                        // CANCELLED
                        result = -2;

                    } else {
                        ContentValues values1 = new ContentValues();
                        values1.put(MediaStore.Downloads.IS_PENDING, 0);
                        resolver.update(storeUri, values1, null, null);
                        result = 0;
                    }

                } else {
                    // ERROR HTTP
                    result = -1;
                }

            } catch (Exception e) {
                result = -1;

            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }

                } catch (IOException ignore) {
                }

                // Runs after an early return as well, so a failed insert or an HTTP error leaves
                // no pending entry behind.
                if ((isCancelled() || result == -1) && storeUri != null) {
                    context.getContentResolver().delete(storeUri, null, null);
                }
            }


        } else {

            // The do-while(false) lets each failure break straight to the single return with
            // result already set.
            do {

                File dir = new File(dirPath);
                if (!dir.exists() && !dir.mkdirs()) {
                    result = -1; // FAILED
                    break;
                }

                storeFile = new File(dir, fileName);

                // An existing file with the target name counts as success without any download or
                // check of its contents.
                if (storeFile.exists()) {
                    result = 0;
                    break;
                }

                InputStream input = null;
                FileOutputStream output = null;
                try {
                    // Data goes to a ".downloading" file first so the final name never holds a
                    // partial APK.
                    final String tempPath = storeFile.getAbsolutePath() + ".downloading";
                    final File tempFile = new File(tempPath);
                    if (tempFile.exists() && !tempFile.delete()) {
                        // FAILED : remove temp file failed
                        result = -1;
                        break;
                    }
                    URL url = new URL(downloadUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("User-Agent", "Android Downloader");

                    int httpStatus = connection.getResponseCode();
                    if (httpStatus == HttpURLConnection.HTTP_OK) {
                        int totalSize = connection.getContentLength();
                        publishProgress(totalSize, 0);
                        input = connection.getInputStream();
                        output = new FileOutputStream(tempFile);

                        int downloadSize = 0;
                        int bufferLength;
                        byte[] bytes = new byte[1024 << 5];

                        while (!isCancelled() && (bufferLength = input.read(bytes)) != -1) {
                            output.write(bytes, 0, bufferLength);
                            downloadSize += bufferLength;
                            if (downloadSize / 102400 != (downloadSize - bufferLength) / 102400 || downloadSize == totalSize) {
                                publishProgress(totalSize, downloadSize);
                            }
                        }

                        output.flush();
                        output.close();
                        output = null;

                        input.close();
                        input = null;

                        if (isCancelled()) {
                            tempFile.delete();
                            // CANCELLED
                            result = -2;

                        } else {
                            // Any file that appeared under the final name meanwhile is removed so
                            // renameTo can take its place.
                            if (storeFile.exists()) {
                                storeFile.delete();
                            }
                            if (!tempFile.renameTo(storeFile)) {
                                // FAILED : Rename storefile failed
                                result = -1;
                                tempFile.delete();
                            } else {
                                result = 0;
                            }
                        }

                    } else {
                        // ERROR HTTP
                        result = -1;
                    }

                } catch (Exception e) {
                    result = -1;

                } finally {
                    try {
                        if (output != null) {
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }

                    } catch (IOException e) {
                        // A close failure marks the task failed even if the copy and rename had
                        // succeeded.
                        result = -1;
                    }
                }
            } while (false);

        }

        return result;
    }

    @Override
    public void onProgressUpdate(Integer[] values) {
        super.onProgressUpdate(values);
        // Each pair is (total size, bytes so far) from doInBackground; the same two-argument call
        // also carries the codes -100, -1 and -2 sent from the other callbacks.
        if (service != null)
            service.a(values[0], values[1]);
    }

    @Override
    public void onPostExecute(Integer aSuccess) {
        if (service != null) {
            // Only 0 or -1 arrive here, because -2 is set only when the task is cancelled, and
            // AsyncTask then calls onCancelled instead.
            if (aSuccess == 0) {
                // SUCCEED
                // Below Android 10 the package is a file; the installer gets it through the provider.
                if (storeUri == null && storeFile != null) {
                    // Below Android 10 the installer cannot read a raw file path from this app, so
                    // the file is exposed as a content URI through the configured provider
                    // authority.
                    storeUri = FileProvider.getUriForFile(service, "com.example.hongqingting.fileprovider", storeFile);
                }
                if (storeUri != null) {
                    service.a(-100, 0);
                    if (service.b != null) {
                        DownloadProgressDialogActivity.n();
                        service.b.b.cancel(1);
                        final UpdateConfig controller = service.b.c;

                        Context context = controller.context;

                        // Open the installer only while this app is in the foreground
                        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        // Only the top task is fetched; if the list is empty, topPackage stays
                        // null and the installer is not opened.
                        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
                        String topPackage = tasks.isEmpty() ? null : tasks.get(0).topActivity.getPackageName();
                        if (context.getPackageName().equals(topPackage)) {

                            // NEW_TASK is required because the context need not be an Activity,
                            // and the read grant lets the installer open the content URI.
                            Intent intent = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(storeUri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            try {
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, "无法打开安装程序", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Runs whether or not the installer was started.
                        UpdateConfig.finish(controller);
                    }
                }

            } else if (aSuccess == -1) {
                // ERROR
                service.a(-1, 0);
            }
        }
    }

    @Override
    public void onCancelled(Integer aCancelled) { // -2
        super.onCancelled(aCancelled);
        if (service != null) {
            service.a(-2, 0);
        }
    }


}
