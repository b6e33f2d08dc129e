/*
 * Drives the printer list screen end to end under Robolectric, opened from DrawActivity's printer
 * button. Each test boots a CloudServer, a Printer and an AppHost on fixed loopback addresses,
 * registers a user, then taps through the screens. Views are found by text or by "@id" through
 * host.find, and host.until waits for the conditions that background work settles. The server's
 * own record, read through post, confirms what the screen shows. Failures are forced by pointing
 * the app's base URL at an unknown path. Changes made elsewhere are simulated by setting the
 * Printer's status code directly.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garsarel.Hibot_Canvas.ServerCalls;
import com.garsarel.Hibot_Canvas.Json.UserPrinterJson;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.adapter.PrinterListAdapter;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.bean.PrinterBean;
import com.garsarel.Hibot_Canvas.util.FastJsonTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.AppHost;
import standin.CloudServer;
import standin.Printer;

import static com.garsarel.Hibot_Canvas.ServerCalls.post;
import static org.junit.Assert.*;

/** Printer management from the drawing screen's printer button, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PrinterListActivityTest {
    /**
     * NAME is how the server and the printer know the printer, and SHOWN is the label a bound row
     * shows. Taps on a bound row therefore use SHOWN, and server checks use NAME. An unbound scan
     * row uses a third spelling, which the scan test writes out literally.
     */
    static final String NAME = "Hibot_P7A001", SHOWN = "HiiBot_P7A001", PHONE = "13800000007";
    CloudServer server;
    Printer printer;
    AppHost host;
    Application app;
    /**
     * Read back from the server after registering, and sent with every linkprinter request and
     * list query.
     */
    int userId;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer(0);
        server.start();
        // Device type 300 and online, so the list has a state to show for the printer.
        server.addPrinter(NAME, 300);
        server.setPrinterOnline(NAME, true);
        // Three networks, two of them marked WPA2, with HomeNet current. HomeNet is what the Wi-Fi
        // settings screen first reports as the printer's network.
        printer = new Printer(NAME, 300, Printer.networks("HomeNet:-50:WPA2", "OfficeNet:-70", "SecureNet:-60:WPA2"),
                "HomeNet", "127.7.0.1", "127.7.1.1");
        printer.setTickMillis(0);
        printer.start();
        host = new AppHost().boot(server, "127.7.0.2", "127.7.1");
        app = RuntimeEnvironment.getApplication();
        // The password goes in plain, and openList logs in with the same "pw".
        post(server, "user/register/", "userName=" + PHONE + "&password=pw");
        userId = server.getUserId(PHONE);
    }

    @After
    public void tearDown() throws Exception {
        // Activities are finished one at a time, top first, and only then are the printer and
        // server stopped. This keeps running screens from calling into stopped peers.
        while (host.top() != null) { // ends the list's scanning thread
            Activity top = host.top();
            top.finish();
            // The finished activity is held in a local so the wait compares against it and not
            // against whatever is on top when the lambda runs.
            host.until(() -> host.top() != top, 5);
        }
        printer.stop();
        server.stop();
    }

    /** Logs in (the state LoginActivity leaves, from the server's login answer) and opens the list
     *  from the drawing screen's printer button; bound: the printer is the user's already. */
    void openList(boolean bound) throws Exception {
        if (bound) {
            // Binding before login means the login answer already lists the printer, so the list
            // opens with its row.
            post(server, "user/linkprinter/bind/", "userId=" + userId + "&printerName=" + NAME);
        }
        ServerCalls.logIn(server, PHONE, "pw");
        host.start(new Intent(app, DrawActivity.class), null);
        tap("@printer_btn");
        // No dialog must be showing, so the list has finished its first load before any tap.
        assertTrue(host.until(() -> host.top() instanceof PrinterListActivity && host.dialog() == null, 20));
    }


    /** The user's printers as the server keeps them. */
    List<UserPrinterJson> bound() throws Exception {
        // The user id rides in the query string with an empty body. An empty result parses to an
        // empty list, which the unbind checks rely on.
        return FastJsonTools.createJsonToListBean(post(server, "user/linkprinter/list/?user_id=" + userId, ""), UserPrinterJson.class);
    }

    void tap(String what) throws Exception {
        AppHost.click(host.find(what));
        // One second of idling lets the UI thread run the work the click posted before the next
        // step.
        host.idle(1);
    }

    /**
     * host.find throws IllegalArgumentException when no view matches, and this turns that into
     * false so it can sit inside until conditions.
     */
    boolean shows(String text) {
        try {
            return host.find(text) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Waits until the first row's state line begins with that string. */
    boolean rowState(int string) throws Exception {
        // The trim drops padding in the resource, and startsWith allows text after the state. For
        // example, doing_make_by_name matches a row whose state line carries more after the
        // prefix.
        String want = app.getString(string).trim();
        return host.until(() -> shows("@PrinterStatus")
                && ((TextView) host.find("@PrinterStatus")).getText().toString().startsWith(want), 20);
    }

    /** Whether that toast shows within 10 seconds. */
    boolean toasted(int string) throws Exception {
        // Only the latest toast is compared, so an earlier toast with other text does not satisfy
        // the wait.
        return host.until(() -> app.getString(string).equals(ShadowToast.getTextOfLatestToast()), 10);
    }

    /** fails: the app's requests go to a path the server doesn't know and fail (404); else back. */
    void serverFails(boolean fails) {
        ((AppApplication) app).setBaseUrl(server.getBaseUrl() + (fails ? "gone/" : ""));
    }

    /** Opens the row's control dialog, taps the command and confirms it. */
    void command(String button) throws Exception {
        // The three taps open the row's control dialog, choose the command and confirm the
        // question.
        tap(SHOWN);
        tap(button);
        tap("OK");
    }

    @Test
    public void scanBindUnbindAndRefresh() throws Exception {
        openList(false);
        // Nothing is bound yet, so no row has a state line.
        assertFalse(shows("@PrinterStatus"));
        tap("@OtherPrinter");
        // The OtherPrinter tab scans and finds the online printer free.
        assertTrue(rowState(R.string.printer_status_free));
        assertTrue(shows("Hiibot_P7A001") && shows("HomeNet"));
        tap("Hiibot_P7A001");
        // Binding turns the scanned row into a bound row under SHOWN, and the server's list then
        // names NAME.
        tap("Bind");
        assertTrue(host.until(() -> shows(SHOWN), 10));
        assertEquals(NAME, bound().get(0).name);

        tap(SHOWN);
        // The first tap is the dialog's command. The second is the confirmation button, which
        // carries the same label.
        tap("Unbind");
        tap("Unbind");
        assertTrue(host.until(() -> !shows(SHOWN), 10));
        assertTrue(bound().isEmpty());

        serverFails(true); // the bind before succeeded
        tap("@OtherPrinter");
        tap("Hiibot_P7A001");
        tap("Bind");
        // The bind now hits the unknown path, so the fail_bind toast shows and no bound row
        // appears.
        assertTrue(toasted(R.string.fail_bind));
        assertFalse(shows(SHOWN));
        serverFails(false);

        tap("@MyPrinter");
        // A bind made behind the app's back shows only after Refresh asks the server again.
        post(server, "user/linkprinter/bind/", "userId=" + userId + "&printerName=" + NAME); // from another phone
        tap("Refresh");
        assertTrue(host.until(() -> shows(SHOWN), 20));
        assertTrue(rowState(R.string.printer_status_free));
    }

    @Test
    public void renameAndZOffset() throws Exception {
        openList(true);
        tap(SHOWN);
        tap("Rename");
        ((TextView) host.find("@InfoEdit")).setText("");
        // The empty name is refused locally with a toast. The server keeps the empty nickname it
        // started with.
        tap("@InfoOK");
        assertEquals(app.getString(R.string.wrong_empty_nickname), ShadowToast.getTextOfLatestToast());
        assertEquals("", bound().get(0).nickName);
        ((TextView) host.find("@InfoEdit")).setText("Kitchen");
        tap("@InfoOK");
        // Both the new name and the closed dialog are awaited, so the next tap on "Kitchen" hits
        // the row and not the dialog.
        assertTrue(host.until(() -> shows("Kitchen") && host.dialog() == null, 10));
        assertEquals("Kitchen", bound().get(0).nickName);

        serverFails(true); // the rename before succeeded
        tap("Kitchen");
        tap("Rename");
        ((TextView) host.find("@InfoEdit")).setText("Garage");
        tap("@InfoOK");
        assertTrue(toasted(R.string.fail_change_date));
        // A failed rename leaves the old name on screen.
        assertTrue(shows("Kitchen") && !shows("Garage"));
        serverFails(false);

        tap("Kitchen");
        tap("Adjust the nozzle height");
        // Going by the assertion below, @bnt22 sets a nozzle offset of -0.2, which @btnSubmit then
        // saves to the server.
        tap("@bnt22");
        tap("@btnSubmit");
        assertTrue(host.until(() -> host.dialog() == null, 10));
        assertEquals(-0.2f, bound().get(0).zvalue, 0.001f);

        serverFails(true); // the Z offset before succeeded
        tap("Kitchen");
        tap("Unbind");
        tap("Unbind");
        // A failed unbind keeps the row.
        assertTrue(toasted(R.string.fail_delete_printer));
        assertTrue(shows("Kitchen"));
    }

    @Test
    public void controlsReachThePrinterAndItsStateShows() throws Exception {
        openList(true);
        assertTrue(rowState(R.string.printer_status_free));
        // Confirming Heat moves the row to printer_status_change and sets the printer's status to
        // HEATING.
        command("Heat");
        assertTrue(rowState(R.string.printer_status_change));
        assertEquals(Printer.HEATING, printer.getStatusCode());
        command("Stop heating");
        assertTrue(rowState(R.string.printer_status_free));

        // The status changes on the printer alone, so the row must learn it by asking the printer.
        printer.setStatusCode(Printer.PRINTING); // a print started by the print job
        assertTrue(rowState(R.string.doing_make_by_name));
        command("Pause");
        assertTrue(rowState(R.string.pause_make));
        assertEquals(Printer.PAUSED, printer.getStatusCode());
        command("Resume");
        assertTrue(rowState(R.string.doing_make_by_name));
        command("Stop");
        assertTrue(rowState(R.string.printer_status_free));
        assertEquals(Printer.IDLE, printer.getStatusCode());

        // The lamp button acts without a confirmation dialog.
        tap("@TrunOnLamp");
        assertTrue(host.until(printer::isLampOn, 10));
    }

    @Test
    public void refusesACommandTheStateNoLongerAllows() throws Exception {
        openList(true);
        assertTrue(rowState(R.string.printer_status_free));
        // Each call opens a command that is valid now, changes the printer so it is not, and
        // expects the matching refusal toast.
        refused("Heat", Printer.PRINTING, R.string.doing_make_by_name, R.string.wrong_operate_printer_busy);
        refused("Pause", Printer.PAUSED, R.string.pause_make, R.string.wrong_cannot_pause_make);
    }

    /** The printer changes elsewhere while the question is open; the list shows it; OK is refused. */
    void refused(String button, int status, int shown, int refusal) throws Exception {
        tap(SHOWN);
        // The command's question stays open while the status changes underneath it.
        tap(button);
        printer.setStatusCode(status);
        // OK is tapped only after the list shows the new state, so the refusal comes from state
        // the app already has.
        assertTrue(rowState(shown));
        tap("OK");
        assertTrue(host.until(() -> app.getString(refusal).equals(ShadowToast.getTextOfLatestToast()), 10));
        // The refused command did not reach the printer.
        assertEquals(status, printer.getStatusCode());
    }

    @Test
    public void printerBoundInWifiSetArrivesByBroadcast() throws Exception {
        openList(false);
        UserPrinterJson bound = FastJsonTools.createJsonBean(
                post(server, "user/linkprinter/bind/", "userId=" + userId + "&printerName=" + NAME), UserPrinterJson.class);
        app.sendBroadcast(new Intent("com.lbkj.binder").putExtra("PrinterJsonInfo", bound)); // as WifiSetActivity does
        assertTrue(host.until(() -> shows(SHOWN), 10));
        assertTrue(rowState(R.string.printer_status_free));
    }

    @Test
    public void aRecycledRowNamesItsOwnPrinter() {
        // A PrinterBean whose nickname is never set keeps it null.
        PrinterBean kitchen = new PrinterBean(), unnamed = new PrinterBean(); // no nickname: null
        kitchen.setName(NAME);
        kitchen.setNickName("Kitchen");
        unnamed.setName("Hibot_P7B002");
        PrinterListAdapter adapter = new PrinterListAdapter(app, Arrays.asList(kitchen, unnamed), 100);
        // Row 0's view, which shows "Kitchen", is handed back as convertView for row 1. The row
        // must then show the unnamed printer's own display name rather than keep the recycled
        // "Kitchen".
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("Hiibot_P7B002", ((TextView) row.findViewById(R.id.PrinterName)).getText().toString());
    }

    @Test
    public void printerWifiSettings() throws Exception {
        openList(true);
        // The row shows the printer's current network once the list has asked the printer.
        assertTrue(host.until(() -> shows("HomeNet"), 20));
        tap(SHOWN);
        tap("Wi-Fi settings");
        assertTrue(host.top() instanceof PrinterWifiSetActivity);
        // The phone is not yet on the printer's hotspot, so the printer's other networks cannot be
        // fetched.
        assertFalse(shows("OfficeNet")); // not on the printer's hotspot yet
        // The phone joins the printer's hotspot at an address on the prefix set at boot, and a
        // refresh then reaches the printer.
        host.joinWifi("HiiBot_P7A001", "127.7.1.2");
        tap("@btn_refresh");
        assertTrue(host.until(() -> shows("OfficeNet") && shows("SecureNet"), 10));
        assertEquals("HomeNet", ((TextView) host.find("@tv_name")).getText().toString());

        setHotspotPasswordAndJoinSecureNet();
        // The password given for SecureNet is what the printer stored.
        assertEquals("secret12", printer.getSavedPassword("SecureNet"));

        assertTrue(host.until(() -> shows("SecureNet"), 20)); // the list learns the printer's network
        tap(SHOWN);
        tap("Wi-Fi settings");
        assertTrue(host.until(() -> shows("OfficeNet"), 10));
        assertEquals("SecureNet", ((TextView) host.find("@tv_name")).getText().toString());
        // @rv_wifi and OK make the printer forget SecureNet's password. The wait ends once the
        // printer no longer has one saved.
        tap("@rv_wifi");
        tap("OK");
        assertTrue(host.until(() -> printer.getSavedPassword("SecureNet") == null, 10));

        tap("OfficeNet");
        // OfficeNet carries no security mark, so no password is asked before OK joins it.
        tap("OK");
        assertTrue(host.until(() -> host.top() instanceof PrinterListActivity, 10));
        assertEquals("OfficeNet", printer.getJoinedSsid());
    }

    /** From the printer's Wi-Fi settings: sets its hotspot password, then has it join SecureNet. */
    void setHotspotPasswordAndJoinSecureNet() throws Exception {
        // The hotspot password is set through the same InfoEdit dialog, and saving it returns to
        // the list.
        tap("@btn_psw_setting");
        ((TextView) host.find("@InfoEdit")).setText("hotspot99");
        tap("@InfoOK");
        assertTrue(host.until(() -> host.top() instanceof PrinterListActivity, 10));
        assertEquals("hotspot99", printer.getHotspotPassword());

        tap(SHOWN);
        tap("Wi-Fi settings");
        assertTrue(host.until(() -> shows("SecureNet"), 10));
        // SecureNet is marked WPA2, so tapping it opens the password dialog.
        tap("SecureNet");
        ((TextView) host.find("@InfoEdit")).setText("secret12");
        tap("@InfoOK");
        assertTrue(host.until(() -> host.top() instanceof PrinterListActivity, 10));
        assertEquals("SecureNet", printer.getJoinedSsid());
    }

    /** The printer's hotspot service answers in two chunks. */
    @Test
    public void printerWifiSettingsWithRepliesInTwoChunks() throws Exception {
        // The printer's replies come in two chunks, with the 300 ms sleep below falling between
        // them.
        printer.setSplitReplies(600);
        openList(true);
        tap(SHOWN);
        tap("Wi-Fi settings");
        host.joinWifi("HiiBot_P7A001", "127.7.1.2");
        tap("@btn_refresh");
        assertTrue(host.until(() -> shows("OfficeNet") && shows("SecureNet"), 10));
        // This is a direct click with no idling, so the UI thread does not run while the first
        // chunk arrives.
        AppHost.click(host.find("@btn_refresh"));
        Thread.sleep(300); // the first chunk is in, the UI thread not run since
        android.widget.ListView list = (android.widget.ListView) host.find("@lv_wifi");
        // ListView throws at layout when its own count and its adapter's disagree. Equal counts
        // mean a half-read answer has not changed the adapter off the UI thread.
        assertEquals(list.getCount(), list.getAdapter().getCount()); // as ListView checks when it lays out
        assertTrue(host.until(() -> shows("SecureNet"), 10));

        setHotspotPasswordAndJoinSecureNet();
    }
}
