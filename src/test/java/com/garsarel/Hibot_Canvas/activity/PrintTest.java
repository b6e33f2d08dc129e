/*
 * Runs the print flow from DrawActivity through PrintSetActivity and MyPrinterListActivity to
 * ColorActivity, against a CloudServer and a Printer offering four colour entries. setUp starts
 * both and the host. Each test logs in through logIn, with or without binding the printer, and
 * makes a drawing through drawing. Results are checked on the server, through the canvas list read
 * over HTTP and the recorded jobs, and on the printer, through its start command, file Url and Z
 * offset. tearDown finishes every activity on the stack, stops printer and server, and restores
 * the default locale.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsarel.Hibot_Canvas.ServerCalls;
import com.garsarel.Hibot_Canvas.Json.PrintPhotoJson;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.util.FastJsonTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import standin.AppHost;
import standin.CloudServer;
import standin.Printer;

import static com.garsarel.Hibot_Canvas.ServerCalls.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Printing a drawing: print settings, the printer list, the colour and the start; sharing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class PrintTest {
    static final String NAME = "Hibot_P5A001", ROW = "HiiBot_P5A001", USER = "13800000005";
    CloudServer server;
    Printer printer;
    AppHost host;
    AppApplication app;
    /**
     * Saved at construction so that tearDown can undo the German locale set by one test.
     */
    final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        server = new CloudServer(0);
        server.start();
        server.addPrinter(NAME, 200, 0xFF0000, 0xFF0000, 0x0000FF, 0xFFFFFF); // red twice (a list may repeat a colour), blue, white
        server.setPrinterOnline(NAME, true);
        printer = new Printer(NAME, 200, Printer.networks("HomeNet"), "HomeNet", "127.5.0.1", null);
        printer.start();
        host = new AppHost().boot(server, "127.5.0.2", "127.5.1");
        app = (AppApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        for (Activity a; (a = host.top()) != null; ) {
            a.finish();
            final Activity done = a;
            host.until(() -> host.top() != done, 2);
        }
        printer.stop();
        server.stop();
        Locale.setDefault(locale);
    }

    /** The state LoginActivity leaves; with bind, the user has the printer (Z offset 0.3). */
    void logIn(boolean bind) throws Exception {
        post(server, "user/register/", "userName=" + USER + "&password=abc");
        if (bind) {
            post(server, "user/linkprinter/bind/", "userId=" + server.getUserId(USER) + "&printerName=" + NAME);
            post(server, "user/linkprinter/update/", "name=" + NAME + "&zvalue=0.3");
        }
        ServerCalls.logIn(server, USER, "abc");
    }


    List<PrintPhotoJson> canvases() throws Exception {
        // Reads the user's canvas list straight from the server over HTTP, so the tests see what
        // the app uploaded.
        URL url = new URL(server.getBaseUrl() + "user/canvas/list/?user_id=" + server.getUserId(USER));
        return FastJsonTools.createJsonToListBean(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8), PrintPhotoJson.class);
    }

    /** The drawing screen with a black stroke on it. */
    void drawing(boolean circle) throws Exception {
        host.start(new Intent(app, DrawActivity.class), null);
        host.idle(1);
        // The circle canvas is chosen through its button and New's OK before the stroke is drawn.
        if (circle) {
            AppHost.click(host.find("@canvas_btn"));
            AppHost.click(host.find("@btn_canvas_circle"));
            AppHost.click(host.find(app.getString(R.string.action_ok)));
        }
        draw();
    }

    void draw() {
        AppHost.click(host.find("@btn_black"));
        // Black pen, then a diagonal stroke from (200,120) to (400,300).
        AppHost.drag(host.find("@drawing"), 200, 120, 400, 300);
    }

    boolean top(Class<?> activity) {
        return activity.isInstance(host.top());
    }

    /**
     * find throws IllegalArgumentException when nothing matches; the result is false so that it
     * can be polled.
     */
    boolean shown(String text) {
        try {
            return host.find(text) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    void printSettings() throws Exception {
        AppHost.click(host.find("@print_btn"));
        assertTrue(host.until(() -> top(PrintSetActivity.class), 10));
    }

    @Test
    public void printGoesFromTheDrawingToThePrinterInTheChosenColour() throws Exception {
        Locale.setDefault(Locale.GERMANY); // a comma for the decimal point
        logIn(true);
        drawing(false);
        printSettings();
        AppHost.click(host.find("@Print"));
        assertTrue(host.until(() -> top(MyPrinterListActivity.class) && shown(ROW), 20));
        AppHost.click(host.find(ROW));
        assertTrue(host.until(() -> top(ColorActivity.class), 10));
        // The repeated red gives only one swatch, so index 1 is the second distinct colour.
        AppHost.click(((LinearLayout) host.find("@LinearLayoutColor")).getChildAt(1)); // blue

        // a printer that got busy meanwhile is refused
        printer.setStatusCode(204);
        AppHost.click(host.find("@Color_OK"));
        // With the printer reporting 204, the busy toast must show within 20 and no start command
        // may reach the printer.
        AppHost.click(host.find(app.getString(R.string.prepare_ok)));
        String busy = app.getString(R.string.wrong_make_when_printer_busy);
        assertTrue(host.until(() -> busy.equals(ShadowToast.getTextOfLatestToast()), 20));
        assertNull(printer.getStartCommand());

        printer.setStatusCode(Printer.IDLE);
        AppHost.click(host.find("@Color_OK"));
        AppHost.click(host.find(app.getString(R.string.prepare_ok)));
        // The second try drives the printer to PRINTING and returns to the printer list.
        assertTrue(host.until(() -> printer.getStatusCode() == Printer.PRINTING && top(MyPrinterListActivity.class), 20));
        PrintPhotoJson canvas = canvases().get(0);
        // The printer is told to fetch the uploaded canvas's print file through the server's
        // getinfo path.
        assertEquals(server.getBaseUrl() + "getinfo/?info=" + canvas.printFilePath, printer.getPrintFileUrl());
        assertEquals(0.3f, printer.getG92Z(), 0.0001f); // G92 Z0.0 of the parameter file plus the printer's offset
        assertTrue(printer.getStartCommand().contains("\"color\":255")); // the blue parameter file, not the second red
        // The latest job records the uploaded canvas index as model id and the chosen colour
        // without alpha.
        CloudServer.Job job = server.getJobs().get(server.getJobs().size() - 1);
        assertEquals(canvas.index, job.modelId);
        assertEquals(0x0000FF, job.color);
    }

    @Test
    public void printSettingsSendTheSizesAndAskBeforeSendingTheSameAgain() throws Exception {
        logIn(true);
        drawing(true);
        printSettings();
        assertEquals(View.INVISIBLE, host.find("@rv_baseheight").getVisibility()); // shaped canvas
        ((SeekBar) host.find("@sk_blur")).setProgress(30);
        // Progress 30 shows a width of 60 mm, and the depth follows from the application's
        // height-to-width ratio, truncated as the label prints it.
        int depth = (int) (60 * app.getfCanH2W());
        assertEquals("60×" + depth + " (mm) ", text("@tv_blur_num"));
        // Opening ImageActivity and coming back must leave the settings as they were.
        AppHost.click(host.find("@RelativeLayoutPart1"));
        assertTrue(host.until(() -> top(ImageActivity.class), 5));
        host.top().finish();
        assertTrue(host.until(() -> top(PrintSetActivity.class), 5));

        AppHost.click(host.find("@Print"));
        assertTrue(host.until(() -> top(MyPrinterListActivity.class), 20));
        PrintPhotoJson canvas = canvases().get(0);
        // The upload carries width 60, the derived depth as blur, height 11 and base height 0.
        assertEquals(60f, canvas.width, 0f);
        assertEquals(depth, canvas.blur, 0f);
        assertEquals(11f, canvas.height, 0f);
        assertEquals(0f, canvas.baseHeight, 0f);

        // the same sizes again for the same drawing: asked first, Cancel sends nothing
        AppHost.click(host.find("@Close"));
        assertTrue(host.until(() -> top(PrintSetActivity.class), 5));
        host.idle(1); // past the button's double-click guard
        AppHost.click(host.find("@Print"));
        String same = app.getString(R.string.wrong_update_same_model);
        assertTrue(host.until(() -> shown(same), 5));
        // Cancel on the same-model question sends nothing, so the list still holds one canvas.
        AppHost.click(host.find(app.getString(R.string.action_cancel_1)));
        host.idle(1);
        assertEquals(1, canvases().size());

        // once the drawing changed, the same sizes go without asking
        AppHost.click(host.find("@Close"));
        assertTrue(host.until(() -> top(DrawActivity.class), 5));
        // A new stroke changes the drawing, so the same sizes upload a second canvas without the
        // question.
        draw();
        printSettings();
        ((SeekBar) host.find("@sk_blur")).setProgress(30);
        AppHost.click(host.find("@Print"));
        assertTrue(host.until(() -> top(MyPrinterListActivity.class), 20));
        assertEquals(2, canvases().size());
    }

    @Test
    public void printWithoutPrinterOffersToBindOne() throws Exception {
        logIn(false);
        drawing(false);
        printSettings();
        AppHost.click(host.find("@Print"));
        // With no printer bound, Print asks to bind one, and Bind opens PrinterListActivity with
        // showType 1003.
        assertTrue(host.until(() -> shown(app.getString(R.string.wrong_print_with_no_printer)), 20));
        AppHost.click(host.find(app.getString(R.string.action_bind)));
        assertTrue(host.until(() -> top(PrinterListActivity.class), 5));
        assertEquals(1003, host.top().getIntent().getIntExtra("showType", 0));
    }

    @Test
    public void printerListShowsTheStateRefusesABusyPrinterAndOffersItsColours() throws Exception {
        logIn(true);
        // Status 204 shows the printing text on the row, and tapping the row is refused with the
        // busy toast.
        printer.setStatusCode(204);
        host.start(new Intent(app, MyPrinterListActivity.class).putExtra("GcodePath", "files/x.gcode").putExtra("modelId", 1), null);
        String printing = app.getString(R.string.doing_make_by_name), idle = app.getString(R.string.printer_status_free);
        assertTrue(host.until(() -> shown(ROW) && shown(printing), 20));
        AppHost.click(host.find(ROW));
        assertTrue(host.until(() -> app.getString(R.string.wrong_busy).equals(ShadowToast.getTextOfLatestToast()), 10));

        printer.setStatusCode(Printer.IDLE);
        AppHost.click(host.find("@Refresh"));
        // Refresh reloads the state, and the idle text replaces the printing one.
        assertTrue(host.until(() -> shown(idle) && !shown(printing), 20));
        // Waits past the row's guard against quick repeated taps before the next tap.
        host.idle(2);
        AppHost.click(host.find(ROW));
        assertTrue(host.until(() -> top(ColorActivity.class), 10));
        LinearLayout swatches = (LinearLayout) host.find("@LinearLayoutColor");
        // Four colour entries give three swatches because red repeats; the order is kept and each
        // swatch is fully opaque.
        assertEquals(3, swatches.getChildCount());
        int[] colours = {0xFFFF0000, 0xFF0000FF, 0xFFFFFFFF};
        for (int i = 0; i < 3; i++) {
            assertEquals(colours[i], ((ColorDrawable) swatches.getChildAt(i).getBackground()).getColor());
        }
    }

    @Test
    public void shareOpensTheChooserWithTheDrawing() throws Exception {
        logIn(false);
        drawing(false);
        Activity draw = host.top();
        AppHost.click(host.find("@post_btn"));
        // Without a bound printer, share still opens a chooser wrapping a SEND Intent whose stream
        // is a non-empty Image_Share.png.
        assertTrue(host.until(() -> shadowOf(draw).peekNextStartedActivity() != null, 10));
        Intent chooser = shadowOf(draw).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Image_Share.png", new File(image.getPath()).getName());
        assertTrue(new File(image.getPath()).length() > 0);
    }
}
