/*
 * Follows adding a printer from the printer list's add button through WifiSetActivity. The phone's
 * scan lists printer hotspots, and joining one makes the screen ask the Printer for the networks
 * it sees. Choosing a network sends the credentials to the printer. With the phone back on the
 * home network, the app binds the printer through the CloudServer. open prepares every test and
 * varies the device type and whether the server knows the printer. Type 300 is handed on to
 * PrinterWifiSetActivity instead.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garsarel.Hibot_Canvas.ServerCalls;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.bean.PrinterBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.AppHost;
import standin.CloudServer;
import standin.Printer;

import static com.garsarel.Hibot_Canvas.ServerCalls.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Adding a new printer: the hotspots around, its Wi-Fi set-up and binding. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class WifiSetActivityTest {
    /**
     * HOTSPOT is the network name the printer broadcasts, and the scan results and taps use it.
     */
    static final String NAME = "HB3D0008A1B2C3", HOTSPOT = "HiiBot_A1B2C3";
    CloudServer server;
    Printer printer;
    AppHost host;
    AppApplication app;

    /** A logged-in user with no printers on the printer list, who taps "add printer". */
    void open(int deviceType, boolean knownToVendor) throws Exception {
        server = new CloudServer(0);
        server.start();
        // When the server does not know the printer, the later bind fails, which is what the retry
        // test relies on.
        if (knownToVendor) server.addPrinter(NAME, deviceType);
        // The null current network means the printer starts joined to no network.
        printer = new Printer(NAME, deviceType, Printer.networks("HomeNet:-50:WPA2", "OfficeNet:-70"), null,
                "127.8.0.1", "127.8.1.1");
        printer.start();
        host = new AppHost().boot(server, "127.8.0.2", "127.8.1");
        app = (AppApplication) RuntimeEnvironment.getApplication();
        post(server, "user/register/", "userName=13800000008&password=pw8");
        ServerCalls.logIn(server, "13800000008", "pw8");
        // Of these three scan results, only HOTSPOT is expected to become a row.
        host.setScanResults("HomeNet", HOTSPOT, "Neighbour");
        host.start(new Intent(app, PrinterListActivity.class), null);
        AppHost.click(host.find("@AddPrinter"));
        // Waits until WifiSetActivity is on top and lists the hotspot.
        assertTrue(host.until(() -> rows().contains(HOTSPOT), 10));
    }

    @After
    public void tearDown() {
        // Both checks cover a test that failed inside open before creating them.
        if (printer != null) printer.stop();
        if (server != null) server.stop();
    }


    /**
     * Reads the rows that currently exist as child views, so only laid-out rows count. The result
     * is empty while another activity is on top.
     */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        if (host.top() instanceof WifiSetActivity) {
            ListView list = host.top().findViewById(com.garsarel.Hibot_Canvas.R.id.wifiInfoList);
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(((TextView) list.getChildAt(i).findViewById(com.garsarel.Hibot_Canvas.R.id.ItemText)).getText().toString());
            }
        }
        return rows;
    }

    boolean shows(String text) {
        try {
            return host.find(text) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Joins the printer's hotspot from the system's settings, as the hotspot's row sends the user there. */
    void joinHotspot() throws Exception {
        AppHost.click(host.find(HOTSPOT));
        // Tapping the row sends the user to the system settings, and joinWifi then puts the phone
        // on the printer's hotspot at 127.8.1.2.
        host.joinWifi(HOTSPOT, "127.8.1.2");
    }

    @Test
    public void listsThePrinterHotspotsAroundAndRefreshes() throws Exception {
        open(200, true);
        assertEquals(List.of(HOTSPOT), rows());
        // The new scan replaces the old one, and after Refresh only the new hotspot is listed.
        host.setScanResults("Neighbour", "HiiBot_D4E5F6");
        AppHost.click(host.find("@Refresh"));
        assertTrue(host.until(() -> rows().equals(List.of("HiiBot_D4E5F6")), 10));
    }

    @Test
    public void takesThePrintersNetworksWholeAndOnTheUiThread() throws Exception {
        open(200, true);
        // Split replies let the test catch the screen between the two chunks of the printer's
        // answer.
        printer.setSplitReplies(500);
        joinHotspot();
        WifiSetActivity screen = (WifiSetActivity) host.top();
        // A non-null connect shows the screen has started asking the printer.
        assertTrue(host.until(() -> screen.connect != null, 20)); // the printer is asked for its networks
        // Polls for up to 40 times 50 ms, that is 2 seconds, for bGetData, then waits 100 ms more
        // without letting the UI thread run.
        for (int i = 0; i < 40 && !screen.bGetData; i++) Thread.sleep(50); // its answer is in, the UI thread not run since
        Thread.sleep(100);
        ListView list = screen.findViewById(com.garsarel.Hibot_Canvas.R.id.wifiInfoList);
        // If the answer changed the adapter off the UI thread, the counts would differ and
        // ListView would throw at its next layout.
        assertEquals(list.getCount(), list.getAdapter().getCount()); // as ListView checks when it lays out
        assertTrue(host.until(() -> rows().equals(List.of("HomeNet", "OfficeNet")), 10));
    }

    @Test
    public void setsUpAndBindsAPrinterOfTypeUnder300() throws Exception {
        open(200, true);
        joinHotspot();
        assertTrue(host.until(() -> rows().equals(List.of("HomeNet", "OfficeNet")), 20));
        WifiSetActivity screen = (WifiSetActivity) host.top();
        AppHost.click(host.find("@Refresh"));
        // Waits for the refresh to finish before choosing a network.
        assertTrue(host.until(() -> !screen.bHitRefresh, 10));
        AppHost.click(host.find("HomeNet"));
        ((TextView) host.find("@InfoEdit")).setText("pa\"ss");
        AppHost.click(host.find("@InfoOK"));
        AppHost.click(host.find("OK"));
        assertTrue(host.until(() -> "HomeNet".equals(printer.getJoinedSsid()), 10));
        assertEquals("pa\"ss", printer.getSavedPassword("HomeNet"));
        // Back on the home network at the phone's first address, the app can reach the server to
        // bind.
        host.joinWifi("HomeNet", "127.8.0.2");
        assertTrue(host.until(() -> app.getUserPrinterJsonList().size() == 1, 20));
        assertEquals(NAME, app.getUserPrinterJsonList().get(0).name);
        AppHost.click(host.find("@Close"));
        assertTrue(host.until(() -> host.top() instanceof PrinterListActivity, 5));
        // host.find throws if nothing matches, so this checks that some view on the list shows
        // HOTSPOT.
        host.find(HOTSPOT);
    }

    @Test
    public void offersARetryWhenTheServerDoesNotBindThePrinter() throws Exception {
        open(200, false);
        joinHotspot();
        assertTrue(host.until(() -> rows().contains("OfficeNet"), 20));
        // OfficeNet has no security mark, so OK follows without a password dialog.
        AppHost.click(host.find("OfficeNet"));
        AppHost.click(host.find("OK"));
        assertTrue(host.until(() -> "OfficeNet".equals(printer.getJoinedSsid()), 10));
        host.joinWifi("HomeNet", "127.8.0.2");
        // The server refuses the unknown printer, so the screen offers Retry and binds nothing.
        assertTrue(host.until(() -> shows("Retry"), 20));
        assertTrue(app.getUserPrinterJsonList().isEmpty());
    }

    @Test
    public void saysSoWhenThePrinterStopsAnswering() throws Exception {
        open(200, true);
        joinHotspot();
        assertTrue(host.until(() -> rows().contains("OfficeNet"), 20));
        // The printer stops after listing its networks, so sending the choice fails with
        // wrong_not_link2printer.
        printer.stop();
        AppHost.click(host.find("OfficeNet"));
        AppHost.click(host.find("OK"));
        String notLinked = app.getString(com.garsarel.Hibot_Canvas.R.string.wrong_not_link2printer);
        assertTrue(host.until(() -> notLinked.equals(ShadowToast.getTextOfLatestToast()), 10));
        AppHost.click(host.find("@Refresh"));
        assertTrue(host.until(() -> rows().contains(HOTSPOT), 10));
        host.idle(1); // a second tap on the same row within a second is ignored
        AppHost.click(host.find(HOTSPOT)); // the phone is on its hotspot still
        // This toast is matched as a literal string rather than a resource.
        assertTrue(host.until(() -> "获取孩宝信息失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 10));
    }

    @Test
    public void handsAPrinterOfType300OnToPrinterWifiSet() throws Exception {
        open(300, true);
        joinHotspot();
        assertTrue(host.until(() -> host.top() instanceof PrinterWifiSetActivity, 20));
        // The printer arrives in the "printer" extra as a PrinterBean, keeping its name and device
        // type.
        PrinterBean bean = (PrinterBean) host.top().getIntent().getSerializableExtra("printer");
        assertEquals(NAME, bean.getName());
        assertEquals(300, bean.getDeviceType());
    }
}
