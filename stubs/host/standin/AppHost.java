package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.application.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host that starts the app, standing in for an Android device: it starts the cloud server
 * and one printer stand-in, points the app at them, gives the Wi-Fi shadows a loopback address,
 * launches the manifest's launcher activity and follows every activity the app starts. Each
 * screen reached is printed (activity, dialog and visible texts) and drawn to target/screens/.
 *
 * Run: mvn -q test -Dtest=AppHost -Dstart.seconds=20 [-Dstart.script=FILE] [-Dstart.deviceType=300]
 * A script holds one step a line, each run after the app is idle again:
 * wait S | tap TEXT | tap @id | type @id TEXT (TEXT $sms: the SMS code last sent) | drag @id X1 Y1 X2 Y2 | back | restart |
 * wifi SSID ADDRESS (the phone joins that network) | scan SSID... (the networks the phone sees).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class AppHost {

    static final String PHONE_SSID = "HomeNet";

    Application app;
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final List<ShadowActivity.IntentForResult> parents = new ArrayList<>();
    String lastScreen = "";
    Bitmap lastBitmap;
    int smsShown, toastsShown;
    long lastDrawn;
    /** Whether each new screen is printed and drawn (the start), or only followed (tests). */
    public boolean show;
    int screens = 0;

    @Test
    public void run() throws Exception {
        CloudServer server = new CloudServer(0);
        server.log = true;
        server.start();
        int deviceType = Integer.getInteger("start.deviceType", 200); // 300 and up: the printer's Wi-Fi settings
        server.addPrinter("Hibot_Printer1", deviceType);
        Printer printer = new Printer("Hibot_Printer1", deviceType,
                Printer.networks(PHONE_SSID + ":-50:WPA2", "OfficeNet:-70"), PHONE_SSID, "127.0.0.1", "127.0.1.1");
        printer.start();
        try {
            show = true;
            for (File old : new File("target/screens").listFiles() == null ? new File[0] : new File("target/screens").listFiles()) {
                old.delete();
            }
            boot(server, "127.0.0.2", "127.0.1");
            launch();
            idle(Integer.getInteger("start.seconds", 20));
            String script = System.getProperty("start.script", "");
            if (script.length() > 0) {
                BufferedReader reader = new BufferedReader(new FileReader(script));
                for (String line; (line = reader.readLine()) != null; ) {
                    if (line.trim().length() > 0) {
                        System.out.println("> " + line.trim());
                        try {
                            step(line.trim().split(" ", 2));
                        } catch (RuntimeException e) {
                            System.out.println("step failed: " + e);
                        }
                        idle(2);
                    }
                }
            }
        } finally {
            printer.stop();
            server.stop();
        }
    }

    /**
     * The host's part before the app runs: points it at the server stand-in and the printer's
     * hotspot subnet, and puts the phone on its home network at the given address.
     */
    public AppHost boot(CloudServer server, String phoneAddress, String hotspotSubnet) throws Exception {
        app = RuntimeEnvironment.getApplication();
        Config.UploadType = Config.UploadTypeHttp;
        Config.HotspotSubnet = hotspotSubnet;
        ((AppApplication) app).setBaseUrl(server.getBaseUrl());
        ((AppApplication) app).setBaseUrlDownLoad(server.getBaseUrl());
        joinWifi(PHONE_SSID, phoneAddress);
        return this;
    }

    public void joinWifi(String ssid, String address) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        byte[] b = InetAddress.getByName(address).getAddress();
        int ip = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(wifi).setConnectionInfo(info);
        android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        dhcp.ipAddress = ip;
        // The gateway is always the .1 host of the given address and the mask a /24, whereas a
        // device takes both from the network's DHCP server.
        dhcp.gateway = (ip & 0x00ffffff) | 1 << 24;
        dhcp.netmask = 0x00ffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        wifi.setWifiEnabled(true);
    }

    /** The networks the phone's next Wi-Fi scan finds, by SSID. */
    public void setScanResults(String... ssids) {
        List<android.net.wifi.ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            results.add(org.robolectric.shadows.ShadowScanResult.newInstance(ssid, "", "", -50, 2412));
        }
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setScanResults(results);
    }

    public void launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        start(main.setClassName(app, launcher.activityInfo.name), null);
    }

    @SuppressWarnings("unchecked")
    public void start(Intent intent, ShadowActivity.IntentForResult forResult) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (show) {
                System.out.println("start " + cls.getSimpleName());
            }
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            parents.add(forResult);
            record();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the app for the given seconds, following started and finished activities. */
    public void idle(int seconds) throws Exception {
        until(() -> false, seconds);
    }

    /** Runs the app until the condition holds, for the given seconds at most; answers whether it held. */
    public boolean until(BooleanSupplier condition, int seconds) throws Exception {
        long wallEnd = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < wallEnd) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            follow();
            record();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    void follow() {
        Activity top = top();
        ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
        Intent next = forResult == null ? null : forResult.intent;
        if (forResult != null && forResult.requestCode < 0) {
            forResult = null;
        }
        if (next != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next, forResult);
            } else {
                // Intents for other packages are only printed, and one started for a result is
                // answered RESULT_CANCELED at once, whereas a device would open that app's
                // activity.
                System.out.println("system: " + next);
                if (forResult != null) {
                    shadowOf(top).receiveResult(next, Activity.RESULT_CANCELED, null);
                }
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing() || a.isDestroyed()) {
                ShadowActivity.IntentForResult from = parents.get(i);
                stack.remove(i).pause().stop().destroy();
                parents.remove(i);
                if (from != null && i > 0) {
                    shadowOf(stack.get(i - 1).get()).receiveResult(from.intent,
                            shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                if (i > 0 && i == stack.size()) {
                    stack.get(i - 1).restart().resume();
                }
            }
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The last shown dialog that is still showing, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    void record() throws Exception {
        Activity top = top();
        if (top == null || !show) {
            return;
        }
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMSSDK");
        for (; smsShown < sms.size(); smsShown++) {
            System.out.println("sms: " + sms.get(smsShown).msg);
        }
        if (toastsShown < ShadowToast.shownToastCount()) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = top.getWindow().getDecorView();
        Dialog d = dialog();
        StringBuilder texts = new StringBuilder();
        texts(root, texts);
        if (d != null) {
            texts.append(" | dialog:");
            texts(d.getWindow().getDecorView(), texts);
        }
        String screen = top.getClass().getSimpleName() + texts;
        boolean newTexts = !screen.equals(lastScreen);
        if (!newTexts && SystemClock.uptimeMillis() < lastDrawn + 1000) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        lastDrawn = SystemClock.uptimeMillis();
        if (!newTexts && lastBitmap != null && bitmap.sameAs(lastBitmap)) {
            return;
        }
        lastScreen = screen;
        lastBitmap = bitmap;
        if (newTexts) {
            System.out.println("screen " + top.getClass().getSimpleName() + ":" + texts);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++screens, top.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    public void step(String[] words) throws Exception {
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "wait":
                idle(Integer.parseInt(arg));
                break;
            case "tap":
                click(find(arg));
                break;
            case "type":
                String[] idText = arg.split(" ", 2);
                String text = idText.length > 1 ? idText[1] : "";
                if (text.equals("$sms")) { // the code the SMS stand-in last sent
                    List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMSSDK");
                    text = sms.get(sms.size() - 1).msg.split(" ")[1];
                }
                ((TextView) find(idText[0])).setText(text);
                break;
            case "drag":
                String[] p = arg.split(" ");
                drag(find(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]), Float.parseFloat(p[4]));
                break;
            case "back":
                if (dialog() != null) {
                    dialog().onBackPressed();
                } else {
                    // the key itself, as a device sends it: activities that override onKeyDown see it
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            case "restart":
                launch();
                break;
            case "scan":
                setScanResults(arg.split(" "));
                break;
            case "wifi":
                String[] net = arg.split(" ");
                joinWifi(net[0], net[1]);
                break;
            default:
                System.out.println("unknown step: " + words[0]);
        }
    }

    /** A view of the dialog, else of the top activity, by "@id" name or by its text. */
    public View find(String what) {
        List<View> roots = new ArrayList<>();
        if (dialog() != null) {
            roots.add(dialog().getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            View v = what.startsWith("@")
                    ? root.findViewById(app.getResources().getIdentifier(what.substring(1), "id", app.getPackageName()))
                    : byText(root, what);
            if (v != null) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view " + what);
    }

    public static View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A click, or an item click where the view is a row of a list. */
    public static void click(View v) {
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AbsListView && !v.hasOnClickListeners()) {
                AbsListView list = (AbsListView) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        v.performClick();
    }

    public static void drag(View v, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x2, y2, 0));
    }
}
