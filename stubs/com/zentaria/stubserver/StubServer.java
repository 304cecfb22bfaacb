// Stands in for the company portal backend ("eportal-app") that the app's jobs call: the APIService
// calls, the uploads of RetrofitClient, DownloadUtil's download, silentFace HttpUtil's faceCompare, the
// token check and the web pages the app opens. It answers from its own data file (users, app groups,
// welcome images, version) and from what it receives; images, PDF and apk are made in code.
package com.zentaria.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StubServer {
    public static final String CONTEXT = "/eportal-app/";
    private static final String UNVALID_MSG = "登录信息已失效，请重新登录";

    /** A signed-in user: the TID and JID tokens the login issued. */
    public record Session(String empNo, String tid, String jid) { }

    /** A file received by an upload (path: the request path), with the text fields sent beside it. */
    public record StoredFile(String id, String name, String path, Map<String, String> fields, byte[] bytes) { }

    private static class Req {
        String path;
        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        List<StoredFile> parts = new ArrayList<>();
        byte[] body;

        String param(String key) {
            return params.getOrDefault(key, "");
        }
    }

    private record Res(int code, String type, byte[] body) { }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Gson scriptGson = new Gson();
    private final JsonObject data;
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, Session> byTid = new ConcurrentHashMap<>();
    private final Map<String, Session> byJid = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final List<JsonObject> clickRecords = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger fileSeq = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;
    private String rootUrl;

    public StubServer() throws IOException {
        this("stubs/server-data.json");
    }

    public StubServer(String dataPath) throws IOException {
        System.setProperty("java.awt.headless", System.getProperty("java.awt.headless", "true"));
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("users")) {
            users.put(e.getAsJsonObject().get("empNo").getAsString().toUpperCase(), e.getAsJsonObject());
        }
    }

    /** Starts on 127.0.0.1 with an ephemeral port; returns the base URL ".../eportal-app/". */
    public String start() throws IOException {
        return start(0);
    }

    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return getBaseUrl();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String getBaseUrl() {
        return rootUrl + CONTEXT.substring(1);
    }

    /** The server root; a GET on it answers 200, as the network probe expects. */
    public String getRootUrl() {
        return rootUrl;
    }

    /** Signs a user in as the login page's form does; null when the account or password is wrong. */
    public Session login(String empNo, String password) {
        JsonObject user = empNo == null ? null : users.get(empNo.toUpperCase());
        if (user == null || !user.get("password").getAsString().equals(password)) return null;
        Session s = new Session(user.get("empNo").getAsString(), token(), token());
        byTid.put(s.tid(), s);
        byJid.put(s.jid(), s);
        return s;
    }

    /** The account JSON the login page hands to the app's bridge call getUserInfo. */
    public String accountJson(Session s) {
        JsonObject user = users.get(s.empNo().toUpperCase());
        JsonObject o = new JsonObject();
        o.addProperty("TID", s.tid());
        o.addProperty("account", s.empNo());
        o.addProperty("password", md5(user.get("password").getAsString()));
        o.addProperty("userType", str(user, "userType"));
        return gson.toJson(o);
    }

    public List<JsonObject> getClickRecords() {
        return new ArrayList<>(clickRecords);
    }

    public Map<String, StoredFile> getStoredFiles() {
        return new LinkedHashMap<>(files);
    }

    public byte[] getPicture(String empNo) {
        return pictures.get(empNo.toUpperCase());
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        String range = null;
        try {
            Req req = parse(ex);
            range = req.headers.get("range");
            res = route(req);
        } catch (Exception e) {
            res = new Res(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", res.type());
        // A download asks for a byte range ("bytes=N-" or "bytes=N-M"): the part, as 206 with its place.
        if (range != null && res.code() == 200 && range.matches("bytes=\\d+-\\d*")) {
            int len = res.body().length;
            String[] ends = range.substring(6).split("-", -1);
            int from = Integer.parseInt(ends[0]);
            int to = ends[1].isEmpty() ? len - 1 : Math.min(Integer.parseInt(ends[1]), len - 1);
            if (from < len && from <= to) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
                res = new Res(206, res.type(), java.util.Arrays.copyOfRange(res.body(), from, to + 1));
            }
        }
        ex.sendResponseHeaders(res.code(), res.body().length == 0 ? -1 : res.body().length);
        if (res.body().length > 0) {
            ex.getResponseBody().write(res.body());
        }
        ex.close();
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.path = ex.getRequestURI().getPath();
        ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
        r.body = ex.getRequestBody().readAllBytes();
        decodeForm(ex.getRequestURI().getRawQuery(), r.params);
        String type = r.headers.getOrDefault("content-type", "");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(r.body, StandardCharsets.UTF_8), r.params);
        } else if (type.startsWith("multipart/form-data")) {
            decodeMultipart(r, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        }
        return r;
    }

    private static void decodeForm(String s, Map<String, String> out) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            out.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart body: text parts become params, parts with a filename become files. */
    private static void decodeMultipart(Req r, String boundary) {
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(r.body, mark, 0);
        while (pos >= 0) {
            int start = pos + mark.length + 2;
            int next = indexOf(r.body, mark, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(r.body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(r.body, headEnd + 4, next - 2);
            String name = headerAttr(head, "name");
            String fileName = headerAttr(head, "filename");
            if (fileName == null) {
                r.params.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                r.parts.add(new StoredFile(null, fileName, name, null, content));
            }
            pos = next;
        }
    }

    private static String headerAttr(String head, String attr) {
        int i = head.indexOf(" " + attr + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + attr + "=\"");
        }
        if (i < 0) return null;
        int s = i + attr.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Res route(Req r) throws IOException {
        if (r.path.equals("/")) return new Res(200, "text/plain; charset=utf-8", "ok".getBytes(StandardCharsets.UTF_8));
        if (!r.path.startsWith(CONTEXT)) {
            return notFound();
        }
        String p = r.path.substring(CONTEXT.length());
        switch (p) {
            case "api/welcomeInfo/loadWelcome.action": return welcome();
            case "api/AppVersion/getCurVersion.action": return ok(versionBean());
            case "api/userInfo/saveUserPic": return saveUserPic(r);
            case "api/application/getApply.action": return apply(r);
            case "api/download/getDownloadHtmlurl.action": return ok(obj("url", getBaseUrl() + "appPage/download/download.html"));
            case "api/cal/downLoadHetong.action": return contract(r);
            case "api/userInfo/logout": return logout(r);
            case "api/cal/empPic": return empPic(r);
            case "api/index/getIndexFunList.action": return indexFunctions(r);
            case "api/function/queryAPPDetail.action": return appDetail(r);
            case "api/login/autoLogin": return autoLogin(r);
            case "api/login/tokenValid": return tokenValid(r);
            case "api/function/functionList.action": return functionList(r);
            case "api/userInfo/loadUserInfo.action": return userInfo(r);
            case "api/cal/faceCompare.action": return faceCompare(r);
            case "api/userInfo/pic": return picture(r);
            case "fileTransfer/download": return download(r);
            case "appPage/login/login.html": return loginPage("");
            case "appPage/login/login.action": return loginAction(r);
            case "appPage/login/passwordUpdate.html": return passwordPage(r, "");
            case "appPage/login/passwordUpdate.action": return passwordAction(r);
            case "appPage/login/forgetPassWord.html": return forgetPage(r);
            case "api/index/loadPage.action": return homePage(r);
            case "appPage/shenghuo/shenghuo.html": return html("生活", "<h2>生活</h2>" + appLinks("life"));
            case "GPS_UploadView": return gpsPage(r);
            case "appPage/msgCenter/msgCenter.html": return messagePage(r);
            case "appPage/download/download.html": return downloadPage();
            default: break;
        }
        if (p.endsWith("downLoadMobileFile")) return mobileFile(r);
        if (!r.parts.isEmpty()) {
            return upload(r, p);
        }
        if (p.startsWith("appPage/app/") && p.endsWith(".html")) {
            JsonObject app = findApp(p.substring(12, p.length() - 5));
            return app == null ? notFound() : html(str(app, "appName"), "<h2>" + esc(str(app, "appName")) + "</h2><p>" + esc(str(app, "appCode")) + "</p>");
        }
        if (p.startsWith("static/welcome/") && p.endsWith(".png")) {
            for (JsonElement e : data.getAsJsonArray("welcome")) {
                if (p.equals("static/welcome/" + str(e.getAsJsonObject(), "name") + ".png")) return new Res(200, "image/png", png(360, 640, Color.decode(str(e.getAsJsonObject(), "color"))));
            }
        }
        if (p.startsWith("static/icon/") && p.endsWith(".png") && findApp(p.substring(12, p.length() - 4)) != null) return new Res(200, "image/png", png(96, 96, new Color(p.hashCode() & 0xffffff)));
        if (p.equals("static/app/" + str(data.getAsJsonObject("version"), "apk"))) {
            return new Res(200, "application/vnd.android.package-archive", apk());
        }
        return notFound();
    }

    // ---- API answers ----

    private Res welcome() {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("welcome")) {
            list.add(obj("image", getBaseUrl() + "static/welcome/" + str(e.getAsJsonObject(), "name") + ".png"));
        }
        return ok(list);
    }

    private JsonObject versionBean() {
        JsonObject v = data.getAsJsonObject("version");
        JsonObject o = obj("version", str(v, "version"));
        o.addProperty("downloadAddress", getBaseUrl() + "static/app/" + str(v, "apk"));
        o.addProperty("content", str(v, "content"));
        o.addProperty("forceUpdate", str(v, "forceUpdate"));
        return o;
    }

    private Res saveUserPic(Req r) throws IOException {
        Session s = byTid.get(r.param("TID"));
        if (s == null) return unvalid();
        byte[] image = Base64.getMimeDecoder().decode(r.param("image"));
        if (ImageIO.read(new ByteArrayInputStream(image)) == null) return result("FAIL", "图片格式不正确", obj("picUrl", ""));
        pictures.put(s.empNo().toUpperCase(), image);
        return ok(obj("picUrl", picUrl(s.empNo())));
    }

    private Res apply(Req r) {
        Session s = jidSession(r);
        if (s == null) return unvalid();
        JsonArray list = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement e : list) {
            JsonObject record = e.getAsJsonObject().deepCopy();
            record.addProperty("empNo", s.empNo());
            clickRecords.add(record);
        }
        return result("SUCCESS", "", gson.toJsonTree(list.size() + ""));
    }

    private Res contract(Req r) throws IOException {
        Session s = jidSession(r);
        if (s == null) return unvalid();
        String fileId = r.param("fileId");
        if (fileId.isEmpty()) return result("FAIL", "缺少fileId", gson.toJsonTree(""));
        JsonObject user = users.get(s.empNo().toUpperCase());
        byte[] pdf = pdf("Contract " + fileId + " - " + s.empNo() + " " + str(user, "empName") + ", " + str(user, "deptName"));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            zip.putNextEntry(new ZipEntry(fileId + ".pdf"));
            zip.write(pdf);
            zip.closeEntry();
        }
        return ok(gson.toJsonTree(Base64.getEncoder().encodeToString(bos.toByteArray())));
    }

    private Res logout(Req r) {
        Session s = byTid.remove(r.param("TID"));
        if (s == null) return unvalid();
        byJid.remove(s.jid());
        return ok(gson.toJsonTree(""));
    }

    private Res empPic(Req r) {
        if (jidSession(r) == null) return unvalid();
        byte[] pic = pictures.get(r.param("empno").toUpperCase());
        return pic == null ? result("FAIL", "没有头像", gson.toJsonTree(""))
                : ok(gson.toJsonTree(Base64.getEncoder().encodeToString(pic)));
    }

    private Res indexFunctions(Req r) {
        if (byTid.get(r.param("TID")) == null) return unvalid();
        JsonArray list = new JsonArray();
        for (JsonObject app : apps()) {
            if (str(app, "index").equals(r.param("type"))) {
                JsonObject f = obj("url", abs(str(app, "appAddress")));
                f.addProperty("appCode", str(app, "appCode"));
                f.addProperty("appName", str(app, "appName"));
                list.add(f);
            }
        }
        return ok(list);
    }

    private Res appDetail(Req r) {
        if (byTid.get(r.param("TID")) == null) return unvalid();
        JsonObject app = findApp(r.param("code"));
        if (app == null) return result("FAIL", "应用不存在", null);
        JsonObject o = obj("appName", str(app, "appName"));
        o.addProperty("appAddress", abs(str(app, "appAddress")));
        return ok(o);
    }

    private Res autoLogin(Req r) {
        Session s = byJid.get(r.param("JID"));
        return s == null ? unvalid() : ok(JsonParser.parseString(accountJson(s)));
    }

    /** The token check TokenService makes: "token" (or JID/TID) must belong to a signed-in user. */
    private Res tokenValid(Req r) {
        String t = r.params.getOrDefault("token", r.params.getOrDefault("JID", r.param("TID")));
        return byJid.containsKey(t) || byTid.containsKey(t) ? ok(gson.toJsonTree("")) : unvalid();
    }

    private Res functionList(Req r) {
        if (byTid.get(r.param("TID")) == null) return unvalid();
        JsonArray groups = data.getAsJsonArray("groups").deepCopy();
        List<JsonObject> list = new ArrayList<>();
        collectApps(groups, list);
        for (JsonObject app : list) {
            app.addProperty("appAddress", abs(str(app, "appAddress")));
            app.addProperty("icon", app.has("icon") ? abs(str(app, "icon")) : getBaseUrl() + "static/icon/" + str(app, "appCode") + ".png");
        }
        return ok(groups);
    }

    private Res userInfo(Req r) {
        Session s = byTid.get(r.param("TID"));
        if (s == null) return unvalid();
        JsonObject user = users.get(s.empNo().toUpperCase());
        JsonObject o = obj("empNo", s.empNo());
        o.addProperty("empName", str(user, "empName"));
        o.addProperty("deptName", str(user, "deptName"));
        o.addProperty("picUrl", pictures.containsKey(s.empNo().toUpperCase()) ? picUrl(s.empNo()) : "");
        return ok(o);
    }

    /** Answers {"success":..,"data":{"similarity":..}}: the posted picture against the stored one. */
    private Res faceCompare(Req r) throws IOException {
        JsonObject body = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
        Session s = byTid.get(r.param("TID"));
        JsonObject out = new JsonObject();
        if (s == null && !"login".equals(str(body, "type"))) {
            out.addProperty("success", false);
            out.addProperty("state", "TOKEN_UNVALID");
            out.addProperty("msg", UNVALID_MSG);
            return json(out);
        }
        String empNo = s != null ? s.empNo() : str(body, "empNo");
        byte[] stored = pictures.get(empNo.toUpperCase());
        BufferedImage posted = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(str(body, "dataStr"))));
        if (stored == null || posted == null) {
            out.addProperty("success", false);
            out.addProperty("msg", stored == null ? "没有存档照片" : "图片格式不正确");
            return json(out);
        }
        double sim = similarity(posted, ImageIO.read(new ByteArrayInputStream(stored)));
        out.addProperty("success", true);
        out.add("data", obj("similarity", String.format(java.util.Locale.ROOT, "%.4f", sim)));
        return json(out);
    }

    private Res picture(Req r) {
        byte[] pic = pictures.get(r.param("empno").toUpperCase());
        return pic == null ? notFound() : new Res(200, pic[0] == (byte) 0x89 ? "image/png" : "image/jpeg", pic);
    }

    private Res upload(Req r, String path) {
        JsonArray list = new JsonArray();
        for (StoredFile part : r.parts) {
            String id = "F" + fileSeq.incrementAndGet();
            files.put(id, new StoredFile(id, part.name(), path, new HashMap<>(r.params), part.bytes()));
            JsonObject o = obj("fileId", id);
            o.addProperty("fileName", part.name());
            o.addProperty("size", part.bytes().length);
            o.addProperty("url", getBaseUrl() + "fileTransfer/download?transferId=" + id);
            list.add(o);
        }
        return ok(list.size() == 1 ? list.get(0) : list);
    }

    /** DownloadUtil's download: the bytes of a stored file, by transferId. */
    private Res download(Req r) {
        StoredFile f = files.get(r.param("transferId"));
        return f == null ? notFound() : new Res(200, "application/octet-stream", f.bytes());
    }

    private Res mobileFile(Req r) {
        if (jidSession(r) == null) return unvalid();
        StoredFile f = files.get(r.param("fileId"));
        return f == null ? result("fail", "文件不存在", gson.toJsonTree(""))
                : result("success", "", gson.toJsonTree(Base64.getEncoder().encodeToString(f.bytes())));
    }

    // ---- pages ----

    private Res loginPage(String error) {
        return html("登录", "<h2>登录</h2><p style='color:red'>" + esc(error) + "</p>"
                + "<form method='post' action='login.action'><p>工号 <input name='account'></p>"
                + "<p>密码 <input name='password' type='password'></p><button type='submit'>登录</button></form>");
    }

    private Res loginAction(Req r) {
        Session s = login(r.param("account"), r.param("password"));
        if (s == null) return loginPage("工号或密码错误");
        String script = "<script>(function(){var a=window.android;if(!a)return;"
                + "a.getUserInfo(" + scriptGson.toJson(accountJson(s)) + ");a.getToken(" + scriptGson.toJson(s.jid()) + ");"
                + "a.getCloseActivity();})();</script>";
        return html("登录", "<p>已登录: " + esc(s.empNo()) + "</p>" + script);
    }

    private Res passwordPage(Req r, String note) {
        Session s = byTid.get(r.param("TID"));
        if (s == null) return html("修改密码", "<p>" + UNVALID_MSG + "</p><a href='login.html'>登录</a>");
        return html("修改密码", "<h2>修改密码</h2><p>" + esc(note) + "</p><form method='post' action='passwordUpdate.action'>"
                + "<input type='hidden' name='TID' value='" + esc(s.tid()) + "'><p>原密码 <input name='oldPassword' type='password'></p>"
                + "<p>新密码 <input name='newPassword' type='password'></p><button type='submit'>确定</button></form>");
    }

    private Res passwordAction(Req r) {
        Session s = byTid.get(r.param("TID"));
        if (s == null) return passwordPage(r, "");
        JsonObject user = users.get(s.empNo().toUpperCase());
        if (!str(user, "password").equals(r.param("oldPassword")) || r.param("newPassword").isEmpty()) return passwordPage(r, "原密码错误或新密码为空");
        user.addProperty("password", r.param("newPassword"));
        return html("修改密码", "<p>密码已修改</p><script>if(window.android)android.getCloseActivity();</script>");
    }

    private Res forgetPage(Req r) {
        JsonObject user = users.get(r.param("account").toUpperCase());
        return html("忘记密码", "<h2>忘记密码</h2><p>" + (user == null ? "账号不存在" : "请联系" + esc(str(user, "deptName"))
                + "管理员重置 " + esc(str(user, "empNo")) + " 的密码") + "</p>");
    }

    private Res homePage(Req r) {
        Session s = byTid.get(r.param("TID"));
        if (s == null || !s.jid().equals(r.param("JID"))) return html("首页", "<p>" + UNVALID_MSG + "</p><a href='" + getBaseUrl() + "appPage/login/login.html'>登录</a>");
        JsonObject user = users.get(s.empNo().toUpperCase());
        return html("首页", "<h2>" + esc(str(user, "empName")) + " (" + esc(str(user, "deptName")) + ")</h2>" + appLinks("index"));
    }

    private Res gpsPage(Req r) {
        return html("GPS", "<h2>GPS 打卡</h2><p>" + esc(r.param("TID")) + "</p>"
                + "<button onclick='if(window.android)android.getLocation()'>定位</button>");
    }

    private Res messagePage(Req r) {
        Session s = byTid.get(r.param("TID"));
        if (s == null) return html("消息中心", "<p>" + UNVALID_MSG + "</p>");
        StringBuilder sb = new StringBuilder("<h2>消息中心</h2><ul>");
        for (JsonObject rec : getClickRecords()) {
            if (s.empNo().equals(str(rec, "empNo"))) {
                sb.append("<li>").append(esc(str(rec, "moduleName"))).append(" ").append(esc(str(rec, "currentTime"))).append("</li>");
            }
        }
        return html("消息中心", sb.append("</ul>").toString());
    }

    private Res downloadPage() {
        JsonObject v = versionBean();
        return html("下载", "<h2>" + esc(str(v, "version")) + "</h2><p>" + esc(str(v, "content")) + "</p><a href='"
                + esc(str(v, "downloadAddress")) + "'>下载 Android 版</a>");
    }

    private String appLinks(String index) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (JsonObject app : apps()) {
            if (!str(app, "index").equals(index)) {
                continue;
            }
            JsonObject v = obj("url", abs(str(app, "appAddress")));
            v.addProperty("title", str(app, "appName"));
            v.addProperty("verifyFlag", str(app, "validType"));
            v.addProperty("addWater", str(app, "showWatermark"));
            JsonObject rate = obj("moduleCode", str(app, "appCode"));
            rate.addProperty("moduleName", str(app, "appName"));
            rate.addProperty("moduleType", str(app, "appType"));
            rate.addProperty("deviceType", "ANDROID");
            sb.append("<li><a href='").append(esc(abs(str(app, "appAddress")))).append("' data-v='").append(esc(gson.toJson(v)))
                    .append("' data-r='").append(esc(gson.toJson(rate)))
                    .append("' onclick='if(window.android){android.getClickRate(this.dataset.r);android.getVerify(this.dataset.v);return false;}'>")
                    .append(esc(str(app, "appName"))).append("</a></li>");
        }
        return sb.append("</ul>").toString();
    }

    // ---- helpers ----

    private Session jidSession(Req r) {
        String jid = r.headers.getOrDefault("jid", r.param("JID"));
        return byJid.get(jid);
    }

    private List<JsonObject> apps() {
        List<JsonObject> list = new ArrayList<>();
        collectApps(data.getAsJsonArray("groups"), list);
        return list;
    }

    private static void collectApps(JsonElement e, List<JsonObject> out) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(c -> collectApps(c, out));
        } else if (e.isJsonObject()) {
            if (e.getAsJsonObject().has("appCode")) {
                out.add(e.getAsJsonObject());
            } else {
                e.getAsJsonObject().entrySet().forEach(c -> collectApps(c.getValue(), out));
            }
        }
    }

    private JsonObject findApp(String code) {
        for (JsonObject app : apps()) {
            if (str(app, "appCode").equals(code)) return app;
        }
        return null;
    }

    private String abs(String address) {
        return address.contains("://") ? address : getBaseUrl() + address;
    }

    private String picUrl(String empNo) {
        byte[] pic = pictures.get(empNo.toUpperCase());
        return getBaseUrl() + "api/userInfo/pic?empno=" + empNo + "&v=" + Integer.toHexString(java.util.Arrays.hashCode(pic));
    }

    private String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private Res result(String state, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("state", state);
        o.addProperty("msg", msg);
        o.addProperty("result", "SUCCESS".equalsIgnoreCase(state) ? "true" : "false");
        if (data != null) {
            o.add("data", data);
        }
        return json(o);
    }

    private Res ok(JsonElement data) {
        return result("SUCCESS", "", data);
    }

    private Res unvalid() {
        return result("TOKEN_UNVALID", UNVALID_MSG, null);
    }

    private Res json(JsonElement e) {
        return new Res(200, "application/json; charset=utf-8", gson.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private static Res html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>"
                + esc(title) + "</title></head><body>" + body + "</body></html>";
        return new Res(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Res notFound() {
        return new Res(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain picture: the colour with a lighter band, as PNG. */
    private static byte[] png(int w, int h, Color color) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(color.brighter());
        g.fillRect(0, h / 3, w, h / 6);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    /** A one-page PDF showing the text (ASCII), with a correct cross-reference table. */
    static byte[] pdf(String text) {
        String safe = text.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 16 Tf 72 720 Td (" + safe + ") Tj ET";
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            sb.append(String.format("%010d 00000 n \n", off));
        }
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The "apk": a zip naming the current version. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            // The archive holds only this one manifest entry: there is no AndroidManifest.xml,
            // classes.dex or signature. A real APK served as
            // application/vnd.android.package-archive has all of these, so Android's package
            // installer rejects this download as an invalid package.
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\nVersion-Name: " + str(data.getAsJsonObject("version"), "version") + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bos.toByteArray();
    }

    /** Pearson correlation of the two pictures as 32x32 grey, clipped to [0,1]. */
    static double similarity(BufferedImage a, BufferedImage b) {
        double[] x = grey(a);
        double[] y = grey(b);
        double mx = 0, my = 0;
        for (int i = 0; i < x.length; i++) {
            mx += x[i] / x.length;
            my += y[i] / y.length;
        }
        double cov = 0, vx = 0, vy = 0;
        for (int i = 0; i < x.length; i++) {
            cov += (x[i] - mx) * (y[i] - my);
            vx += (x[i] - mx) * (x[i] - mx);
            vy += (y[i] - my) * (y[i] - my);
        }
        double r = vx == 0 || vy == 0 ? 1 - Math.abs(mx - my) / 255 : cov / Math.sqrt(vx * vy);
        return Math.max(0, Math.min(1, r));
    }

    private static double[] grey(BufferedImage img) {
        BufferedImage small = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, 32, 32, null);
        g.dispose();
        double[] v = new double[32 * 32];
        for (int i = 0; i < v.length; i++) {
            int rgb = small.getRGB(i % 32, i / 32);
            v[i] = 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
        }
        return v;
    }

    /** Starts the stand-in: args [port] [data file]; prints the base URL and serves until killed. */
    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 1 ? args[1] : "stubs/server-data.json");
        System.out.println(s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        Thread.currentThread().join();
    }
}
