// Stand-in for the vendor's cloud server (the app's "BaseUrl"): users, the printers bound to them,
// uploaded canvases with the print files made from them, parameter files, recorded print jobs and
// the app release. Written from the app's callers; answers are the app's
// Json/* classes as JSON. State lives in memory for as long as the server runs.
package standin;

import com.alibaba.fastjson.JSON;
import com.garsarel.Hibot_Canvas.Json.DeleteResponseJson;
import com.garsarel.Hibot_Canvas.Json.PrintPhotoJson;
import com.garsarel.Hibot_Canvas.Json.PrinterConfigJson;
import com.garsarel.Hibot_Canvas.Json.PrinterJson;
import com.garsarel.Hibot_Canvas.Json.QueryPrinterJson;
import com.garsarel.Hibot_Canvas.Json.ResponseJson;
import com.garsarel.Hibot_Canvas.Json.SystemJson;
import com.garsarel.Hibot_Canvas.Json.UserJson;
import com.garsarel.Hibot_Canvas.Json.UserPrinterJson;
import com.garsarel.Hibot_Canvas.Json.modelDataJson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer {
    /** A print job as the server recorded it from user/linkprinter/start/. */
    public static class Job {
        public final int userId, printerId, modelType, modelId, modelRate;
        public final String printerName, material, startDate;
        public final long color;

        Job(int userId, int printerId, String printerName, int modelType, int modelId, String material,
            int modelRate, long color, String startDate) {
            this.userId = userId; this.printerId = printerId; this.printerName = printerName;
            this.modelType = modelType; this.modelId = modelId; this.material = material;
            this.modelRate = modelRate; this.color = color; this.startDate = startDate;
        }
    }

    private static class User {
        int index, age, headIndex;
        String userName, password, nickName = "", deviceToken;
    }

    private static class KnownPrinter {
        int index, deviceType;
        String name;
        float zvalue;
        boolean online;
        final List<PrinterConfigJson> configs = new ArrayList<>();
        Job lastJob;
    }

    private static class Binding {
        int index, userId, printerId;
        String nickName = "";
    }

    private static class StoredFile {
        final byte[] data;
        final String type;
        StoredFile(byte[] data, String type) { this.data = data; this.type = type; }
    }

    private static final int ERR_UNKNOWN = 1, ERR_DENIED = 2, ERR_TAKEN = 3;
    private static final int[] DEFAULT_COLORS = {0xFF0000, 0x0000FF, 0xFFFFFF};

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final int releaseVersionCode;
    private final boolean releaseForced;
    private final String releasePath;

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, KnownPrinter> printers = new LinkedHashMap<>();
    private final List<Binding> bindings = new ArrayList<>();
    private final Map<Integer, PrintPhotoJson> canvases = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final List<Job> jobs = new ArrayList<>();
    private int nextId = 1;

    /** A server with no release to offer (upgrade answers index 0). port 0 = any free port. */
    public CloudServer(int port) throws IOException {
        this(port, 0, null, false);
    }

    /** A server offering release versionCode, served from releaseFile (null: no release), forced or not. */
    public CloudServer(int port, int versionCode, File releaseFile, boolean force) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        releaseForced = force;
        if (releaseFile != null) {
            releaseVersionCode = versionCode;
            releasePath = "files/release/" + safeName(releaseFile.getName());
            files.put(releasePath, new StoredFile(Files.readAllBytes(releaseFile.toPath()),
                    "application/vnd.android.package-archive"));
        } else {
            releaseVersionCode = 0;
            releasePath = null;
        }
    }

    /** Whether each request is printed (the start shows what the app asks). */
    public boolean log;

    public void start() { http.start(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public int getPort() { return http.getAddress().getPort(); }

    /** What AppApplication.setBaseUrl / setBaseUrlDownLoad take. */
    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    // ---- seeding: printers exist at the vendor, the app can't create them ----

    /** Makes a printer known to the server (bindable by name); returns its printer id. Colours are
     *  0xRRGGBB, one parameter file each; by default red, blue and white. */
    public synchronized int addPrinter(String name, int deviceType, int... colors) {
        KnownPrinter p = new KnownPrinter();
        p.index = nextId++;
        p.name = name;
        p.deviceType = deviceType;
        for (int c : (colors == null || colors.length == 0 ? DEFAULT_COLORS : colors)) {
            PrinterConfigJson cfg = new PrinterConfigJson();
            cfg.version = 1;
            cfg.material = "PLA";
            cfg.color = c & 0xFFFFFF;
            cfg.paramsFilePath = String.format(Locale.ROOT, "files/params/%d/PLA_%06X.bin", p.index, cfg.color);
            files.put(cfg.paramsFilePath, new StoredFile(parameterFile(cfg), "application/octet-stream"));
            p.configs.add(cfg);
        }
        printers.put(p.index, p);
        return p.index;
    }

    /** Whether the server hears from that printer (QueryPrinterJson.online); false until set. */
    public synchronized void setPrinterOnline(String name, boolean online) {
        KnownPrinter p = printerByName(name);
        if (p != null) p.online = online;
    }

    // ---- for tests ----

    public synchronized List<Job> getJobs() { return new ArrayList<>(jobs); }

    /** A stored file by the path the answers give (imagePath, printFilePath, paramsFilePath ...). */
    public synchronized byte[] getFile(String path) {
        StoredFile f = files.get(path);
        return f == null ? null : f.data.clone();
    }

    /** The user id (UserJson.index) of a registered user name, or 0. */
    public synchronized int getUserId(String userName) {
        User u = userByName(userName);
        return u == null ? 0 : u.index;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        if (log) System.out.println("server: " + ex.getRequestMethod() + " " + ex.getRequestURI());
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> uploads = new HashMap<>();
            parseUrlEncoded(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                byte[] body = ex.getRequestBody().readAllBytes();
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                if (type.startsWith("multipart/") && b.find()) {
                    parseMultipart(body, b.group(1), params, uploads);
                } else {
                    parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
                }
            }
            Object answer;
            synchronized (this) {
                answer = route(path, params, uploads);
            }
            if (answer == null) {
                send(ex, 404, "application/json; charset=utf-8", JSON.toJSONString(error(ERR_UNKNOWN)).getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof StoredFile) {
                send(ex, 200, ((StoredFile) answer).type, ((StoredFile) answer).data);
            } else {
                send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Object route(String path, Map<String, String> p, Map<String, byte[]> uploads) {
        switch (path) {
            case "main/system/upgrade/": return upgrade();
            case "user/checkusername/": return error(userByName(p.get("userName")) == null ? 0 : ERR_TAKEN);
            case "user/register/": return register(p.get("userName"), p.get("password"));
            case "user/resetpwd/": return resetPassword(p.get("userName"), p.get("password"));
            case "user/login/": return login(p);
            case "user/logout/": return logout(num(p.get("userId")), p.get("deviceToken"));
            case "user/update/": return updateUser(p);
            case "user/resetusername/": return renameUser(num(p.get("id")), p.get("userName"));
            case "user/image/add/": return addCanvas(p, uploads.get("image"));
            case "user/canvas/list/": return canvasList(num(p.get("user_id")));
            case "user/canvas/delete/": return deleteCanvas(num(p.get("model_id")));
            case "getinfo/": return files.get(p.get("info"));
            case "user/linkprinter/start/": return startJob(p);
            case "user/linkprinter/bind/": return bind(num(p.get("userId")), p.get("printerName"));
            case "user/linkprinter/unbind/": return unbind(num(p.get("userId")), p.get("printerName"));
            case "user/linkprinter/update/": return updateBinding(p);
            case "user/linkprinter/list/": return printerList(num(p.get("user_id")));
            case "main/printer/controller/realdata/user/": return realData(num(p.get("user_id")));
            default:
                Matcher m = Pattern.compile("main/printer/(\\d+)/").matcher(path);
                if (m.matches()) return printerInfo(Integer.parseInt(m.group(1)));
                return files.get(path); // images, thumbnails and the release, by their paths
        }
    }

    // ---- endpoints ----

    private SystemJson upgrade() {
        SystemJson s = new SystemJson();
        if (releasePath == null) {
            s.index = 0;
            return s;
        }
        s.index = 1;
        s.binVersion = "200." + releaseVersionCode + "." + s.index;
        s.upgradeURL = releasePath;
        s.force = releaseForced;
        s.remark = "Release " + releaseVersionCode;
        return s;
    }

    private UserJson register(String userName, String password) {
        if (empty(userName) || empty(password)) return userError(ERR_UNKNOWN);
        if (userByName(userName) != null) return userError(ERR_TAKEN);
        User u = new User();
        u.index = nextId++;
        u.userName = userName;
        u.password = password;
        users.put(u.index, u);
        return userJson(u);
    }

    private UserJson resetPassword(String userName, String password) {
        User u = userByName(userName);
        if (u == null || empty(password)) return userError(ERR_UNKNOWN);
        u.password = password;
        return userJson(u);
    }

    private Map<String, Object> login(Map<String, String> p) {
        User u = userByName(p.get("userName"));
        if (u == null || !u.password.equals(p.get("password"))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("errorCode", u == null ? ERR_UNKNOWN : ERR_DENIED);
            m.put("printers", new ArrayList<>());
            return m;
        }
        if (p.get("deviceToken") != null) u.deviceToken = p.get("deviceToken");
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) JSON.toJSON(userJson(u));
        m.put("printers", printerList(u.index));
        return m;
    }

    private ResponseJson logout(int userId, String deviceToken) {
        User u = users.get(userId);
        if (u == null) return error(ERR_UNKNOWN);
        if (deviceToken == null || deviceToken.equals(u.deviceToken)) u.deviceToken = null;
        return error(0);
    }

    private UserJson updateUser(Map<String, String> p) {
        User u = users.get(num(p.get("id")));
        if (u == null) return userError(ERR_UNKNOWN);
        if (p.containsKey("nickName")) u.nickName = p.get("nickName");
        if (p.containsKey("age")) u.age = num(p.get("age"));
        if (p.containsKey("headIndex")) u.headIndex = num(p.get("headIndex"));
        return userJson(u);
    }

    private ResponseJson renameUser(int id, String userName) {
        User u = users.get(id);
        if (u == null || empty(userName)) return error(ERR_UNKNOWN);
        User other = userByName(userName);
        if (other != null && other != u) return error(ERR_TAKEN);
        u.userName = userName;
        return error(0);
    }

    private PrintPhotoJson addCanvas(Map<String, String> p, byte[] image) {
        PrintPhotoJson c = new PrintPhotoJson();
        c.userId = num(p.get("userId"));
        c.name = p.get("name");
        c.version = num(p.get("version"));
        c.height = dec(p.get("height"));
        c.blur = dec(p.get("blur"));
        c.width = dec(p.get("width"));
        c.baseHeight = dec(p.get("baseHeight"));
        c.invert = Boolean.valueOf(p.get("invert"));
        c.imageType = p.get("imageType");
        BufferedImage img = null;
        try {
            img = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException ignored) {
        }
        if (!users.containsKey(c.userId) || img == null || empty(c.name)) {
            c.errorCode = users.containsKey(c.userId) ? ERR_DENIED : ERR_UNKNOWN;
            return c;
        }
        c.index = nextId++;
        String dir = "files/canvas/" + c.index + "/";
        String file = safeName(c.name);
        c.imagePath = dir + file;
        c.imageThumbPath = dir + "thumb_" + file.replaceFirst("\\.[^.]*$", "") + ".png";
        c.printFilePath = dir + file.replaceFirst("\\.[^.]*$", "") + ".gcode";
        c.modelX = c.width;
        c.modelY = c.blur;
        c.modelZ = Math.max(c.height, c.baseHeight);
        c.submitTime = now();
        files.put(c.imagePath, new StoredFile(image, "image/png"));
        files.put(c.imageThumbPath, new StoredFile(thumbnail(img, 200), "image/png"));
        String gcode = PrintFileMaker.make(img, c.name, c.width, c.blur, c.height, c.baseHeight, c.invert);
        files.put(c.printFilePath, new StoredFile(gcode.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8"));
        canvases.put(c.index, c);
        return c;
    }

    private List<PrintPhotoJson> canvasList(int userId) {
        List<PrintPhotoJson> list = new ArrayList<>();
        for (PrintPhotoJson c : canvases.values()) if (c.userId == userId) list.add(c);
        return list;
    }

    private DeleteResponseJson deleteCanvas(int modelId) {
        DeleteResponseJson d = new DeleteResponseJson();
        d.index = modelId;
        PrintPhotoJson c = canvases.remove(modelId);
        if (c == null) {
            d.errorCode = ERR_UNKNOWN;
        } else {
            files.remove(c.imagePath);
            files.remove(c.imageThumbPath);
            files.remove(c.printFilePath);
        }
        return d;
    }

    private Map<String, Object> printerInfo(int printerId) {
        KnownPrinter k = printers.get(printerId);
        if (k == null) return null;
        PrinterJson pj = new PrinterJson();
        pj.index = k.index;
        pj.name = k.name;
        pj.SNR = k.name;
        pj.maxX = pj.maxY = pj.maxZ = PrintFileMaker.MAX_SIZE;
        pj.center = false;
        pj.remark = "deviceType " + k.deviceType;
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) JSON.toJSON(pj);
        m.put("printerConfig", JSON.toJSONString(k.configs)); // a string holding a JSON array
        return m;
    }

    private ResponseJson startJob(Map<String, String> p) {
        int userId = num(p.get("userId"));
        KnownPrinter k = printerByName(p.get("printerName"));
        if (k == null || binding(userId, k.index) == null) return error(ERR_UNKNOWN);
        PrintPhotoJson model = canvases.get(num(p.get("modelId")));
        if (model == null || model.userId != userId) return error(ERR_DENIED);
        Job j = new Job(userId, k.index, k.name, num(p.get("modelType")), model.index, p.get("material"),
                num(p.get("modelRate")), (long) dec(p.get("color")), now());
        jobs.add(j);
        k.lastJob = j;
        return error(0);
    }

    private UserPrinterJson bind(int userId, String printerName) {
        KnownPrinter k = printerByName(printerName);
        if (!users.containsKey(userId) || k == null) {
            UserPrinterJson none = new UserPrinterJson();
            none.name = printerName;
            none.nickName = "";
            return none; // printer_id 0: not bound
        }
        Binding b = binding(userId, k.index);
        if (b == null) {
            b = new Binding();
            b.index = nextId++;
            b.userId = userId;
            b.printerId = k.index;
            bindings.add(b);
        }
        return userPrinter(b);
    }

    private ResponseJson unbind(int userId, String printerName) {
        KnownPrinter k = printerByName(printerName);
        Binding b = k == null ? null : binding(userId, k.index);
        if (b == null) return error(ERR_UNKNOWN);
        bindings.remove(b);
        return error(0);
    }

    private ResponseJson updateBinding(Map<String, String> p) {
        KnownPrinter k = printerByName(p.get("name"));
        if (k == null) return error(ERR_UNKNOWN);
        if (p.containsKey("nickName")) {
            Binding b = binding(num(p.get("userId")), k.index);
            if (b == null) return error(ERR_DENIED);
            b.nickName = p.get("nickName");
        }
        if (p.containsKey("zvalue")) k.zvalue = dec(p.get("zvalue"));
        return error(0);
    }

    private List<UserPrinterJson> printerList(int userId) {
        List<UserPrinterJson> list = new ArrayList<>();
        for (Binding b : bindings) if (b.userId == userId) list.add(userPrinter(b));
        return list;
    }

    private List<QueryPrinterJson> realData(int userId) {
        List<QueryPrinterJson> list = new ArrayList<>();
        for (Binding b : bindings) {
            if (b.userId != userId) continue;
            KnownPrinter k = printers.get(b.printerId);
            QueryPrinterJson q = new QueryPrinterJson();
            q.index = k.index;
            q.name = k.name;
            q.online = k.online;
            q.modelData = new modelDataJson(); // always present: callers read modelData.name
            q.modelData.name = "";
            Job j = k.lastJob;
            if (j == null) {
                q.printStatus = Printer.IDLE;
            } else {
                PrintPhotoJson model = canvases.get(j.modelId);
                q.printStatus = Printer.PRINTING;
                q.startDate = j.startDate;
                q.modelType = j.modelType;
                q.modelId = j.modelId;
                q.modelRate = j.modelRate;
                q.material = j.material;
                q.color = j.color;
                q.modelData.modelId = j.modelId;
                if (model != null) {
                    q.modelData.name = model.name;
                    q.modelData.iconPath = model.imageThumbPath;
                }
            }
            list.add(q);
        }
        return list;
    }

    // ---- helpers ----

    private UserPrinterJson userPrinter(Binding b) {
        KnownPrinter k = printers.get(b.printerId);
        UserPrinterJson u = new UserPrinterJson();
        u.index = b.index;
        u.printer_id = k.index;
        u.name = k.name;
        u.nickName = b.nickName == null ? "" : b.nickName; // the callers read nickName.length()
        u.zvalue = k.zvalue;
        u.remark = "";
        return u;
    }

    private static UserJson userJson(User u) {
        UserJson j = new UserJson();
        j.index = u.index;
        j.id = u.index;
        j.userName = u.userName;
        j.mobile = u.userName;
        j.nickName = u.nickName;
        j.age = u.age;
        j.headIndex = u.headIndex;
        j.isActive = true;
        return j;
    }

    private static UserJson userError(int code) {
        UserJson j = new UserJson();
        j.errorCode = code;
        return j;
    }

    private static ResponseJson error(int code) {
        ResponseJson r = new ResponseJson();
        r.errorCode = code;
        return r;
    }

    private User userByName(String name) {
        for (User u : users.values()) if (u.userName.equals(name)) return u;
        return null;
    }

    private KnownPrinter printerByName(String name) {
        for (KnownPrinter k : printers.values()) if (k.name.equals(name)) return k;
        return null;
    }

    private Binding binding(int userId, int printerId) {
        for (Binding b : bindings) if (b.userId == userId && b.printerId == printerId) return b;
        return null;
    }

    /** The start command a printer takes, every byte XORed with 0x58. ColorActivity decodes it,
     *  puts the print file's URL at XXXXX and adds the printer's Z offset after "G92 Z" (read up to
     *  the backslash of the escaped newline that ends that G-code line). */
    private static byte[] parameterFile(PrinterConfigJson cfg) {
        int nozzle = 210, bed = 60; // PLA
        String gcode = String.join("\\n",
                "M140 S" + bed, "M104 S" + nozzle, "G28", "G92 Z0.0", "G1 Z5 F3000",
                "M190 S" + bed, "M109 S" + nozzle, "G92 E0") + "\\n";
        String cmd = "{\"commandType\":1,\"commandParams\":{\"material\":\"" + cfg.material
                + "\",\"color\":" + cfg.color + ",\"gcodeFile\":\"XXXXX\",\"startGcode\":\"" + gcode + "\"}}";
        byte[] b = cmd.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) b[i] ^= 0x58;
        return b;
    }

    private static byte[] thumbnail(BufferedImage img, int max) {
        double s = Math.min(1.0, (double) max / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) Math.round(img.getWidth() * s)), h = Math.max(1, (int) Math.round(img.getHeight() * s));
        BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = t.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(t, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> uploads) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start), headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (head.contains("filename=")) uploads.put(name.group(1), content);
                else fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static int num(String s) { return (int) dec(s); }

    private static float dec(String s) {
        try {
            return s == null ? 0 : Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean empty(String s) { return s == null || s.isEmpty(); }

    private static String safeName(String s) { return s.replaceAll("[^A-Za-z0-9._-]", "_"); }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()); }

    /** Stands in for the vendor's model maker: a relief of the image (dark = raised when invert)
     *  on a base plate, sliced into G-code layers of 0.1 mm with 0.4 mm lines. */
    static class PrintFileMaker {
        static final float MAX_SIZE = 150f;

        static String make(BufferedImage img, String name, float width, float depth, float height, float base, boolean invert) {
            width = clamp(width); depth = clamp(depth);
            height = clamp(Math.max(height, base)); base = clamp(base);
            double line = 0.4, layer = 0.1;
            int cols = Math.max(1, (int) Math.round(width / line)), rows = Math.max(1, (int) Math.round(depth / line));
            while (height / layer * rows > 60000) layer *= 2; // keeps huge sizes to a sane file
            int layers = Math.max(1, (int) Math.round(height / layer));
            float[][] top = new float[rows][cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int px = Math.min(img.getWidth() - 1, (int) ((c + 0.5) * img.getWidth() / cols));
                    int py = Math.min(img.getHeight() - 1, (int) ((rows - r - 0.5) * img.getHeight() / rows));
                    int argb = img.getRGB(px, py);
                    double a = (argb >>> 24) / 255.0;
                    double lum = (0.299 * (argb >> 16 & 255) + 0.587 * (argb >> 8 & 255) + 0.114 * (argb & 255)) / 255.0;
                    lum = a * lum + (1 - a); // transparent counts as the white canvas
                    double t = invert ? 1 - lum : lum;
                    top[r][c] = (float) (base + (height - base) * t);
                }
            }
            double area = Math.PI * 0.875 * 0.875, e = 0;
            StringBuilder g = new StringBuilder();
            g.append(String.format(Locale.ROOT, "; print file for %s: image %dx%d px, %.1f x %.1f x %.1f mm, base %.1f mm, invert %b\n",
                    name, img.getWidth(), img.getHeight(), width, depth, height, base, invert));
            g.append(String.format(Locale.ROOT, "; %d layers of %.2f mm, %d x %d lines of %.1f mm\nG21\nG90\nM82\nG92 E0\n",
                    layers, layer, rows, cols, line));
            for (int l = 1; l <= layers; l++) {
                double z = l * layer;
                g.append(String.format(Locale.ROOT, ";LAYER:%d\nG0 Z%.2f F3000\n", l - 1, z));
                for (int r = 0; r < rows; r++) {
                    double y = (r + 0.5) * line;
                    List<int[]> runs = new ArrayList<>(); // [first, end) columns reaching this layer
                    for (int c = 0; c < cols; ) {
                        if (top[r][c] < z - layer / 2) { c++; continue; }
                        int first = c;
                        while (c < cols && top[r][c] >= z - layer / 2) c++;
                        runs.add(new int[]{first, c});
                    }
                    boolean fwd = (r + l) % 2 == 0; // serpentine
                    if (!fwd) Collections.reverse(runs);
                    for (int[] run : runs) {
                        double x1 = (fwd ? run[0] : run[1]) * line, x2 = (fwd ? run[1] : run[0]) * line;
                        e += Math.abs(x2 - x1) * line * layer / area;
                        g.append(String.format(Locale.ROOT, "G0 X%.2f Y%.2f F6000\nG1 X%.2f E%.4f F1200\n", x1, y, x2, e));
                    }
                }
            }
            g.append(String.format(Locale.ROOT, "G0 Z%.1f F3000\nM104 S0\nM140 S0\nM84\n; end\n", height + 5));
            return g.toString();
        }

        private static float clamp(float v) { return Math.max(0, Math.min(MAX_SIZE, v)); }
    }
}
