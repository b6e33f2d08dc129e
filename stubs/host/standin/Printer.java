// Stand-in for one of the vendor's Wi-Fi 3D printers, on this machine: it
// answers the app's UDP discovery on 6566, runs its LAN service on TCP 6565 (status, lamp, heat,
// start/pause/resume/stop) at its loopback address and its hotspot service on TCP 6564 (networks
// it sees, joining one, its hotspot password) at its hotspot address. Commands are JSON objects
// written without a terminator; each answer is one JSON object (or array) of the app's Json/* classes,
// in one write (or, on its hotspot service, in two when a test asks for replies split over chunks).
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garsarel.Hibot_Canvas.Json.ApJson;
import com.garsarel.Hibot_Canvas.Json.IPInfoJson;
import com.garsarel.Hibot_Canvas.Json.PrinterMacJson;
import com.garsarel.Hibot_Canvas.Json.ReceiveInfoJson;
import com.garsarel.Hibot_Canvas.Json.ResponseJson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Printer {
    /** A Wi-Fi network the printer can see. encryption "" = open. */
    public static class Network {
        public final String ssid, encryption;
        public final int signal;
        boolean saved;   // joined before: ApJson.hasSaved
        String password; // the one it joined with (null when not known)

        public Network(String ssid, int signal, String encryption) {
            this.ssid = ssid;
            this.signal = signal;
            this.encryption = encryption == null ? "" : encryption;
        }
    }

    public static final int IDLE = 200, PRINTING = 204, PAUSED = 205, FINISHED = 209, HEATING = 210;
    static final int ERR_UNKNOWN_COMMAND = 1, ERR_BAD_PARAMS = 2, ERR_WRONG_STATE = 3;
    private static final long LAMP_MILLIS = 60_000;

    private final String name, lanAddress, hotspotAddress;
    private final int deviceType;
    private static final int udpPort = 6566, lanPort = 6565, hotspotPort = 6564; // the app's fixed ports
    private final List<Network> networks;
    private String version = "1.0.0";
    private long tickMillis = 1000;
    private volatile long splitMillis = -1;

    // state, guarded by this
    private String joinedSsid, hotspotPassword = "";
    private int statusCode = IDLE, printProgress, currentTemperature; // temperature as the app shows it: percent heated
    private long lampOnAt = -1;
    private String printFileUrl, startCommand;
    private Float g92z;

    private final List<ServerSocket> servers = new ArrayList<>();
    private final Set<String> udpKeys = new LinkedHashSet<>();
    private ScheduledExecutorService ticker;

    /** lanAddress: its address on the home network (e.g. 127.0.0.1), sent as IPAddr and where the
     *  LAN service listens; hotspotAddress: &lt;hotspot subnet&gt;.1 (e.g. 127.0.1.1) or null for no hotspot;
     *  joinedSsid: the network it is on (null: none). */
    public Printer(String name, int deviceType, List<Network> networks, String joinedSsid,
                   String lanAddress, String hotspotAddress) {
        this.name = name;
        this.deviceType = deviceType;
        this.networks = new ArrayList<>(networks);
        this.joinedSsid = joinedSsid;
        for (Network n : this.networks) if (n.ssid.equals(joinedSsid)) n.saved = true;
        this.lanAddress = lanAddress;
        this.hotspotAddress = hotspotAddress;
    }

    /** The networks given as "SSID[:signal[:encryption]]" (signal -50 dBm, open by default). */
    public static List<Network> networks(String... specs) {
        List<Network> nets = new ArrayList<>();
        for (String spec : specs) {
            String[] f = spec.split(":", 3);
            nets.add(new Network(f[0], f.length > 1 ? Integer.parseInt(f[1]) : -50, f.length > 2 ? f[2] : ""));
        }
        return nets;
    }

    public synchronized void start() throws IOException {
        serve(lanAddress, lanPort, this::lanCommand);
        if (hotspotAddress != null) serve(hotspotAddress, hotspotPort, this::hotspotCommand);
        // Discovery: its own address, and the ".255" of its LAN and hotspot subnets. All of 127/8 is
        // this machine and a packet to x.y.z.255 is plain unicast there, so the printers of one
        // process share one socket per broadcast address (UdpHub) and each of them answers.
        udpKeys.add(lanAddress);
        udpKeys.add(subnetBroadcast(lanAddress));
        if (hotspotAddress != null) udpKeys.add(subnetBroadcast(hotspotAddress));
        for (String a : udpKeys) UdpHub.join(a, udpPort, this);
        if (tickMillis > 0) {
            ticker = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, name + "-ticker"));
            ticker.scheduleAtFixedRate(this::tick, tickMillis, tickMillis, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void stop() {
        for (ServerSocket s : servers) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        servers.clear();
        for (String a : udpKeys) UdpHub.leave(a, udpPort, this);
        udpKeys.clear();
        if (ticker != null) ticker.shutdownNow();
    }

    /** Time per step of heating/printing (call before start; 0 = only when tick() is called). */
    public void setTickMillis(long tickMillis) { this.tickMillis = tickMillis; }

    public void setVersion(String version) { this.version = version; }

    /** Its hotspot service sends each answer in two writes: all but the last byte, then that byte
     *  the given milliseconds later (-1, the default: in one write). */
    public void setSplitReplies(long millis) { this.splitMillis = millis; }

    /** One step of time: printing advances 1 %, finishing at 100 (209); heating rises 10 %. */
    public synchronized void tick() {
        if (statusCode == PRINTING && ++printProgress >= 100) {
            printProgress = 100;
            statusCode = FINISHED;
        } else if (statusCode == HEATING) {
            currentTemperature = Math.min(100, currentTemperature + 10);
        }
        if (lampOnAt >= 0 && System.currentTimeMillis() - lampOnAt > LAMP_MILLIS) lampOnAt = -1;
    }

    // ---- for tests ----
    public String getName() { return name; }
    public synchronized int getStatusCode() { return statusCode; }
    /** Puts the printer in a state the app can't bring about (e.g. 207, or 203 heating for a job). */
    public synchronized void setStatusCode(int statusCode) { this.statusCode = statusCode; }
    public synchronized int getPrintProgress() { return printProgress; }
    public synchronized int getCurrentTemperature() { return currentTemperature; }
    public synchronized boolean isLampOn() { return lampOnAt >= 0; }
    /** The print file URL of the last start command (null before one). */
    public synchronized String getPrintFileUrl() { return printFileUrl; }
    /** The number after "G92 Z" in the last start command (null before one). */
    public synchronized Float getG92Z() { return g92z; }
    /** The last start command as received. */
    public synchronized String getStartCommand() { return startCommand; }
    public synchronized String getJoinedSsid() { return joinedSsid; }
    public synchronized String getHotspotPassword() { return hotspotPassword; }
    /** The password saved for that network, or null. */
    public synchronized String getSavedPassword(String ssid) {
        for (Network n : networks) if (n.ssid.equals(ssid)) return n.password;
        return null;
    }

    // ---- UDP 6566 ----

    synchronized byte[] udpAnswer(String text) {
        JSONObject cmd = parse(text);
        if (cmd == null || cmd.getIntValue("commandType") != 104) return null;
        IPInfoJson i = new IPInfoJson();
        i.name = name;
        i.online = joinedSsid != null && !joinedSsid.isEmpty();
        i.SSID = joinedSsid == null ? "" : joinedSsid;
        i.IPAddr = lanAddress;
        i.statusCode = statusCode;
        i.errorCode = 0;
        i.version = version;
        i.deviceType = deviceType;
        i.currentTemperature = currentTemperature;
        i.printProgress = printProgress;
        return JSON.toJSONString(i).getBytes(StandardCharsets.UTF_8);
    }

    // ---- TCP 6565: the LAN service ----

    private synchronized Object lanCommand(JSONObject cmd) {
        int type = cmd.getIntValue("commandType");
        int error = 0;
        switch (type) {
            case 5: // query
                break;
            case 10: // lamp
                lampOnAt = System.currentTimeMillis();
                break;
            case 7: // start heat (filament change)
                error = statusCode == IDLE ? 0 : ERR_WRONG_STATE;
                if (error == 0) { statusCode = HEATING; currentTemperature = 0; }
                break;
            case 8: // stop heat
                error = statusCode == HEATING ? 0 : ERR_WRONG_STATE;
                if (error == 0) { statusCode = IDLE; currentTemperature = 0; }
                break;
            case 3: // stop
                error = statusCode >= 201 && statusCode <= 209 ? 0 : ERR_WRONG_STATE;
                if (error == 0) { statusCode = IDLE; printProgress = 0; currentTemperature = 0; }
                break;
            case 2: // pause
                error = statusCode == PRINTING ? 0 : ERR_WRONG_STATE;
                if (error == 0) statusCode = PAUSED;
                break;
            case 4: // resume
                error = statusCode == PAUSED || statusCode == 207 ? 0 : ERR_WRONG_STATE;
                if (error == 0) statusCode = PRINTING;
                break;
            case 1: // start: the parameter file's command with the print file URL and the Z offset put in
                error = startPrint(cmd);
                break;
            default:
                error = ERR_UNKNOWN_COMMAND;
        }
        ReceiveInfoJson r = new ReceiveInfoJson();
        r.statusCode = statusCode;
        r.currentTemperature = currentTemperature;
        r.printProgress = printProgress;
        r.errorCode = error;
        return r;
    }

    private int startPrint(JSONObject cmd) {
        if (statusCode != IDLE) return ERR_WRONG_STATE;
        JSONObject p = cmd.getJSONObject("commandParams");
        String url = p == null ? null : p.getString("gcodeFile");
        String gcode = p == null ? null : p.getString("startGcode");
        Matcher z = Pattern.compile("G92 Z(-?[0-9]*\\.?[0-9]+)").matcher(gcode == null ? "" : gcode);
        if (url == null || !url.matches("https?://.+") || !z.find()) return ERR_BAD_PARAMS;
        printFileUrl = url;
        g92z = Float.parseFloat(z.group(1));
        startCommand = cmd.toJSONString();
        statusCode = PRINTING;
        printProgress = 0;
        currentTemperature = 100;
        return 0;
    }

    // ---- TCP 6564: the hotspot service ----

    private synchronized Object hotspotCommand(JSONObject cmd) {
        JSONObject p = cmd.getJSONObject("commandParams");
        if (p == null) p = new JSONObject();
        switch (cmd.getIntValue("commandType")) {
            case 101: { // the networks it sees
                List<ApJson> list = new ArrayList<>();
                for (int i = 0; i < networks.size(); i++) {
                    Network n = networks.get(i);
                    ApJson a = new ApJson();
                    a.index = i;
                    a.SSID = n.ssid;
                    a.signal = n.signal;
                    a.encryption = n.encryption;
                    a.hasSaved = n.saved;
                    list.add(a);
                }
                return list;
            }
            case 104: {
                PrinterMacJson m = new PrinterMacJson();
                m.name = name;
                return m;
            }
            case 102: { // join network [index] with password, or with the saved one when selected=1
                Network n = network(p);
                if (n == null) return response(ERR_BAD_PARAMS);
                String pw = p.getString("password") == null ? "" : p.getString("password");
                if (p.getIntValue("selected") == 1 || (pw.isEmpty() && n.saved)) {
                    if (!n.saved) return response(ERR_BAD_PARAMS);
                } else if (!n.encryption.isEmpty() && pw.isEmpty()) {
                    return response(ERR_BAD_PARAMS);
                } else {
                    n.password = pw;
                }
                n.saved = true;
                joinedSsid = n.ssid;
                return response(0);
            }
            case 105: { // forget a network's password
                Network n = network(p);
                if (n == null) return response(ERR_BAD_PARAMS);
                n.saved = false;
                n.password = null;
                return response(0);
            }
            case 106: { // its hotspot password
                String pw = p.getString("password");
                if (pw == null) return response(ERR_BAD_PARAMS);
                hotspotPassword = pw;
                return response(0);
            }
            default:
                return response(ERR_UNKNOWN_COMMAND);
        }
    }

    private Network network(JSONObject p) {
        Integer i = p.getInteger("index");
        return i == null || i < 0 || i >= networks.size() ? null : networks.get(i);
    }

    private static ResponseJson response(int error) {
        ResponseJson r = new ResponseJson();
        r.errorCode = error;
        return r;
    }

    // ---- plumbing ----

    private interface Service { Object answer(JSONObject cmd); }

    private void serve(String address, int port, Service service) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        servers.add(ss);
        daemon(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    daemon(() -> converse(s, service, port == hotspotPort), name + "-conn").start();
                } catch (IOException e) {
                    if (!ss.isClosed()) e.printStackTrace();
                }
            }
        }, name + "-" + port).start();
    }

    /** Reads what arrives, answers each complete JSON object in it, until the peer closes. */
    private void converse(Socket s, Service service, boolean maySplit) {
        try (Socket sock = s) {
            Reader in = new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8);
            OutputStream out = sock.getOutputStream();
            StringBuilder buf = new StringBuilder();
            char[] chunk = new char[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.append(chunk, 0, n);
                for (String obj : takeObjects(buf)) {
                    JSONObject cmd = parse(obj);
                    Object answer = cmd == null ? response(ERR_BAD_PARAMS) : service.answer(cmd);
                    byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
                    long split = maySplit ? splitMillis : -1;
                    out.write(bytes, 0, split < 0 ? bytes.length : bytes.length - 1);
                    out.flush();
                    if (split >= 0) {
                        try {
                            Thread.sleep(split);
                        } catch (InterruptedException e) {
                            return;
                        }
                        out.write(bytes, bytes.length - 1, 1);
                        out.flush();
                    }
                }
            }
        } catch (IOException ignored) {
            // the app disconnects when it is done
        }
    }

    /** Removes and returns the complete top-level {...} objects at the start of buf. */
    static List<String> takeObjects(StringBuilder buf) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = -1, consumed = 0;
        boolean inString = false, escaped = false;
        for (int i = 0; i < buf.length(); i++) {
            char c = buf.charAt(i);
            if (inString) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') inString = false;
            } else if (c == '"' && depth > 0) {
                inString = true;
            } else if (c == '{') {
                if (depth++ == 0) start = i;
            } else if (c == '}' && depth > 0 && --depth == 0) {
                out.add(buf.substring(start, i + 1));
                consumed = i + 1;
            } else if (depth == 0) {
                consumed = i + 1; // stray bytes between objects
            }
        }
        buf.delete(0, consumed);
        return out;
    }

    private static JSONObject parse(String text) {
        try {
            return JSON.parseObject(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String subnetBroadcast(String address) {
        return address.substring(0, address.lastIndexOf('.') + 1) + "255";
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** One UDP socket per address:port, answering for every printer of this process joined to it. */
    private static class UdpHub {
        private static final Map<String, UdpHub> HUBS = new HashMap<>();
        final DatagramSocket socket;
        final List<Printer> printers = new CopyOnWriteArrayList<>();

        UdpHub(String address, int port) throws SocketException {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            try {
                socket.bind(new InetSocketAddress(address, port));
            } catch (SocketException e) {
                socket.close();
                throw e;
            }
            daemon(this::run, "udp-" + address + ":" + port).start();
        }

        static synchronized void join(String address, int port, Printer p) throws SocketException {
            String key = address + ":" + port;
            UdpHub hub = HUBS.get(key);
            if (hub == null) HUBS.put(key, hub = new UdpHub(address, port));
            hub.printers.add(p);
        }

        static synchronized void leave(String address, int port, Printer p) {
            UdpHub hub = HUBS.get(address + ":" + port);
            if (hub == null) return;
            hub.printers.remove(p);
            if (hub.printers.isEmpty()) {
                HUBS.remove(address + ":" + port);
                hub.socket.close();
            }
        }

        void run() {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).trim();
                    for (Printer p : printers) {
                        byte[] answer = p.udpAnswer(text);
                        if (answer != null) socket.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                    }
                } catch (IOException e) {
                    if (!socket.isClosed()) e.printStackTrace();
                }
            }
        }
    }
}
