package app.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Upload posts to the school server, the app's version name, and service intent resolution. */
public final class HttpPoster {

    /** POSTs JSON text; "" when no reply arrives. */
    public static String post(String url, String json) {
        return HttpHelper.postJson(url, json);
    }

    /** POSTs a payload made by HttpHelper.encodeData (GZIP bytes, one per char); "" when no reply arrives. */
    public static String postData(String url, String payload) {
        // Each char turns back into the one byte encodeData stored; a char above 255 would become
        // '?'.
        String reply = HttpHelper.request(url, "application/x-www-form-urlencoded", payload.getBytes(StandardCharsets.ISO_8859_1));
        return reply == null ? "" : reply;
    }

    /** The installed app's version name, "" when it cannot be read. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A manifest without versionName gives null here, which is turned into "".
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** A copy of the intent aimed at the one service that answers it; null unless exactly one does. */
    public static Intent toExplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        // Zero matches or several are refused, so a service is picked only when the choice is
        // unambiguous.
        if (services == null || services.size() != 1) {
            return null;
        }
        ResolveInfo service = services.get(0);
        // The intent is copied, so the caller's intent stays implicit.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name));
        return explicitIntent;
    }

    public static Intent toServiceIntent(Context context, Intent implicitIntent) {
        return toExplicitIntent(context, implicitIntent);
    }
}
