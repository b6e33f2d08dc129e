/*
 * Drives the real DrawActivity under Robolectric with native graphics on a fixed 960x600 landscape
 * mdpi screen. Before each test it starts a CloudServer, boots an AppHost against it and opens the
 * drawing screen. Tests act through tap, tool, touch and AppHost.drag. They then read results back
 * from the CanvasView's bitmap pixels, its draw list and history pointer, toasts and dialog texts.
 * The markPrinted and drawChanged pair checks through the application's size list whether the
 * activity saw the drawing change. Colours are compared as exact ARGB ints.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.bean.DrawBean;
import com.garsarel.Hibot_Canvas.views.CanvasView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.AppHost;
import standin.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawing screen's tools and menus, through the real DrawActivity and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class DrawActivityTest {
    /**
     * The default pen colour and the empty canvas background, as the ARGB ints that bitmap pixels
     * are compared against.
     */
    static final int YELLOW = Color.YELLOW, WHITE = Color.WHITE;
    CloudServer server;
    AppHost host;
    AppApplication app;
    CanvasView canvas;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer(0);
        server.start();
        // boot wires the host to this server with its own pair of addresses; the other test
        // classes pass different pairs.
        host = new AppHost().boot(server, "127.3.0.2", "127.3.1");
        app = (AppApplication) RuntimeEnvironment.getApplication();
        // The activity must be started and idled before @drawing can be found, and the canvas
        // reference is kept for pixel reads by px.
        host.start(new Intent(app, DrawActivity.class), null);
        host.idle(1);
        canvas = (CanvasView) host.find("@drawing");
    }

    @After
    public void tearDown() {
        // Each test starts a fresh server, so the old one is stopped here.
        server.stop();
    }

    void tap(String what) throws Exception {
        AppHost.click(host.find(what));
        host.until(() -> false, 1);
    }

    /**
     * Shape and text tools sit behind the pen picker, so the picker is tapped before the tool's
     * own button.
     */
    void tool(String id) throws Exception {
        tap("@pen_pick");
        tap(id);
    }

    /**
     * Sends one raw MotionEvent with equal down and event times; a DOWN then UP at one point makes
     * a tap where AppHost.drag would make a stroke.
     */
    void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Reads the canvas bitmap at view coordinates; at mdpi one dp is one pixel, so the drag
     * coordinates in the tests are also pixel positions.
     */
    int px(int x, int y) {
        return canvas.getBitmap().getPixel(x, y);
    }

    /** Records a print size, as the print screen does, so that a change of the drawing shows. */
    void markPrinted() {
        app.addSizeList(1, 2, 3);
        app.clearSizeList();
    }

    /**
     * True when size (1,2,3) is no longer found in the application's list; the tests expect this
     * after the drawing changes following markPrinted.
     */
    boolean drawChanged() {
        return !app.findSize(1, 2, 3);
    }

    /** Whether the pen's colour reaches the top of its button. */
    boolean raised(String pen) {
        // Draws the pen's parent row offscreen and checks the pixel one below the pen's top
        // centre; a fully transparent pixel (0) means the colour does not reach that high.
        View v = host.find(pen), row = (View) v.getParent();
        Bitmap b = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(b));
        return b.getPixel(v.getLeft() + v.getWidth() / 2, v.getTop() + 1) != 0;
    }

    /**
     * Gathers every text under the open dialog's decor view; host.dialog() must not be null here,
     * or getWindow throws.
     */
    String dialogTexts() {
        StringBuilder out = new StringBuilder();
        AppHost.texts(host.dialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    @Test
    public void penShapesEraserEachDrawAndTellTheChange() throws Exception {
        // Marked before the first stroke, so drawChanged proves that a plain pen stroke already
        // counts as a change.
        markPrinted();
        AppHost.drag(canvas, 20, 20, 120, 20);
        assertTrue(drawChanged());
        tool("@btn_line");
        AppHost.drag(canvas, 20, 60, 120, 60);
        tool("@btn_rect");
        AppHost.drag(canvas, 150, 20, 250, 120);
        tool("@btn_rect_fill");
        AppHost.drag(canvas, 270, 20, 370, 120);
        tool("@btn_circle");
        // Circles are dragged from the centre outward: centre (450,70) with radius 50 puts the
        // outline at (450,20) and leaves the hollow centre white.
        AppHost.drag(canvas, 450, 70, 500, 70);
        tool("@btn_fill_circle");
        AppHost.drag(canvas, 600, 70, 650, 70);
        tool("@btn_star");
        // Stars are dragged from the centre (100,250) to a point 60 above it; the tip reaches
        // (100,190), the hollow centre stays white, and the filled star at x 250 is inked at its
        // centre.
        AppHost.drag(canvas, 100, 250, 100, 190);
        tool("@btn_star_fill");
        AppHost.drag(canvas, 250, 250, 250, 190);
        // The eraser runs through the middle of the filled rectangle, so (320,70) turns white
        // while (320,100) keeps the fill.
        tool("@btn_erase");
        AppHost.drag(canvas, 270, 70, 370, 70);
        // A colour tap alone brings the pen back after the eraser: the stroke at y 400 comes out
        // red, not white.
        tap("@btn_red");
        AppHost.drag(canvas, 20, 400, 120, 400);
        host.idle(1);

        // Ten strokes give one bean each, and index 8, the ninth, is the eraser stroke.
        assertEquals(10, canvas.getDrawBeanList().size());
        assertEquals(CanvasView.Mode.ERASER, canvas.getDrawBeanList().get(8).getmMode());
        assertEquals(YELLOW, px(70, 20));
        assertEquals(YELLOW, px(70, 60));
        // The hollow rectangle from (150,20) to (250,120) is inked on its left edge at (150,70)
        // but stays white inside at (200,70).
        assertEquals(YELLOW, px(150, 70));
        assertEquals(WHITE, px(200, 70));
        assertEquals(YELLOW, px(320, 100));
        assertEquals(WHITE, px(320, 70));
        assertEquals(YELLOW, px(450, 20));
        assertEquals(WHITE, px(450, 70));
        assertEquals(YELLOW, px(600, 70));
        assertEquals(YELLOW, px(100, 190));
        assertEquals(WHITE, px(100, 250));
        assertEquals(YELLOW, px(250, 250));
        // (190,190) lies between the two stars and must stay untouched.
        assertEquals(WHITE, px(190, 190));
        assertEquals(app.getResources().getColor(R.color.red), px(70, 400));
    }

    @Test
    public void textIsPlacedWhereTouchedAndEmptyOrLongTextRefused() throws Exception {
        // The text tool opens a dialog with @InfoEdit and @InfoOK before any canvas touch.
        tool("@btn_text");
        // OK with an empty field is refused with a toast and the dialog stays open.
        tap("@InfoOK");
        assertEquals(app.getString(R.string.wrong_input_text_empty), ShadowToast.getTextOfLatestToast());
        // Sixteen characters are too many: the field is left empty and the too-long toast shows.
        host.step(new String[]{"type", "@InfoEdit 0123456789abcdef"});
        assertEquals("", ((TextView) host.find("@InfoEdit")).getText().toString());
        assertEquals(app.getString(R.string.wrong_input_text_too_long), ShadowToast.getTextOfLatestToast());
        host.step(new String[]{"type", "@InfoEdit Hello"});
        host.idle(1);
        tap("@InfoOK");
        // A valid text closes the dialog, and the text waits for a canvas touch to get its place.
        assertNull(host.dialog());
        markPrinted();
        // A tap at (300,200) places the text, and its bean keeps x 300.
        touch(canvas, MotionEvent.ACTION_DOWN, 300, 200);
        touch(canvas, MotionEvent.ACTION_UP, 300, 200);
        DrawBean text = canvas.getDrawBeanList().get(0);
        assertEquals("Hello", text.getText_text());
        assertEquals(300f, text.getTextX(), 0);
        assertTrue(drawChanged());
        Bitmap b = canvas.getBitmap();
        int inked = 0;
        // Only some yellow is required on the row at y 190, between x 200 and 399, so the check
        // does not depend on where exactly the glyphs ink.
        for (int x = 200; x < 400; x++) {
            inked += b.getPixel(x, 190) == YELLOW ? 1 : 0;
        }
        assertTrue(inked > 0);
    }

    @Test
    public void undoRedoStepByStepPastBothEndsAndNewClears() throws Exception {
        // Three strokes at y 50, 100 and 150 leave the history pointer at 3.
        for (int y = 50; y <= 150; y += 50) {
            AppHost.drag(canvas, 20, y, 120, y);
        }
        markPrinted();
        tap("@undo_btn");
        // One undo moves the pointer from 3 to 2 and removes only the last stroke: y 150 turns
        // white while y 100 keeps its ink.
        assertEquals(2, canvas.getHistoryPointer());
        assertEquals(WHITE, px(70, 150));
        assertEquals(YELLOW, px(70, 100));
        assertTrue(drawChanged());
        tap("@undo_btn");
        tap("@undo_btn");
        assertEquals(WHITE, px(70, 50));
        markPrinted();
        // A fourth undo at pointer 0 stays at 0; nothing changed since markPrinted, so drawChanged
        // stays false.
        tap("@undo_btn");
        assertEquals(0, canvas.getHistoryPointer());
        assertFalse(drawChanged());
        // Four redos from 0 stop at 3, the number of strokes kept.
        for (int i = 0; i < 4; i++) {
            tap("@redo_btn");
        }
        assertEquals(3, canvas.getHistoryPointer());
        assertEquals(YELLOW, px(70, 150));
        // Undo to 2 and draw again: the new stroke replaces the undone one. The list stays at 3
        // and the redo that follows has nothing left to bring back.
        tap("@undo_btn");
        AppHost.drag(canvas, 20, 300, 120, 300);
        tap("@redo_btn");
        assertEquals(3, canvas.getDrawBeanList().size());
        assertEquals(3, canvas.getHistoryPointer());
        assertEquals(WHITE, px(70, 150));
        assertEquals(YELLOW, px(70, 300));

        // New asks first; only OK empties the list and whitens the bitmap.
        tap("@new_btn");
        assertTrue(dialogTexts().contains(app.getString(R.string.action_new_q)));
        markPrinted();
        tap("OK");
        assertEquals(0, canvas.getDrawBeanList().size());
        assertEquals(WHITE, px(70, 300));
        assertTrue(drawChanged());
    }

    @Test
    public void canvasShapeShowsItsOutlineAndBoundsTheDrawing() throws Exception {
        String[] buttons = {"@btn_canvas_rect", "@btn_canvas_circle", "@btn_canvas_oval", "@btn_canvas_sin",
                "@btn_canvas_pentagon", "@btn_canvas_star"};
        // Read once, since every canvas shape keeps the same view size.
        int w = canvas.getWidth(), h = canvas.getHeight();
        // A filled rectangle, so that one corner-to-corner drag covers all of the drawable area.
        tool("@btn_rect_fill");
        for (String button : buttons) {
            tap("@canvas_btn");
            tap(button);
            assertTrue(dialogTexts().contains(app.getString(R.string.action_new_canvas)));
            tap("OK");
            // Only the rectangle canvas has no outline; every other shape draws one that crosses
            // the middle row.
            boolean outlined = !button.equals("@btn_canvas_rect");
            Bitmap empty = canvas.getBitmap();
            int lines = 0;
            // Counts non-white pixels along the middle row of the freshly emptied canvas.
            for (int x = 0; x < w; x++) {
                lines += empty.getPixel(x, h / 2) != WHITE ? 1 : 0;
            }
            assertEquals(button, outlined, lines > 0);
            // The drag fills the whole view. Shaped canvases keep corner (8,8) white because it
            // lies outside the shape, while the centre is inked for every shape.
            AppHost.drag(canvas, 1, 1, w - 1, h - 1);
            assertEquals(button, outlined ? WHITE : YELLOW, px(8, 8));
            assertEquals(button, YELLOW, px(w / 2, h / 2));
        }
    }

    @Test
    public void penColoursColourPickerAndBrushSize() throws Exception {
        // Pen ids in the same order as their colour resources in colours.
        String[] pens = {"btn_yellow", "btn_red", "btn_blue", "btn_purple", "btn_green", "btn_coffe", "btn_black", "btn_gray"};
        int[] colours = {R.color.yellow, R.color.red, R.color.blue, R.color.purple, R.color.green, R.color.coffe,
                R.color.black, R.color.grey};
        for (int i = 0; i < pens.length; i++) {
            tap("@" + pens[i]);
            for (String other : pens) {
                // Exactly the tapped pen is raised; every other pen's button is not.
                assertEquals(other.equals(pens[i]), raised("@" + other));
            }
            // Each pen draws on its own row, 30 pixels below the previous one, so no stroke covers
            // an earlier one.
            AppHost.drag(canvas, 20, 20 + i * 30, 120, 20 + i * 30);
            assertEquals(app.getResources().getColor(colours[i]), px(70, 20 + i * 30));
        }

        tap("@color_pick");
        View satVal = host.find("@ambilwarna_viewSatBri");
        // Touching below the bottom of the saturation/brightness square picks zero brightness, so
        // OK sets black, as the stroke at (250,20) then shows.
        touch(satVal, MotionEvent.ACTION_DOWN, 0, satVal.getHeight() + 5);
        touch(satVal, MotionEvent.ACTION_UP, 0, satVal.getHeight() + 5);
        tap("OK");
        // A colour from the picker raises no pen, not even the last one tapped.
        assertFalse(raised("@btn_gray"));
        AppHost.drag(canvas, 200, 20, 300, 20);
        assertEquals(Color.BLACK, px(250, 20));

        tap("@brushsize_pick");
        View bar = host.find("@sk_brush_pick");
        // The brush bar starts at progress 10.
        assertEquals(10, ((android.widget.SeekBar) bar).getProgress());
        AppHost.drag(bar, bar.getWidth() / 2, bar.getHeight() / 2, bar.getWidth() - 1, bar.getHeight() / 2);
        host.idle(1);
        // The stroke width is the bar's progress plus 10, so dragging from the bar's middle to its
        // end must give more than 40.
        int size = ((android.widget.SeekBar) bar).getProgress() + 10;
        assertTrue(size > 40);
        assertEquals(size, canvas.getPaintStrokeWidth(), 0);
        View preview = host.find("@cv_brush_size");
        Bitmap dot = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(dot));
        int inked = 0;
        // Black pixels on the preview's middle row measure the dot's diameter, which the preview's
        // height caps; a tolerance of 3 allows for antialiased edges.
        for (int x = 0; x < dot.getWidth(); x++) {
            inked += dot.getPixel(x, dot.getHeight() / 2) == Color.BLACK ? 1 : 0;
        }
        assertEquals(Math.min(size, preview.getHeight()), inked, 3);
    }

    @Test
    public void saveWritesAPngOfTheDrawing() throws Exception {
        AppHost.drag(canvas, 20, 20, 120, 20);
        tap("@save_btn");
        // The save menu lists its choices as texts, and the save_canvas one writes the drawing to
        // a file.
        tap(app.getString(R.string.save_canvas));
        // The written file is announced by a media scanner broadcast whose data Uri gives the
        // PNG's path.
        assertTrue(host.until(() -> !shadowOf(app).getBroadcastIntents().isEmpty(), 10));
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File png = new File(scan.getData().getPath());
        // The file's directory must end with /lbkj/Canvas, and the decoded image keeps the canvas
        // width and the stroke.
        assertTrue(png.getPath(), png.getParent().endsWith("/lbkj/Canvas"));
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        assertEquals(canvas.getWidth(), saved.getWidth());
        assertEquals(YELLOW, saved.getPixel(70, 20));
    }

    @Test
    public void photoPickedFromTheGalleryLandsOnTheCanvasAndNewClearsIt() throws Exception {
        // An 80x40 all-red PNG in the cache directory serves as the picked photo.
        Bitmap red = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File file = new File(app.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the host's media store: the picked Uri gives the file path in its DATA column; 8 finds
        // nothing, 9 has no DATA column
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
                if (uri.getLastPathSegment().equals("8")) return null;
                // One row holding the file path is added in every case that returns a cursor; for
                // id 9 only the column name differs from the projection.
                MatrixCursor cursor = new MatrixCursor(uri.getLastPathSegment().equals("9") ? new String[]{"_id"} : projection);
                cursor.addRow(new Object[]{file.getPath()});
                return cursor;
            }
            public String getType(Uri uri) { return "image/png"; }
            public Uri insert(Uri uri, ContentValues v) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        markPrinted();
        tap("@save_btn");
        AppHost.click(host.find(app.getString(R.string.title_get_photo)));
        Activity draw = host.top();
        // The pick request is only recorded, not run, and its Intent is reused to hand results
        // back.
        Intent pick = shadowOf(draw).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Results for ids 8 and 9 must leave the canvas untouched, white at its centre.
        for (String none : new String[]{"8", "9"}) {
            shadowOf(draw).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/" + none)));
        }
        assertEquals(WHITE, px(canvas.getWidth() / 2, canvas.getHeight() / 2));
        shadowOf(draw).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        host.idle(1);
        assertEquals(Color.RED, px(canvas.getWidth() / 2, canvas.getHeight() / 2));
        assertTrue(drawChanged());

        tap("@new_btn");
        tap("OK");
        // Recreating after New checks that the cleared photo does not come back; the canvas is
        // looked up again because recreation replaces the view.
        draw.recreate();
        host.idle(1);
        canvas = (CanvasView) host.find("@drawing");
        assertEquals(WHITE, px(canvas.getWidth() / 2, canvas.getHeight() / 2));
    }

    @Test
    public void buttonsThatNeedALoginAskForOneWhenLoggedOut() throws Exception {
        // Each button must raise the not-logged-in dialog, and Cancel closes it before the next
        // button.
        for (String button : new String[]{"@printer_btn", "@print_btn", "@history_btn", "@post_btn", "@user_btn"}) {
            tap(button);
            assertTrue(button, dialogTexts().contains(app.getString(R.string.no_logining)));
            tap("Cancel");
        }
    }

    @Test
    public void appLinkOpensTheDownloadPageOfAMissingAppAndStartsAnInstalledOne() throws Exception {
        tap("@setting_btn");
        // With the app not installed, the first link opens a view Intent whose Uri ends with
        // app_one.apk.
        AppHost.click(host.find("@lv_hibot_1"));
        Intent view = shadowOf(host.top()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("app_one.apk"));

        String photo = "com.garsarel.HibotPhoto";
        // A launcher activity registered for the package makes the second link start that activity
        // instead of opening a download.
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = photo;
        main.activityInfo.name = photo + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(photo), main);
        tap("@setting_btn");
        AppHost.click(host.find("@lv_hibot_2"));
        assertEquals(photo + ".Main", shadowOf(host.top()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksAndOnlyExitLeaves() throws Exception {
        Activity draw = host.top();
        // Back only asks; the activity is not finishing while the question shows or after Cancel.
        host.step(new String[]{"back"});
        assertTrue(dialogTexts().contains(app.getString(R.string.ask_exit_app)));
        assertFalse(draw.isFinishing());
        tap("Cancel");
        assertNull(host.dialog());
        assertFalse(draw.isFinishing());
        host.step(new String[]{"back"});
        tap("Exit");
        assertTrue(draw.isFinishing());
        // Exit also kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void drawingAndHistoryOutliveRecreation() throws Exception {
        // Built by its own controller rather than the host, so recreate replaces the activity in
        // place.
        ActivityController<DrawActivity> controller = Robolectric.buildActivity(DrawActivity.class).setup();
        CanvasView view = controller.get().findViewById(R.id.drawing);
        AppHost.drag(view, 20, 20, 120, 20);
        AppHost.drag(view, 20, 60, 120, 60);
        // The undone stroke stays in the list, so both beans survive recreation and the redo
        // afterwards restores the stroke at y 60.
        controller.get().findViewById(R.id.undo_btn).performClick();
        controller.recreate();
        CanvasView again = controller.get().findViewById(R.id.drawing);
        assertTrue(again != view);
        assertEquals(2, again.getDrawBeanList().size());
        assertEquals(YELLOW, again.getBitmap().getPixel(70, 20));
        assertEquals(WHITE, again.getBitmap().getPixel(70, 60));
        controller.get().findViewById(R.id.redo_btn).performClick();
        assertEquals(YELLOW, again.getBitmap().getPixel(70, 60));
        // Driven to destroyed so that nothing from this activity keeps running into the next test.
        controller.pause().stop().destroy();
    }
}
