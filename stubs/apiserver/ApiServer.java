// Stands in for the app's API server: users, SMS codes (sent to the log), tokens, courses, orders, uploads and
// update info kept in memory on this machine, seeded from /apiserver/seed.json. Replies are ResponseModel JSON.
package apiserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Each request goes through handle, which holds the same lock as the test hooks and reads the
 * query parameters into one request object. Images, stored files, update packages, course pages
 * and uploads are sent back as raw bytes. For every other path, handle first merges in the JSON
 * body, then calls api, and its return value becomes the data of a JSON envelope. A thrown Fail
 * puts its status and message in the envelope instead, and any other exception gives 9001; the
 * HTTP status of these envelope replies stays 200. A new login ends the user's earlier token with
 * 8004, logout ends it with 8005, and an order counts as paid at orderStatus 2.
 */
public class ApiServer {
    private final HttpServer server;
    private final List<String> log = new ArrayList<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>(); // by phone
    private final Map<String, String> tokens = new HashMap<>(); // token -> phone
    private final Map<String, Integer> endedTokens = new HashMap<>(); // token -> 8004 replaced, 8005 signed out
    private final Map<String, String> codes = new HashMap<>(); // phone|purpose -> code
    private final List<JSONObject> products = new ArrayList<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>(); // phone|productId -> order
    private final Map<Object, Set<String>> audience = new HashMap<>(); // courseId -> userNos in the room
    private final Set<String> uploadTokens = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final JSONObject update;
    private int orderSeq;
    private List<String> streams = Arrays.asList("low", "medium", "high"); // qualities the live stream is pushed in

    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private ApiServer(int port) throws IOException {
        JSONObject seed;
        try (InputStream in = ApiServer.class.getResourceAsStream("/apiserver/seed.json")) {
            seed = JSON.parseObject(new String(bytes(in != null ? in : new FileInputStream("stubs/apiserver/seed.json")),
                    StandardCharsets.UTF_8));
        }
        update = seed.getJSONObject("update");
        for (Object o : seed.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            u.put("userNo", String.valueOf(10001 + users.size()));
            users.put(u.getString("phone"), u);
        }
        for (Object o : seed.getJSONArray("products")) {
            JSONObject p = (JSONObject) o;
            p.put("beginTime", System.currentTimeMillis() + p.getLongValue("beginOffsetMinutes") * 60000);
            p.putIfAbsent("admire", new JSONArray());
            p.putIfAbsent("discuss", new JSONArray());
            products.add(p);
        }
        for (Object o : seed.getJSONArray("orders")) {
            JSONObject s = (JSONObject) o;
            markPaid(s.getString("phone"), s.getIntValue("productId"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] a) {
        ApiServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8086);
        System.out.println("API stand-in at http://localhost:" + s.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Lines the server logged: sent SMS codes ("SMS to <phone>: code <6 digits> (<login|reset>)"), orders, feedback, live room joins and leaves. */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** Moves the featured course's start to now + minutes (negative: already started). */
    public synchronized void setCourseBeginOffset(int minutes) {
        featured().put("beginTime", System.currentTimeMillis() + minutes * 60000L);
    }

    /** Sets the featured course's price in cents (0: free). */
    public synchronized void setCoursePrice(int cents) {
        featured().put("price", cents);
    }

    /** The payment gateway confirmed this user's payment for the product. */
    public synchronized void markPaid(String phone, int productId) {
        order(users.get(phone), product(productId)).put("orderStatus", 2);
    }

    /** The live stream is pushed only in these qualities (low, medium, high); the others have an empty URL. */
    public synchronized void setStreams(String... qualities) {
        streams = Arrays.asList(qualities);
    }

    /** Publishes a newer version with the given name and mode (1 once per version, 3 once a day, 4 forced). */
    public synchronized void publishUpdate(String versionName, int mode) {
        update.put("versionCode", update.getIntValue("versionCode") + 1);
        update.put("versionName", versionName);
        update.put("mode", mode);
    }

    private void log(String line) {
        System.out.println(line);
        log.add(line);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        byte[] body = bytes(ex.getRequestBody());
        JSONObject req = new JSONObject();
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            String[] p = kv.split("=", 2);
            req.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        try {
            if (path.startsWith("images/")) {
                send(ex, 200, "image/png", png(path));
            } else if (path.startsWith("files/")) {
                byte[] f = files.get(path.substring(6));
                send(ex, f == null ? 404 : 200, "application/octet-stream", f == null ? new byte[0] : f);
            } else if (path.startsWith("download/")) {
                send(ex, 200, "application/vnd.android.package-archive", apk(path));
            } else if (path.startsWith("h5/course/")) {
                JSONObject p = product(Integer.parseInt(path.substring(10)));
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + p.getString("title")
                        + "</title><meta name=\"description\" content=\"" + p.getString("intro") + "\"></head><body><img src=\"/"
                        + p.getString("cover") + "\"><h1>" + p.getString("title") + "</h1><p>" + p.getString("teacherName")
                        + "</p><p>" + p.getString("intro") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("upload")) {
                String key = req.getString("key");
                boolean ok = uploadTokens.contains(req.getString("token")) && key != null && !key.isEmpty();
                if (ok) files.put(key, body);
                if (ok) log("UPLOAD " + key + ": " + body.length + " bytes");
                send(ex, ok ? 200 : 401, "application/json", (ok ? o("key", key, "size", body.length) : o("error", "invalid upload token or key"))
                        .toJSONString().getBytes(StandardCharsets.UTF_8));
            } else {
                if (body.length > 0) req.putAll(JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
                reply(ex, 200, "ok", api(path, req, base));
            }
        } catch (Fail f) {
            reply(ex, f.status, f.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 9001, "服务器繁忙，请稍候再试！", null);
        }
    }

    private Object api(String path, JSONObject req, String base) {
        long now = System.currentTimeMillis();
        JSONObject u, p;
        switch (path) {
            case "user/isLogin":
                auth(req);
                return null;
            case "home/index":
                return home(req, base, now);
            case "app/update":
                return o("update", req.getIntValue("versionCode") < update.getIntValue("versionCode") ? 1 : 0,
                        "mode", update.get("mode"), "versionName", update.get("versionName"), "updateLog", update.get("updateLog"),
                        "updateUrl", base + "download/app-" + update.get("versionName") + ".apk");
            case "user/login":
                u = users.get(req.getString("phone"));
                if (u == null) throw new Fail(1001, "该手机号未注册");
                if (u.getString("password") == null || !u.getString("password").equals(req.getString("password")))
                    throw new Fail(1002, "手机号或密码错误");
                return o("userNo", u.get("userNo"), "token", issue(u));
            case "user/sendCode": {
                String phone = req.getString("phone"), type = "reset".equals(req.getString("type")) ? "reset" : "login";
                if (phone == null || !phone.matches("1\\d{10}")) throw new Fail(1003, "手机号格式错误");
                if (type.equals("reset") && !users.containsKey(phone)) throw new Fail(1001, "该手机号未注册");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone + "|" + type, code);
                log("SMS to " + phone + ": code " + code + " (" + type + ")");
                return null;
            }
            case "user/codeLogin": {
                String phone = checkCode(req, "login");
                u = users.get(phone);
                if (u == null) {
                    u = o("phone", phone, "userNo", String.valueOf(10001 + users.size()), "nickName", "", "gender", 0);
                    users.put(phone, u);
                }
                if (u.getString("password") == null) u.putIfAbsent("regcode", UUID.randomUUID().toString());
                return o("userNo", u.get("userNo"), "token", issue(u), "regcode", u.get("regcode"));
            }
            case "user/resetPwd": {
                String pwd = req.getString("password");
                if (pwd == null || pwd.isEmpty()) throw new Fail(1005, "请输入新密码");
                u = users.get(checkCode(req, "reset"));
                u.put("password", pwd);
                u.remove("regcode");
                return null;
            }
            case "user/info":
                u = auth(req);
                return o("phone", u.get("phone"), "nickName", u.get("nickName"), "headPic", abs(base, u.getString("headPic")),
                        "gender", u.getIntValue("gender"));
            case "user/update": {
                u = auth(req);
                String reg = req.getString("regcode"), pwd = req.getString("password");
                if (reg != null && !reg.isEmpty()) {
                    if (!reg.equals(u.getString("regcode"))) throw new Fail(1006, "注册信息已失效，请重新登录");
                    if (pwd != null && !pwd.isEmpty()) {
                        u.put("password", pwd);
                        u.remove("regcode");
                    }
                }
                for (String k : Arrays.asList("nickName", "headPic", "gender")) {
                    if (req.get(k) != null) u.put(k, req.get(k));
                }
                return null;
            }
            case "upload/token": {
                auth(req);
                String t = "up" + UUID.randomUUID().toString().replace("-", "");
                uploadTokens.add(t);
                return o("token", t, "hosturl", base + "files", "bucketName", "headpic");
            }
            case "user/logout": {
                auth(req);
                String t = req.getString("token");
                if (t != null && tokens.remove(t) != null) endedTokens.put(t, 8005);
                return null;
            }
            case "user/feedback": {
                String content = req.getString("content");
                if (content == null || content.trim().isEmpty()) throw new Fail(3001, "请输入您的反馈");
                log("FEEDBACK from " + userNo(req) + ": " + content);
                return null;
            }
            case "share/callback":
                log("SHARE by " + userNo(req) + " to " + req.getString("platform") + ": " + req.getString("link"));
                return null;
            case "order/createAndPay": {
                u = auth(req);
                p = product(req.getIntValue("productId"));
                if (ended(p, now)) throw new Fail(2002, "课程已结束，无法购买");
                JSONObject ord = order(u, p);
                String no = ord.getString("orderNo");
                int payType = req.getIntValue("payType");
                log("ORDER " + no + " by " + u.get("userNo") + ": product " + p.get("productId") + ", " + ord.get("amount") + " cents, status " + ord.get("orderStatus"));
                JSONObject r = o("orderNo", no, "amount", ord.get("amount"), "orderStatus", ord.get("orderStatus"));
                if (ord.getIntValue("orderStatus") == 1) {
                    r.put("payInfo", payType == 2 ? o("appid", "wxlocal", "partnerid", "1900000000", "prepayid", "wx" + no,
                            "package", "Sign=WXPay", "noncestr", UUID.randomUUID().toString().replace("-", ""),
                            "timestamp", String.valueOf(now / 1000), "sign", Integer.toHexString(no.hashCode()).toUpperCase())
                            : o("orderInfo", "out_trade_no=\"" + no + "\"&subject=\"" + p.get("title") + "\"&total_fee=\""
                            + String.format("%.2f", ord.getIntValue("amount") / 100.0) + "\""));
                }
                return r;
            }
            case "order/payResult": {
                u = auth(req);
                for (JSONObject ord : orders.values()) {
                    if (ord.getString("orderNo").equals(req.getString("orderNo")) && ord.get("userNo").equals(u.get("userNo"))) {
                        ord.put("payResult", req.getString("payResult"));
                        log("PAYRESULT " + ord.get("orderNo") + ": " + req.getString("payResult"));
                        return o("orderNo", ord.get("orderNo"), "orderStatus", ord.get("orderStatus"));
                    }
                }
                throw new Fail(2003, "订单不存在");
            }
            case "course/list": {
                u = auth(req);
                JSONArray list = new JSONArray();
                for (JSONObject q : products) {
                    if (paid(u, q)) list.add(o("productId", q.get("productId"), "title", q.get("title"), "coverImageUrl",
                            abs(base, q.getString("cover")), "price", q.get("price"), "beginTimeNum", q.get("beginTime")));
                }
                return o("productList", list);
            }
            case "course/detail": {
                auth(req);
                p = product(req.getIntValue("productId"));
                JSONArray replays = new JSONArray();
                for (Object o : p.getJSONArray("replayVideos") == null ? new JSONArray() : p.getJSONArray("replayVideos")) {
                    JSONObject v = (JSONObject) ((JSONObject) o).clone();
                    v.put("videoUrl", abs(base, v.getString("videoUrl")));
                    replays.add(v);
                }
                return o("hasStatistics", ended(p, now) ? 1 : 0, "courseId", p.get("courseId"), "replayVideos", replays);
            }
            case "course/statistics":
                p = course(req.getIntValue("courseId"));
                return o("admire", p.get("admire"), "discuss", p.get("discuss"));
            case "live/courseInfo": {
                u = auth(req);
                p = course(req.getIntValue("courseId"));
                if (!paid(u, p)) throw new Fail(2004, "请先购买课程");
                String live = base + "live/" + p.get("courseId");
                return o("courseId", p.get("courseId"), "title", p.get("title"), "teacherName", p.get("teacherName"),
                        "intro", p.get("intro"), "coverImageUrl", abs(base, p.getString("cover")), "chatRoomId", p.get("chatRoomId"),
                        "beginTimeNum", p.get("beginTime"), "currentTimeNum", now, "playStatus", ended(p, now) ? 1 : 0, "type", 1,
                        "playUrlLow", stream(live, "low"), "playUrlMedium", stream(live, "medium"), "playUrlHight", stream(live, "high"));
            }
            case "live/join":
            case "live/out": {
                u = auth(req);
                Set<String> room = audience.computeIfAbsent(course(req.getIntValue("courseId")).get("courseId"), k -> new HashSet<>());
                if (path.equals("live/join")) room.add(u.getString("userNo"));
                else room.remove(u.getString("userNo"));
                log("LIVE " + path.substring(5) + " by " + u.get("userNo") + " course " + req.get("courseId") + ": " + room.size() + " in the room");
                return null;
            }
            case "live/like": {
                auth(req);
                JSONArray admire = course(req.getIntValue("courseId")).getJSONArray("admire");
                String time = new SimpleDateFormat("HH:mm").format(new Date(now));
                JSONObject last = admire.isEmpty() ? null : admire.getJSONObject(admire.size() - 1);
                if (last == null || !time.equals(last.getString("time"))) admire.add(last = o("time", time, "count", 0));
                last.put("count", last.getIntValue("count") + 1);
                return null;
            }
            case "live/answer":
                u = auth(req);
                log("ANSWER by " + u.get("userNo") + " course " + req.get("courseId") + " topic " + req.get("topicNo") + ": " + req.get("answer"));
                return null;
            default:
                throw new Fail(404, "接口不存在");
        }
    }

    private JSONObject home(JSONObject req, String base, long now) {
        JSONObject p = featured(), u = null;
        try {
            u = auth(req);
        } catch (Fail ignored) {
        }
        boolean bought = u != null && paid(u, p), ended = ended(p, now);
        int price = p.getIntValue("price"), count = p.getIntValue("orderCount");
        for (JSONObject ord : orders.values()) {
            if (ord.get("productId").equals(p.get("productId")) && ord.getIntValue("orderStatus") == 2) count++;
        }
        String cover = abs(base, p.getString("cover")), link = base + "h5/course/" + p.get("productId");
        JSONObject course = o("courseId", p.get("courseId"), "title", p.get("title"), "coverImageUrl", cover, "intro", p.get("intro"),
                "teacherName", p.get("teacherName"), "beginTimeNum", p.get("beginTime"), "currentTimeNum", now);
        return o("productId", p.get("productId"), "type", 1, "coverImageUrl", cover, "canOrder", ended ? 1 : 0, "orderCount", count,
                "price", price, "orderStatus", bought ? 1 : 0,
                "buyButtonText", bought ? "立即观看" : ended ? "课程已结束" : price == 0 ? "0元抢购" : "立即购课",
                "courseList", new JSONArray(Arrays.<Object>asList(course)),
                "shareNode", o("shareType", "1", "fromType", "course", "link", link, "title", p.get("title"), "desc", p.get("intro"), "imgUrl", cover));
    }

    private JSONObject auth(JSONObject req) {
        String t = req.getString("token");
        if (t == null || t.isEmpty()) throw new Fail(8001, "请先登录");
        Integer ended = endedTokens.get(t);
        if (ended != null) throw new Fail(ended, ended == 8004 ? "您的账号已在其他设备登录" : "您已退出登录，请重新登录");
        String phone = tokens.get(t);
        if (phone == null) throw new Fail(8003, "登录已失效，请重新登录");
        return users.get(phone);
    }

    private String userNo(JSONObject req) {
        String phone = tokens.get(req.getString("token"));
        return phone == null ? "guest" : users.get(phone).getString("userNo");
    }

    /** A new login ends the user's earlier token (8004: signed in on another device). */
    private String issue(JSONObject u) {
        String old = u.getString("token");
        if (old != null && tokens.remove(old) != null) endedTokens.put(old, 8004);
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.getString("phone"));
        u.put("token", t);
        return t;
    }

    private String checkCode(JSONObject req, String type) {
        String phone = req.getString("phone"), code = codes.get(phone + "|" + type);
        if (code == null || !code.equals(req.getString("code"))) throw new Fail(1004, "验证码错误");
        codes.remove(phone + "|" + type);
        return phone;
    }

    /** The user's order for the product, created if missing; an unpaid one follows the current price. */
    private JSONObject order(JSONObject u, JSONObject p) {
        String key = u.get("phone") + "|" + p.get("productId");
        JSONObject ord = orders.get(key);
        if (ord == null) {
            String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++orderSeq);
            orders.put(key, ord = o("orderNo", no, "userNo", u.get("userNo"), "productId", p.get("productId"), "orderStatus", 1));
        }
        if (ord.getIntValue("orderStatus") != 2) {
            ord.put("amount", p.getIntValue("price"));
            ord.put("orderStatus", p.getIntValue("price") == 0 ? 2 : 1);
        }
        return ord;
    }

    private boolean paid(JSONObject u, JSONObject p) {
        JSONObject ord = orders.get(u.get("phone") + "|" + p.get("productId"));
        return ord != null && ord.getIntValue("orderStatus") == 2;
    }

    private static boolean ended(JSONObject p, long now) {
        return now > p.getLongValue("beginTime") + p.getLongValue("durationMinutes") * 60000;
    }

    private String stream(String live, String quality) {
        return streams.contains(quality) ? live + "_" + quality + ".flv" : "";
    }

    private JSONObject featured() {
        for (JSONObject p : products) {
            if (p.getBooleanValue("featured")) return p;
        }
        return products.get(0);
    }

    private JSONObject product(int productId) {
        for (JSONObject p : products) {
            if (p.getIntValue("productId") == productId) return p;
        }
        throw new Fail(2001, "课程不存在");
    }

    private JSONObject course(int courseId) {
        for (JSONObject p : products) {
            if (p.getIntValue("courseId") == courseId) return p;
        }
        throw new Fail(2001, "课程不存在");
    }

    private static String abs(String base, String url) {
        return url == null || url.isEmpty() || url.startsWith("http") ? url : base + url;
    }

    private static JSONObject o(Object... kv) {
        JSONObject json = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) json.put((String) kv[i], kv[i + 1]);
        return json;
    }

    /** A solid 64x64 PNG whose colour follows the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[64 * 64];
        Arrays.fill(px, name.hashCode() & 0x7f7f7f | 0x404040);
        img.setRGB(0, 0, 64, 64, px, 0, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The update package: a zip with the manifest entry name and the version, unsigned. */
    private byte[] apk(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("versionName=" + update.get("versionName") + "\n" + path).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private void reply(HttpExchange ex, int status, String message, Object data) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o("status", status, "message", message,
                "data", data == null ? "" : JSON.toJSONString(data), "isEncrypt", false).toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (InputStream i = in) {
            for (int n; (n = i.read(buf)) != -1; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
