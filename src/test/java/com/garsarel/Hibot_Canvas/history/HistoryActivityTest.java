/*
 * Exercises HistoryActivity against a CloudServer holding two uploaded drawings. openHistory
 * registers a user and uploads a solid red and then a solid blue 60×40 PNG through the multipart
 * image endpoint. It can also bind a printer, then saves credentials so launch logs in, and opens
 * history from the drawing screen's button. Rows are read from the ListView's children. Images are
 * checked by their centre pixel, which native graphics mode makes real. Deleting and printing go
 * through buttons that each row reveals when expanded.
 */
package com.garsarel.Hibot_Canvas.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.garsarel.Hibot_Canvas.Json.PrintPhotoJson;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.activity.DrawActivity;
import com.garsarel.Hibot_Canvas.activity.HistoryActivity;
import com.garsarel.Hibot_Canvas.activity.ImageActivity;
import com.garsarel.Hibot_Canvas.activity.MyPrinterListActivity;
import com.garsarel.Hibot_Canvas.activity.PrinterListActivity;
import com.garsarel.Hibot_Canvas.application.AppApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import standin.AppHost;
import standin.CloudServer;

import static com.garsarel.Hibot_Canvas.ServerCalls.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** History: the list of uploaded drawings, each row's delete and print, and the full image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class HistoryActivityTest {
    /**
     * Opaque ARGB colours. An empty image reads as 0, which matches neither.
     */
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    CloudServer server;
    AppHost host;
    String base;
    int userId;
    /**
     * Each keeps the server's answer to an upload: its index, image path and print file path.
     */
    PrintPhotoJson first, second;

    @After
    public void tearDown() {
        // Null when the test failed before openHistory created the server.
        if (server != null) {
            server.stop();
        }
    }

    /** A user with two drawings (red, then blue), bound to a printer when asked; history opened from the drawing screen. */
    void openHistory(boolean withPrinter) throws Exception {
        server = new CloudServer(0);
        server.start();
        // upload builds its request URL from base.
        base = server.getBaseUrl();
        post(server, "user/register/", "userName=13800000006&password=pw6");
        userId = server.getUserId("13800000006");
        // Red goes up first, so the newest-first list puts blue in row 0 and red in row 1.
        first = upload("first.png", RED);
        second = upload("second.png", BLUE);
        if (withPrinter) {
            // Device type 200, bound so the print button has a printer to go to.
            server.addPrinter("Hibot_P6", 200);
            post(server, "user/linkprinter/bind/", "userId=" + userId + "&printerName=Hibot_P6");
        }
        Context app = RuntimeEnvironment.getApplication();
        // The password is saved unhashed here, the same "pw6" the server registered.
        app.getSharedPreferences("share", 0).edit().putString("userName", "13800000006").putString("password", "pw6").commit();
        app.getSharedPreferences("first_tag", 0).edit().putBoolean("isFirstIn", false).commit();
        host = new AppHost().boot(server, "127.6.0.2", "127.6.1");
        host.launch();
        // Waits for the login to finish as well as for the drawing screen, so history opens for a
        // known user.
        assertTrue(host.until(() -> host.top() instanceof DrawActivity
                && ((AppApplication) app).getUserJson() != null, 30));
        AppHost.click(host.find("@history_btn"));
        // Both uploads must be listed before any test touches the rows.
        assertTrue(host.until(() -> host.top() instanceof HistoryActivity && rows().getChildCount() == 2, 20));
    }

    @Test
    public void listShowsDrawingsNewestFirstAndEmptySaysNoModel() throws Exception {
        openHistory(false);
        assertEquals("Name: second.png", text(0, R.id.CanvasName));
        assertEquals("Name: first.png", text(1, R.id.CanvasName));
        // The text comes from the upload's width and blur fields, 60 and 40, shown as
        // "60.0×40.0(mm)".
        assertEquals("Size: 60.0×40.0(mm)", text(0, R.id.CanvasBlur));
        // Thumbnails load after the rows appear, so their colours are awaited rather than asserted
        // at once.
        assertTrue(host.until(() -> center(rows().getChildAt(0).findViewById(R.id.ModleImage)) == BLUE
                && center(rows().getChildAt(1).findViewById(R.id.ModleImage)) == RED, 20));

        AppHost.click(host.find("@Close"));
        assertTrue(host.until(() -> host.top() instanceof DrawActivity, 10));
        // With both drawings deleted on the server, opening history shows a dialog instead of the
        // list.
        post(server, "user/canvas/delete/", "model_id=" + first.index);
        post(server, "user/canvas/delete/", "model_id=" + second.index);
        AppHost.click(host.find("@history_btn"));
        assertTrue(host.until(() -> host.dialog() != null, 20));
        // host.find throws when no view shows the text, so this asserts the message.
        host.find("You have no uploaded drawings yet.");
        AppHost.click(host.find("OK"));
        assertTrue(host.until(() -> host.top() instanceof DrawActivity, 10));
    }

    @Test
    public void deleteAsksDeletesAndDropsRowAndFailedDeleteKeepsIt() throws Exception {
        openHistory(false);
        // The row's buttons stay hidden until its toggle expands it.
        assertFalse(rows().getChildAt(1).findViewById(R.id.buttonA).isShown());
        AppHost.click(rows().getChildAt(1).findViewById(R.id.expandable_toggle_button));
        assertTrue(rows().getChildAt(1).findViewById(R.id.buttonA).isShown());
        AppHost.click(rows().getChildAt(1).findViewById(R.id.buttonA));
        // The question names the drawing in row 1, which is first.png.
        host.find("Delete the drawing [first.png]?");
        AppHost.click(host.find("OK"));
        assertTrue(host.until(() -> rows().getChildCount() == 1, 20));
        assertEquals("The drawing has been deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals("Name: second.png", text(0, R.id.CanvasName));
        // The server no longer holds the image file, so the delete reached it.
        assertNull(server.getFile(first.imagePath));

        // With the server stopped, the next delete fails on the network, and the row must stay.
        server.stop(); // the next delete fails on the network
        AppHost.click(rows().getChildAt(0).findViewById(R.id.expandable_toggle_button));
        AppHost.click(rows().getChildAt(0).findViewById(R.id.buttonA));
        AppHost.click(host.find("OK"));
        assertTrue(host.until(() -> "Could not delete the drawing.".equals(ShadowToast.getTextOfLatestToast()), 30));
        assertEquals(1, rows().getChildCount());
    }

    @Test
    public void printWithoutPrinterOffersToAddOne() throws Exception {
        openHistory(false);
        AppHost.click(rows().getChildAt(0).findViewById(R.id.expandable_toggle_button));
        AppHost.click(rows().getChildAt(0).findViewById(R.id.buttonB));
        host.find("No printer is bound to your account. Bind one now?");
        // The add button is matched by its literal label.
        AppHost.click(host.find("添加"));
        assertTrue(host.until(() -> host.top() instanceof PrinterListActivity, 10));
        assertEquals(2001, ((PrinterListActivity) host.top()).mPrinterListAdapter.iShowType); // the tab of printers to add
    }

    @Test
    public void printOpensMyPrintersWithTheDrawingsPrintFile() throws Exception {
        openHistory(true);
        AppHost.click(rows().getChildAt(1).findViewById(R.id.expandable_toggle_button));
        AppHost.click(rows().getChildAt(1).findViewById(R.id.buttonB));
        assertTrue(host.until(() -> host.top() instanceof MyPrinterListActivity, 10));
        // The print file path and the model id from the upload answer are handed to
        // MyPrinterListActivity as extras.
        assertEquals(first.printFilePath, host.top().getIntent().getStringExtra("GcodePath"));
        assertEquals(first.index, host.top().getIntent().getIntExtra("modelId", 0));
    }

    @Test
    public void thumbnailOpensFullImage() throws Exception {
        openHistory(false);
        // Row 1 holds the red drawing, so the full image must be red at its centre.
        AppHost.click(rows().getChildAt(1).findViewById(R.id.ModleImage));
        assertTrue(host.until(() -> host.top() instanceof ImageActivity
                && center(host.top().findViewById(R.id.MatrixView_Canvas)) == RED, 20));
    }

    /** Text of a view in a row of the list. */
    String text(int row, int id) {
        return ((TextView) rows().getChildAt(row).findViewById(id)).getText().toString();
    }

    ListView rows() {
        return (ListView) host.top().findViewById(R.id.UserModelList);
    }

    /**
     * Returns 0 while the view has no bitmap, so waits that call this keep polling until the image
     * is set.
     */
    static int center(android.view.View v) {
        Drawable d = ((ImageView) v).getDrawable();
        if (!(d instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }


    /** Uploads a one-colour drawing as PrintSetActivity does (multipart user/image/add/). */
    PrintPhotoJson upload(String name, int color) throws Exception {
        // Every pixel gets the same colour, so any pixel, the centre included, reads back as that
        // colour.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(60, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                img.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // The boundary opens every part and closes the body.
        String b = "----hist6";
        StringBuilder form = new StringBuilder();
        // Each pair is sent as a plain form field ahead of the image part.
        String[][] fields = {{"userId", "" + userId}, {"name", name}, {"version", "1"}, {"height", "5"},
                {"blur", "40"}, {"width", "60"}, {"baseHeight", "0.5"}, {"invert", "true"},
                {"imageType", "canvas"}, {"toNotify", "false"}};
        for (String[] f : fields) {
            form.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(f[0])
                    .append("\"\r\n\r\n").append(f[1]).append("\r\n");
        }
        // This part's header ends with the blank line, and the raw PNG bytes are written straight
        // after it as a separate write.
        form.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"image\"; filename=\"")
                .append(name).append("\"\r\nContent-Type: image/png\r\n\r\n");
        HttpURLConnection c = (HttpURLConnection) new URL(base + "user/image/add/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            out.write(png.toByteArray());
            // The closing boundary ends the PNG part and the body.
            out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The response body parses as the server's record of the upload, which the tests use
        // later.
        return JSON.parseObject(c.getInputStream(), PrintPhotoJson.class);
    }
}
