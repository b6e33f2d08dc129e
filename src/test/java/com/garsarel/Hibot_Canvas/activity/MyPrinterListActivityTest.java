/*
 * Checks MyPrinterListActivity, the screen where a print job picks its printer, against a
 * CloudServer and one networked Printer named NAME. Setup registers USER, binds the printer to
 * them and logs in over HTTP, then each test opens the screen with a gcode path and a model id.
 * tearDown resets the static scan type, finishes every activity on the host's stack one by one,
 * and stops the printer and the server.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garsarel.Hibot_Canvas.ServerCalls;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.application.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.AppHost;
import standin.CloudServer;
import standin.Printer;

import static com.garsarel.Hibot_Canvas.ServerCalls.post;
import static org.junit.Assert.*;

/** Choosing the printer to print on: the scan, the rows and the printer's info. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class MyPrinterListActivityTest {
    /**
     * Rows show the printer as ROW, not NAME, so rows are found by ROW.
     */
    static final String NAME = "Hibot_P9A001", ROW = "HiiBot_P9A001", USER = "13800000009";
    CloudServer server;
    Printer printer;
    AppHost host;
    AppApplication app;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer(0);
        server.start();
        server.addPrinter(NAME, 200);
        server.setPrinterOnline(NAME, true);
        printer = new Printer(NAME, 200, Printer.networks("HomeNet"), "HomeNet", "127.9.0.1", null);
        printer.setTickMillis(0);
        printer.start();
        host = new AppHost().boot(server, "127.9.0.2", "127.9.1");
        app = (AppApplication) RuntimeEnvironment.getApplication();
        post(server, "user/register/", "userName=" + USER + "&password=abc");
        post(server, "user/linkprinter/bind/", "userId=" + server.getUserId(USER) + "&printerName=" + NAME);
        ServerCalls.logIn(server, USER, "abc");
    }

    @After
    public void tearDown() throws Exception {
        // Config.ScanType is static and one test changes it, so it is put back before the next
        // test.
        Config.ScanType = Config.Scan_NORMAL;
        // Finishes the top activity and waits up to 2 until it is gone before taking the next,
        // until the stack is empty.
        for (Activity a; (a = host.top()) != null; ) {
            a.finish();
            final Activity done = a;
            host.until(() -> host.top() != done, 2);
        }
        printer.stop();
        server.stop();
    }

    void open() {
        host.start(new Intent(app, MyPrinterListActivity.class).putExtra("GcodePath", "files/x.gcode").putExtra("modelId", 1), null);
    }

    /**
     * find throws IllegalArgumentException when nothing matches; this turns that into false so it
     * can be polled inside until.
     */
    boolean shown(String text) {
        try {
            return host.find(text) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Test
    public void tcpScanOnANetworkNamedWithASpaceEndsWithoutTheServersList() throws Exception {
        Config.ScanType = Config.Scan_TCP; // the stand-in has no list of online printers: 404
        host.joinWifi("Home Net", "127.9.0.2");
        open();
        assertTrue(host.until(() -> host.dialog() == null && shown(ROW), 15));
    }

    @Test
    public void rePrintRowShowsItsPercent() throws Exception {
        printer.setStatusCode(Printer.HEATING);
        for (int i = 0; i < 5; i++) {
            printer.tick(); // 50 %
        }
        // Status 208 makes the row offer re-making with a progress wheel; 50% shows as 180, half
        // of the wheel's 360.
        printer.setStatusCode(208);
        open();
        assertTrue(host.until(() -> shown(app.getString(R.string.re_make)), 15));
        View wheel = host.find("@progressBar");
        assertEquals("50%", ReflectionHelpers.getField(wheel, "text"));
        assertEquals(180, (int) ReflectionHelpers.getField(wheel, "progress"));
    }

    @Test
    public void failedInfoRequestOpensNoColourScreenWithTheEarlierInfo() throws Exception {
        open();
        assertTrue(host.until(() -> host.dialog() == null && shown(ROW), 15));
        AppHost.click(host.find(ROW));
        assertTrue(host.until(() -> host.top() instanceof ColorActivity, 10));
        host.top().finish();
        assertTrue(host.until(() -> host.top() instanceof MyPrinterListActivity, 5));

        // With the server stopped the info request fails: the failure toast shows and the list
        // stays on top instead of ColorActivity.
        server.stop();
        host.idle(2); // past the row's double-tap guard
        AppHost.click(host.find(ROW));
        String fail = app.getString(R.string.fail_get_make_info);
        assertTrue(host.until(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 15));
        assertTrue(host.top() instanceof MyPrinterListActivity);
    }
}
