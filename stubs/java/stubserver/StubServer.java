// Stand-in for the app's servers (not the real server): the bdmobile/mobile API, the files the app
// downloads, the ID-photo maker, the video upload, the reading words and the web pages of stubs/www,
// on a plain JDK HttpServer at 127.0.0.1, all answered from its own in-memory state.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start with {@link #start(int)} (0 = a free port), read {@link #url()}, {@link #stop()} at the end.
 * The public fields and methods below seed and read its state; change state under synchronized(server)
 * while requests may be running.
 */
public final class StubServer {
    /** The seeded user (gesture "12369" on; password "123456"). */
    public static final String USER_CODE = "13800138000";
    public static final String USER_UUID = "2f1c6a4e-7b7d-4a57-9d3e-1b2c3d4e5f60";
    public static final String USER_TOKEN = "tk-seed-0001";

    private final HttpServer http;
    private final ExecutorService pool;
    private final MobileApi api = new MobileApi(this);
    private final File wwwDir;

    // ---- state (seeded at start) ----
    public final Map<String, StubUser> users = new LinkedHashMap<>();
    public String versionCode = "1";
    public String versionName = "1.0.0";
    public String updateMess = "1. 修复已知问题\n2. 优化体验";
    /** "1" forces the update (no cancel button) */
    public String updateType = "0";
    /** the splash ad: on/off, the page a tap opens, that page's WebActivity type (1 = title bar), its image */
    public boolean adShow = true;
    public String adUrl;
    public int adBack = 1;
    public String adImageName = "ad_20240601.png";
    /** step per ID card number; an unknown number starts at defaultCertStep */
    public final Map<String, String> certSteps = new HashMap<>();
    public String defaultCertStep = "1";
    public String orgCode = "86110000";
    /** when set, user.videoResult answers this code and msg instead of its own rule */
    public String videoResultCode;
    public String videoResultMsg;
    /** when set, the upload answers this code instead of "10000" */
    public String uploadResultCode;
    /** each {vId,title,url,vimg}: url and vimg relative to {@link #trainRootPath()} */
    public final JsonArray videos = new JsonArray();
    public final Map<String, String> words = new HashMap<>();
    /** pause after each 16 KB of a /files/ download, to watch progress, pause and resume */
    public volatile int fileDelayMs;
    /** print each request on stdout (main() turns it on) */
    public volatile boolean verbose;
    String lastIdCardNo;

    // ---- what it received ----
    /** every bdmobile/mobile operation asked, as "function.method" */
    public final List<String> operations = list();
    public final List<JsonObject> trainingRecords = list(), buriedPoints = list(), nciicRequests = list();
    /** the success flags of user.videoResult, the xp of updateCertificationIdCardImg, the made ID photos */
    public final List<String> videoResults = list(), idCardPhotos = list(), idPhotos = list();
    /** each upload: its form fields as text, and "file:NAME" = "filename:size" for each file part */
    public final List<Map<String, String>> uploads = list();

    /** path under /files/ -> bytes */
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());

    private static <T> List<T> list() {
        return Collections.synchronizedList(new ArrayList<T>());
    }

    private StubServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        wwwDir = new File(System.getProperty("baodai.www", "stubs/www"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        seed();
    }

    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized StubUser addUser(String userCode, String userUuid, String token) {
        StubUser u = new StubUser(userCode, userUuid, token);
        users.put(userCode, u);
        return u;
    }

    public synchronized StubUser user(String userCode) {
        return users.get(userCode);
    }

    /** The base URL the training page passes as rootPath to nativeMyTrain. */
    public String trainRootPath() {
        return url() + "files/train/";
    }

    /** Adds a training video with its generated file and thumbnail. */
    public synchronized void addVideo(String vId, String title, int sizeBytes) {
        String file = "train_" + vId + ".mp4";
        String thumb = "train_" + vId + ".png";
        files.put("train/videos/" + file, StubFiles.mp4(sizeBytes, vId.hashCode()));
        files.put("train/img/" + thumb, StubFiles.png(320, 180, new Color(0x2e7d32 + 0x1020 * videos.size())));
        videos.add(MobileApi.o("vId", vId, "title", title, "url", "videos/" + file, "vimg", "img/" + thumb));
    }

    /** Puts bytes at GET /files/PATH. */
    public void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    private void seed() {
        StubUser u = addUser(USER_CODE, USER_UUID, USER_TOKEN);
        u.gesture = "12369";
        adUrl = url() + "bdmobilevue/#/activity";
        files.put("ad/" + adImageName, StubFiles.png(720, 1280, new Color(0xE6, 0x5C, 0x00)));
        files.put("pdf/policy.pdf", StubFiles.pdf("Baodai sample policy"));
        addVideo("1001", "保险基础知识", 256 * 1024);
        addVideo("1002", "销售礼仪培训", 192 * 1024);
        words.put("001", "本人自愿申请成为保险代理人，已阅读并理解代理合同的全部内容，承诺如实告知，遵守相关法律法规。");
    }

    // ---- HTTP ----
    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (verbose && !path.equals("/bdmobile/mobile")) {
                System.out.println(method + " " + ex.getRequestURI());
            }
            if ("POST".equals(method) && path.equals("/bdmobile/mobile")) {
                JsonObject reply;
                try {
                    reply = api.handle(JsonParser.parseString(body(ex)).getAsJsonObject());
                } catch (RuntimeException e) {
                    reply = MobileApi.fail("0", "请求格式错误");
                }
                json(ex, reply);
            } else if ("POST".equals(method) && path.equals("/idphoto/make")) {
                idPhoto(ex);
            } else if ("POST".equals(method) && path.startsWith("/fileadmin/")) {
                upload(ex);
            } else if (path.equals("/words")) {
                words(ex);
            } else if (path.startsWith("/files/")) {
                file(ex, path.substring("/files/".length()));
            } else {
                staticPage(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** ID-photo maker: JSON {type, photo (base64), spec, bk} -> {status, errmsg, error, data:{result, size}}. */
    private void idPhoto(HttpExchange ex) throws IOException {
        byte[] made;
        int[] size = new int[2];
        try {
            JsonObject req = JsonParser.parseString(body(ex)).getAsJsonObject();
            String spec = MobileApi.str(req, "spec");
            made = StubFiles.idPhoto(Base64.getMimeDecoder().decode(MobileApi.str(req, "photo")),
                    spec == null ? 109 : Integer.parseInt(spec), MobileApi.str(req, "bk"), size);
        } catch (Exception e) {
            made = null;
        }
        JsonObject out = made == null ? MobileApi.o("error", "photo_invalid", "errmsg", "图片无法识别")
                : MobileApi.o("error", "", "errmsg", "");
        out.addProperty("status", made == null ? 1 : 0);
        if (made != null) {
            String name = "idphoto/" + (idPhotos.size() + 1) + ".jpg";
            files.put(name, made);
            idPhotos.add(name);
            JsonObject data = MobileApi.o("result", url() + "files/" + name);
            data.add("size", JsonParser.parseString("[" + size[0] + "," + size[1] + "]"));
            out.add("data", data);
        }
        json(ex, out);
    }

    /**
     * Video and frame upload (form): answers {"content":{"result":{"code","message"}}}, "10000" = done.
     * processID aia.fileAdminService.videoFileUpload needs content with entity.fileCode and a non-empty
     * uploadFile; aia.fileAdminService.videoImageUpload a non-empty image.
     */
    private void upload(HttpExchange ex) throws IOException {
        Map<String, StubFiles.Part> form = StubFiles.parseForm(ex.getRequestHeaders().getFirst("Content-Type"), bodyBytes(ex));
        Map<String, String> record = new LinkedHashMap<>();
        record.put("path", ex.getRequestURI().getPath());
        for (StubFiles.Part p : form.values()) {
            if (p.filename != null) {
                record.put("file:" + p.name, p.filename + ":" + p.data.length);
            } else {
                record.put(p.name, new String(p.data, StandardCharsets.UTF_8));
            }
        }
        uploads.add(record);
        String code = "10000", message = "上传成功";
        String pid = record.get("processID");
        StubFiles.Part file = form.get("uploadFile");
        String content = record.get("content") == null ? "" : record.get("content");
        if ("aia.fileAdminService.videoImageUpload".equals(pid)) {
            if (record.get("image") == null || record.get("image").isEmpty()) {
                code = "10001";
                message = "封面为空";
            }
        } else if (!"aia.fileAdminService.videoFileUpload".equals(pid) || !content.contains("\"fileCode\"")) {
            code = "10002";
            message = "上传参数错误";
        } else if (file == null || file.data.length == 0) {
            code = "10001";
            message = "视频文件为空，请重新录制";
        }
        if (uploadResultCode != null && "10000".equals(code)) {
            code = uploadResultCode;
            message = "审核未通过";
        }
        JsonObject out = MobileApi.fail(code, message);
        out.remove("data");
        JsonObject wrap = new JsonObject();
        wrap.add("content", out);
        json(ex, wrap);
    }

    /** GET /words?fileCode=001 -> {"code":"1","words":"..."}; unknown file code {"code":"0","msg":...}. */
    private void words(HttpExchange ex) throws IOException {
        String fileCode = query(ex, "fileCode");
        String w = fileCode == null ? null : words.get(fileCode);
        json(ex, w == null ? MobileApi.o("code", "0", "msg", "没有找到朗读文字: " + fileCode)
                : MobileApi.o("code", "1", "fileCode", fileCode, "words", w));
    }

    /** GET /files/PATH with Range support (bytes=N-), slowed by fileDelayMs. */
    private void file(HttpExchange ex, String path) throws IOException {
        byte[] data = files.get(path);
        if (data == null && path.equals("app/baodai-" + versionCode + ".apk")) {
            data = StubFiles.apk(versionCode, versionName);
        }
        if (data == null) {
            send(ex, 404, "text/plain", ("no file " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // Only the start of a "bytes=" range is read. An end value such as "bytes=100-199" is
            // ignored and everything from the start to the end of the file is sent, where a
            // standard HTTP server would send just the requested span. A suffix range such as
            // "bytes=-500" has an empty start, so it gives the whole file with 200.
            String start = range.substring(6).split("-")[0].trim();
            from = start.isEmpty() ? 0 : Math.min(Integer.parseInt(start), data.length);
        }
        ex.getResponseHeaders().set("Content-Type", contentType(path));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
        OutputStream os = ex.getResponseBody();
        for (int off = from; off < data.length; off += 16 * 1024) {
            os.write(data, off, Math.min(16 * 1024, data.length - off));
            if (fileDelayMs > 0) {
                os.flush();
                try {
                    Thread.sleep(fileDelayMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        os.close();
    }

    /** The web pages under stubs/www (a folder answers its index.html). */
    private void staticPage(HttpExchange ex, String path) throws IOException {
        File f = new File(wwwDir, URLDecoder.decode(path, "UTF-8"));
        if (f.isDirectory()) {
            f = new File(f, "index.html");
        }
        if (!f.getCanonicalPath().startsWith(wwwDir.getCanonicalPath()) || !f.isFile()) {
            send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String[] types = {"html", "text/html; charset=utf-8", "js", "application/javascript", "css", "text/css",
                "json", "application/json", "png", "image/png", "jpg", "image/jpeg", "mp4", "video/mp4",
                "pdf", "application/pdf", "apk", "application/vnd.android.package-archive"};
        for (int i = 0; i < types.length; i += 2) {
            if (types[i].equals(ext)) {
                return types[i + 1];
            }
        }
        return "application/octet-stream";
    }

    private static String query(HttpExchange ex, String key) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private static byte[] bodyBytes(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(bodyBytes(ex), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** Runs until killed: port from args[0] (default 8089). */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer s = start(port);
        s.verbose = true;
        System.out.println("stand-in server at " + s.url());
        System.out.flush();
        Thread.currentThread().join();
    }
}
