/*
 * Stand-in (not part of the app) for the servers the app talks to: the cloud server (school list,
 * binding through the sign-in service, update check), each school's server (binding, plans,
 * fences, pass points, parameters, run and photo uploads, GPS sign-in, run summary, ranking,
 * sport data, score export, home page), the update server (version file, package), the sign-in
 * service (access token, profile) and the sports relay (stop, attendance records).
 * Its data comes from seed.json and is kept in memory; every reply is computed from that data
 * and from what the app has sent. It listens on 127.0.0.1, ports 80 and 8012 (http) and 443
 * (https, the self-signed certificate in server.p12); the runs map the *.example names to
 * 127.0.0.1 through -Djdk.net.hosts.file and trust server.p12 through javax.net.ssl.trustStore.
 * From tests: new SchoolServer().start() ... stop(). From a shell: main [seed.json].
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SchoolServer implements HttpHandler {
    public static final String KEYSTORE = "stubs/stubserver/server.p12";
    public static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    public final JSONObject seed;
    /** Uploaded runs: the posted fields plus "valid" and "received" (epoch ms). */
    public final List<JSONObject> runs = new ArrayList<>();
    /** Uploaded photos by file name. */
    public final Map<String, byte[]> photos = new LinkedHashMap<>();
    /** GPS sign-ins, listed again by the attendance-record query. */
    public final List<JSONObject> attendance = new ArrayList<>();
    /** Relay stops as "stuno@location". */
    public final List<String> relayStops = new ArrayList<>();
    /** "schoolno/userno" to the uid handed out at binding. */
    public final Map<String, String> uids = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private int bindCount;

    public SchoolServer(String seedFile) throws IOException {
        seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
        for (Object b : seed.getJSONArray("bindings")) {
            JSONObject binding = (JSONObject) b;
            uids.put(binding.getString("schoolno") + "/" + binding.getString("userno"), binding.getString("uid"));
        }
    }

    public SchoolServer() throws IOException {
        this(System.getProperty("stubserver.seed", "stubs/stubserver/seed.json"));
    }

    public static void main(String[] args) throws Exception {
        new SchoolServer(args.length > 0 ? args[0] : "stubs/stubserver/seed.json").start();
        System.out.println("stand-in server on 127.0.0.1:80, :8012 and :443");
    }

    public SchoolServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", KEYSTORE))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
        servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 8012), 0));
        servers.add(https);
        for (HttpServer server : servers) {
            server.createContext("/", this);
            server.start();
        }
        return this;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Object reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            reply = route(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()), body);
        } catch (Exception e) {
            e.printStackTrace();
            reply = "error";
        }
        byte[] out = reply instanceof byte[] ? (byte[]) reply
                : reply instanceof Integer ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "application/octet-stream"
                : out.length > 0 && (out[0] == '{' || out[0] == '[') ? "application/json;charset=UTF-8" : "text/html;charset=UTF-8");
        exchange.sendResponseHeaders(reply instanceof Integer ? (Integer) reply : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** A String or JSON reply, a byte[] file, or an Integer status with no body. */
    Object route(String path, Map<String, String> query, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        if (path.endsWith("/DflyServer")) {
            return form(JSON.parseArray(query(text).get("name"), String.class));
        }
        if (path.startsWith("/oauth2.0/")) {
            return signIn(path.substring(10), query);
        }
        if (path.startsWith("/app/module/pescore/")) {
            return relay(path.substring(20), query);
        }
        if (path.startsWith("/android/")) {
            return update(path.substring(9));
        }
        String[] parts = path.split("/", 4);
        JSONObject school = parts.length == 4 && parts[2].equals("DragonFlyServ") ? school(parts[1]) : null;
        if (school == null) {
            return 404;
        }
        String api = parts[3].replace("Api/webserver/", "");
        if (api.equals("h5/index.html")) {
            JSONObject user = user(school, query(text).get("userno"));
            return "<html><body><h3>" + school.getString("schoolname") + "</h3><p>"
                    + (user == null ? "" : user.getString("name")) + "</p></body></html>";
        }
        JSONObject req = JSON.parseObject(text);
        String userno = req.getString("studentno");
        switch (api) {
            case "uploadPhoto":
                // Photos are named "<studentno>-<photo id>"; the student must belong to this school.
                byte[] photo = Base64.getDecoder().decode(req.getString("photo"));
                if (user(school, req.getString("filename").split("-")[0]) == null || photo.length == 0) {
                    return reply("0", "照片不属于本校学生");
                }
                photos.put(req.getString("filename"), photo);
                return reply("1", String.valueOf(photos.size()));
            case "getRunArea":
                return ok(school.getJSONArray("fences"));
            case "getRunPath":
                return ok(school.getJSONArray("passpoints"));
            case "sportdata":
                return user(school, userno) == null ? reply("0", "身份校验失败") : sportData(school);
        }
        // Every other call names a student and the uid handed out when that student bound.
        JSONObject user = user(school, userno);
        if (user == null || !req.getString("uid").equals(uids.get(school.getString("schoolno") + "/" + userno))) {
            return reply("0", "身份校验失败");
        }
        switch (api) {
            case "downloadSysParam":
                return ok(school.getJSONArray("params"));
            case "downloadRunParam":
                return ok(school.getJSONArray("plans"));
            case "gpsAttendance":
                JSONObject signIn = new JSONObject(true);
                signIn.put("id", String.valueOf(attendance.size() + 1));
                signIn.put("xh", userno);
                signIn.put("machinesn", req.getString("scheduleid"));
                signIn.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
                signIn.put("coordinate", req.getString("coordinate"));
                attendance.add(signIn);
                return reply("1", "SUCCESS");
            case "uploadRunData":
                return uploadRun(school, user, req);
            case "getRunDataSummary":
                double km = 0;
                int count = 0, valid = 0;
                for (JSONObject run : runsOf(school, userno)) {
                    count++;
                    if (run.getBooleanValue("valid")) {
                        valid++;
                        km += run.getDoubleValue("distance") / 1000;
                    }
                }
                return reply("1", String.format(Locale.ROOT, "%d次，有效%d次，有效里程%.2f公里", count, valid, km));
            case "phb":
                return ranking(school, user, req.getString("phfanwei"), req.getString("sjfanwei"));
        }
        return 404;
    }

    /** The "name=['op',...]" form calls of the cloud and school servers. */
    Object form(List<String> p) {
        String op = p.get(0);
        if (op.equals("getschoolno")) {
            JSONArray list = new JSONArray();
            for (Object s : seed.getJSONArray("schools")) {
                JSONObject school = (JSONObject) s;
                JSONObject item = new JSONObject(true);
                item.put("schoolno", school.getString("schoolno"));
                item.put("schoolname", school.getString("schoolname"));
                item.put("address", address(school));
                item.put("h5url", address(school) + "h5/index.html");
                item.put("androidkey", school.getString("androidkey"));
                item.put("parameter", school.getJSONObject("parameter").toJSONString());
                list.add(item);
            }
            return list.isEmpty() ? "failed" : list.toJSONString();
        }
        if (op.equals("getjson")) {
            JSONObject newest = null;
            for (Object v : seed.getJSONArray("versions")) {
                JSONObject version = (JSONObject) v;
                if (version.getString("apk").equals(p.get(2)) && (newest == null || version.getIntValue("verCode") > newest.getIntValue("verCode"))) {
                    newest = version;
                }
            }
            return newest == null ? "[]" : "[" + newest.toJSONString() + "]";
        }
        JSONObject school = school(p.get(1));
        JSONObject user = school == null ? null : user(school, p.get(2));
        switch (op) {
            case "bangding":
                if (user == null || !user.getString("pwd").equals(p.get(3))) {
                    return "failed";
                }
                // The account's "key:value" record, in the layout JavaScriptinterface.finish parses
                // for the account's role (students carry two more pairs).
                String record = "姓名:" + user.getString("name") + ",性别:" + user.getString("gender");
                return "student".equals(user.getString("role"))
                        ? record + ",头像:" + user.getOrDefault("img", "") + ",昵称:" + user.getOrDefault("nickname", "") : record;
            case "bangdingschool":
            case "bangdingschool_local":
                if (user == null) {
                    return "failed";
                }
                String bdno = String.valueOf(++bindCount);
                String uid = p.get(3) + bdno;
                uids.put(school.getString("schoolno") + "/" + user.getString("userno"), uid);
                return "success," + (op.equals("bangdingschool") ? address(school) : bdno) + "," + uid + "," + school.getString("androidkey");
            case "excel":
                // One row per student of the school, or of the major the tag names; a teacher's
                // number (the teacher profile's export) stands for the whole school.
                StringBuilder rows = new StringBuilder();
                String tag = p.size() > 2 && p.get(2) != null && (user == null || !"teacher".equals(user.getString("role"))) ? p.get(2) : "";
                for (Object u : school == null ? new JSONArray() : school.getJSONArray("users")) {
                    JSONObject student = (JSONObject) u;
                    if (student.containsKey("scores") && (tag.isEmpty() || tag.equals("all")
                            || tag.equals(student.getString("majorno")) || tag.equals(student.getString("major")))) {
                        int total = 0;
                        rows.append(rows.length() > 0 ? "@" : "").append(student.getString("userno"));
                        for (Object score : student.getJSONArray("scores")) {
                            rows.append(';').append(score);
                            total += (Integer) score;
                        }
                        rows.append(';').append(total);
                    }
                }
                return rows.length() == 0 ? "failed" : rows.toString();
        }
        return "failed";
    }

    Object uploadRun(JSONObject school, JSONObject user, JSONObject req) {
        String userno = user.getString("userno");
        for (JSONObject run : runsOf(school, userno)) {
            if (run.getString("begintime").equals(req.getString("begintime")) && run.getString("endtime").equals(req.getString("endtime"))) {
                return reply("1", String.valueOf(validCount(school, userno)));
            }
        }
        boolean valid = false;
        for (Object p : school.getJSONArray("plans")) {
            JSONObject plan = (JSONObject) p;
            if (plan.getString("eventno").equals(req.getString("eventno"))) {
                String sex = "女".equals(user.getString("gender")) ? "female" : "male";
                String[] speeds = plan.getString(sex + "speed").split("-");
                double distance = Double.parseDouble(req.getString("distance"));
                double speed = Double.parseDouble(req.getString("speed"));
                valid = distance >= Double.parseDouble(plan.getString(sex + "miles"))
                        && speed >= Double.parseDouble(speeds[0]) && speed <= Double.parseDouble(speeds[1]);
            }
        }
        req.put("schoolno", school.getString("schoolno"));
        req.put("valid", valid);
        req.put("received", System.currentTimeMillis());
        runs.add(req);
        return reply("1", String.valueOf(validCount(school, userno)));
    }

    Object ranking(JSONObject school, JSONObject me, String scope, String period) {
        long days = "day".equals(period) ? 1 : "week".equals(period) ? 7 : "month".equals(period) ? 30 : 0;
        long since = days == 0 ? 0 : System.currentTimeMillis() - days * 86400000L;
        List<Object[]> board = new ArrayList<>();
        for (Object u : school.getJSONArray("users")) {
            JSONObject student = (JSONObject) u;
            if (!"student".equals(student.getString("role"))
                    || "major".equals(scope) && !String.valueOf(student.getString("majorno")).equals(me.getString("majorno"))) {
                continue;
            }
            double km = 0;
            for (JSONObject run : runsOf(school, student.getString("userno"))) {
                if (run.getBooleanValue("valid") && run.getLongValue("received") >= since) {
                    km += run.getDoubleValue("distance") / 1000;
                }
            }
            board.add(new Object[]{student, km});
        }
        board.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
        StringBuilder result = new StringBuilder();
        String mine = "0,0.00";
        for (int i = 0; i < board.size(); i++) {
            JSONObject student = (JSONObject) board.get(i)[0];
            String km = String.format(Locale.ROOT, "%.2f", (Double) board.get(i)[1]);
            result.append(i > 0 ? ";" : "").append(student.getString("name")).append(',').append(km);
            if (student == me) {
                mine = (i + 1) + "," + km;
            }
        }
        JSONObject reply = reply("1", board.isEmpty() ? "-1" : "1");
        reply.put("result", result.toString());
        reply.put("myresult", mine);
        return reply;
    }

    Object sportData(JSONObject school) {
        Map<String, String> majors = new LinkedHashMap<>();
        for (Object u : school.getJSONArray("users")) {
            JSONObject user = (JSONObject) u;
            if (user.containsKey("majorno")) {
                majors.put(user.getString("majorno"), user.getString("major"));
            }
        }
        JSONObject reply = reply("1", majors.isEmpty() ? "-1" : "1");
        reply.put("school", school.getString("schoolname"));
        reply.put("majornolist", String.join(",", majors.keySet()));
        reply.put("majorlist", String.join(",", majors.values()));
        return reply;
    }

    /** The sign-in service: a password grant gives a token, the token gives the profile. */
    Object signIn(String call, Map<String, String> query) {
        if (call.equals("accessToken")) {
            for (Object s : seed.getJSONArray("schools")) {
                JSONObject user = user((JSONObject) s, query.get("username"));
                if (user != null && user.getString("pwd").equals(query.get("password")) && "password".equals(query.get("grant_type"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, user);
                    JSONObject reply = new JSONObject(true);
                    reply.put("access_token", token);
                    reply.put("expires_in", 7200);
                    return reply;
                }
            }
            return 401;
        }
        JSONObject user = tokens.get(query.get("access_token"));
        if (!call.equals("profile") || user == null) {
            return 401;
        }
        JSONObject attributes = new JSONObject(true);
        attributes.put("XM", user.getString("name"));
        attributes.put("XB", user.getString("gender"));
        JSONObject reply = new JSONObject(true);
        reply.put("id", user.getString("userno"));
        reply.put("attributes", attributes);
        return reply;
    }

    /** The sports relay: stop requests, and the sign-ins of a student after a time and an id. */
    Object relay(String call, Map<String, String> query) {
        if (call.equals("api_getattrec.php")) {
            JSONArray list = new JSONArray();
            for (JSONObject signIn : attendance) {
                if (signIn.getString("xh").equals(query.get("xh")) && signIn.getLongValue("ts") >= Long.parseLong(query.getOrDefault("stt", "0"))
                        && signIn.getLongValue("id") > Long.parseLong(query.getOrDefault("maxid", "0"))) {
                    list.add(signIn);
                }
            }
            JSONObject reply = new JSONObject();
            reply.put("list", list);
            return reply;
        }
        if (!call.equals("api_relay.php") || !seed.getString("relayKey").equals(query.get("jy"))) {
            return reply("0", "key");
        }
        relayStops.add(query.get("stuno") + "@" + query.get("location"));
        return reply("1", query.get("op"));
    }

    /** The update server: the newest version's file, and its package. */
    Object update(String file) throws IOException {
        JSONObject newest = null;
        for (Object v : seed.getJSONArray("versions")) {
            JSONObject version = (JSONObject) v;
            if (newest == null || version.getIntValue("verCode") > newest.getIntValue("verCode")) {
                newest = version;
            }
        }
        if (file.equals("app_latest_version.json")) {
            JSONObject reply = new JSONObject(true);
            reply.put("versionCode", newest.getIntValue("verCode"));
            reply.put("versionName", newest.getString("verName"));
            reply.put("updateLog", newest.getString("verIntroduction"));
            reply.put("downloadUrl", seed.getString("updateHost") + newest.getString("apk"));
            return reply;
        }
        if (!file.equals(newest.getString("apk"))) {
            return 404;
        }
        // The package: a zip holding the version it stands for.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("versionCode=" + newest.getString("verCode") + "\nversionName=" + newest.getString("verName") + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    String address(JSONObject school) {
        return seed.getString("schoolHost") + school.getString("schoolno") + "/DragonFlyServ/";
    }

    JSONObject school(String schoolno) {
        for (Object s : seed.getJSONArray("schools")) {
            if (((JSONObject) s).getString("schoolno").equals(schoolno)) {
                return (JSONObject) s;
            }
        }
        return null;
    }

    static JSONObject user(JSONObject school, String userno) {
        for (Object u : school.getJSONArray("users")) {
            if (((JSONObject) u).getString("userno").equals(userno)) {
                return (JSONObject) u;
            }
        }
        return null;
    }

    List<JSONObject> runsOf(JSONObject school, String userno) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject run : runs) {
            if (run.getString("schoolno").equals(school.getString("schoolno")) && run.getString("studentno").equals(userno)) {
                list.add(run);
            }
        }
        return list;
    }

    int validCount(JSONObject school, String userno) {
        int valid = 0;
        for (JSONObject run : runsOf(school, userno)) {
            valid += run.getBooleanValue("valid") ? 1 : 0;
        }
        return valid;
    }

    static JSONObject ok(Object m) {
        JSONObject reply = new JSONObject(true);
        reply.put("r", "1");
        reply.put("m", m);
        return reply;
    }

    static JSONObject reply(String r, String m) {
        return ok(m).fluentPut("r", r);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}
