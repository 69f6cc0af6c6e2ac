package app.net;

import app.res.UpdateConfig;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * The app's HTTP calls to the school, cloud, update and sign-in servers, made with
 * HttpURLConnection, plus the distance helper the run screens use.
 */
public final class HttpHelper {

    /** The update check that UpdateOrMarkerTask started; the update service reads it back. */
    public static UpdateConfig updateConfig;

    /** POSTs the body as it is ("name=..." form or JSON text); "error" when no reply arrives. */
    public static String post(String url, String body) {
        // This sends the same request as postForm; only the no-reply result differs, "error" here
        // and "" there.
        String reply = request(url, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
        return reply == null ? "error" : reply;
    }

    /** POSTs a "name=..." form body; "" when no reply arrives. */
    public static String postForm(String url, String formBody) {
        String reply = request(url, "application/x-www-form-urlencoded", formBody.getBytes(StandardCharsets.UTF_8));
        return reply == null ? "" : reply;
    }

    /** POSTs JSON text; "" when no reply arrives. */
    public static String postJson(String url, String json) {
        String reply = request(url, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        return reply == null ? "" : reply;
    }

    /** GETs the URL: the reply text, the status code as text (e.g. "401") when it is not 200, or "". */
    public static String get(String url) {
        // A status text such as "401" comes back like a reply body, so callers check for it before
        // parsing.
        String reply = request(url, null, null);
        return reply == null ? "" : reply;
    }

    public static String fetch(String url) {
        return get(url);
    }

    /** GZIP-compresses the JSON text, one byte per char (ISO-8859-1), as HttpPoster.postData sends it. */
    public static String encodeData(String json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(json.getBytes(StandardCharsets.UTF_8));
        gzip.close();
        // ISO-8859-1 keeps each compressed byte as one char, so postData can send the exact GZIP
        // stream. Decoding as UTF-8 would alter it.
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** Metres along the earth's surface between two points given as longitude, latitude. */
    public static double calculateDistance(double lng1, double lat1, double lng2, double lat2) {
        // LatLng takes latitude first, the reverse of this method's parameters.
        return AMapUtils.calculateLineDistance(new LatLng(lat1, lng1), new LatLng(lat2, lng2));
    }

    /**
     * GET when body is null, else POST. Returns the reply text on 200; on another status the
     * code as text for a GET and null for a POST; null when the request fails.
     */
    static String request(String url, String contentType, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setUseCaches(false);
            // The limits are 5 s to connect and 10 s per read. Running past either ends in
            // IOException and null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                conn.setRequestProperty("Charset", "UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(body);
                // The body is written before getResponseCode, which is what sends the request.
                os.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A POST that gets any status other than 200 reads as no reply to its callers.
                return body == null ? String.valueOf(code) : null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                reply.write(buf, 0, n);
            }
            in.close();
            return new String(reply.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                // The connection is released on every path, including after an IOException.
                conn.disconnect();
            }
        }
    }
}
