/*
 * Drives TabletPlugin's drawing board, which opens as a dialog with a save folder, a page name, a
 * 60x60 picture size and a window position and size. Each pen stroke is checked by decoding the
 * PNG saved as the page name in that folder and reading the pixel under the stroke. Reopening the
 * same page shows that earlier strokes were kept. The second test repeats this with an empty path,
 * which saves into TabletOpenReceiver.DefaultPath.
 */
package com.zallario.plugins.appinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zallario.ebook.BBKLYY12790.BBKLYY12790Activity;
import com.zallario.ebook.BBKLYY12790.R;

import java.io.File;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Native graphics give real pixel data, which decoding the saved PNG and reading its pixels
 * requires.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabletPluginTest {
    private final TabletPlugin plugin = new TabletPlugin();
    private BBKLYY12790Activity activity;
    private File saved;

    /**
     * Idling the main looper after each call lets the plugin's posted UI work finish before the
     * test looks at the dialog.
     */
    private CallbackContext call(String action, Object... args) {
        CallbackContext callback = new CallbackContext("TabletPlugin1");
        plugin.execute(action, new JSONArray(List.of(args)), callback);
        ShadowLooper.idleMainLooper();
        return callback;
    }

    private CallbackContext open(String path) {
        // Arguments after the page name: a 60x60 picture, then a window at 10,20 that is 300 wide
        // and 200 high, as the assertion below confirms.
        return call("openAction", path, "page1", 60, 60, 10, 20, 300, 200);
    }

    /** Draws a line across the board at y with the chosen pen, then reads the saved picture's pixel at (30, y). */
    private int stroke(int pen, int y, int expected) throws InterruptedException {
        // The board is the first child of view_layout in the most recent dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(pen).performClick();
        View board = ((ViewGroup) dialog.findViewById(R.id.view_layout)).getChildAt(0);
        // The stroke runs from x 10 to x 50, so x 30 lies on it.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, y, 0));
        // Starts at 1, a value none of the expected colours has, so even the eraser check, which
        // expects 0, reads the file at least once. It polls up to 100 times, 20 ms apart, and
        // returns 1 if the file never decodes.
        int pixel = 1;
        for (int i = 0; i < 100 && pixel != expected; i++) {
            Thread.sleep(20);
            Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
            if (picture != null) {
                assertEquals(60, picture.getWidth());
                assertEquals(60, picture.getHeight());
                pixel = picture.getPixel(30, y);
            }
        }
        return pixel;
    }

    @Test
    public void drawsOnTheBoardSavesEachStrokeAndReopensThePicture() throws Exception {
        activity = Robolectric.buildActivity(BBKLYY12790Activity.class).setup().get();
        plugin.initialize(activity);
        saved = new File(activity.getCacheDir(), "board/page1.png");
        CallbackContext opened = open(activity.getCacheDir() + "/board/");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        assertEquals("10,20 300x200", lp.x + "," + lp.y + " " + lp.width + "x" + lp.height);
        View close = dialog.findViewById(R.id.close);
        int[] at = new int[2];
        close.getLocationInWindow(at);
        // The close button must have a width and lie whole within the 300-wide window.
        assertTrue("the close button lies whole inside the board: " + at[0] + "+" + close.getWidth(),
                close.getWidth() > 0 && at[0] >= 0 && at[0] + close.getWidth() <= 300);

        // A thin black line at y 8, then a red line at y 30 that the eraser turns back to
        // transparent 0.
        assertEquals(0xFF000000, stroke(R.id.thin_size, 8, 0xFF000000));
        assertEquals(0xFFFF0000, stroke(R.id.red_color, 30, 0xFFFF0000));
        assertEquals(0, stroke(R.id.eraser, 30, 0));

        // The close button answers the pending open call with OK; closeAction also answers OK.
        dialog.findViewById(R.id.close).performClick();
        assertEquals("[OK]", opened.getResults().toString());
        assertEquals("[OK]", call("closeAction").getResults().toString());
        assertFalse(dialog.isShowing());

        // Reopening the same folder and page, then drawing in blue at y 52, saves a new picture.
        open(activity.getCacheDir() + "/board/");
        assertEquals(0xFF0000FF, stroke(R.id.blue_color, 52, 0xFF0000FF));
        // The black line from the first session is still at y 8, so reopening loaded the earlier
        // picture.
        assertEquals("the reopened board keeps the saved picture", 0xFF000000,
                BitmapFactory.decodeFile(saved.getPath()).getPixel(30, 8));
        call("closeAction");
    }

    @Test
    public void anEmptyPathSavesAndReopensInTheDefaultFolder() throws Exception {
        activity = Robolectric.buildActivity(BBKLYY12790Activity.class).setup().get();
        plugin.initialize(activity);
        // An empty path falls back to this default folder.
        saved = new File(TabletOpenReceiver.DefaultPath, "page1.png");
        try {
            open("");
            assertEquals(0xFF000000, stroke(R.id.thin_size, 8, 0xFF000000));
            call("closeAction");
            open("");
            assertEquals(0xFF0000FF, stroke(R.id.blue_color, 52, 0xFF0000FF));
            assertEquals(0xFF000000, BitmapFactory.decodeFile(saved.getPath()).getPixel(30, 8));
            call("closeAction");
        } finally {
            // Deletes the picture and then each parent folder in turn; delete fails on a folder
            // that is not empty, so only folders left empty are removed.
            for (File f = saved; f != null; f = f.getParentFile()) {
                f.delete();
            }
        }
    }
}
