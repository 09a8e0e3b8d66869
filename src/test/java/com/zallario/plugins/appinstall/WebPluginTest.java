/*
 * Tests WebPlugin: open shows a page in a dialog at a given position and size, inside the WebView
 * held in WebBroadCast.webView, and flag reports whether the window is open. Mode 0 makes the
 * window non-focusable; mode 1 lets it take focus, and the back key then dismisses it and destroys
 * the page. The close button and the close action both shut the window, and an unknown action
 * answers ERROR.
 */
package com.zallario.plugins.appinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.zallario.ebook.BBKLYY12790.BBKLYY12790Activity;
import com.zallario.ebook.BBKLYY12790.R;

import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebPluginTest {
    private final WebPlugin plugin = new WebPlugin();

    @Before
    public void bind() {
        plugin.initialize(Robolectric.buildActivity(BBKLYY12790Activity.class).setup().get());
    }

    /**
     * The main looper is idled after each call so the posted dialog work has happened before
     * results and views are checked.
     */
    private String call(String action, Object... args) {
        CallbackContext callback = new CallbackContext("WebPlugin1");
        plugin.execute(action, new JSONArray(List.of(args)), callback);
        ShadowLooper.idleMainLooper();
        return callback.getResults().toString();
    }

    private int notFocusable(Dialog dialog) {
        return dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    @Test
    public void openShowsThePageInAWindowUntilItIsClosed() {
        // The position and size follow the same order as in the video plugin: 10, 20, 200, 300
        // give a window at 10,20 that is 300 wide and 200 high.
        assertEquals("[OK play]", call("open", "http://127.0.0.1/a.html", 10, 20, 200, 300, "0"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        assertEquals("10,20 300x200", lp.x + "," + lp.y + " " + lp.width + "x" + lp.height);
        // Mode 0 sets FLAG_NOT_FOCUSABLE, so the window does not take key focus.
        assertTrue(notFocusable(dialog) != 0);
        // The static field holds the WebView the current window shows.
        WebView page = WebBroadCast.webView;
        assertSame(dialog.findViewById(R.id.webLayout), page.getParent());
        assertEquals("http://127.0.0.1/a.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("[OK true]", call("flag"));

        // The loading indicator stays visible until onPageFinished hides it.
        View loading = dialog.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://127.0.0.1/a.html");
        assertEquals(View.INVISIBLE, loading.getVisibility());

        // An open call while the window is showing keeps the same dialog and does not load b.html.
        call("open", "http://127.0.0.1/b.html", 0, 0, 100, 100, "1");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("http://127.0.0.1/a.html", shadowOf(WebBroadCast.webView).getLastLoadedUrl());

        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
        // After closing, flag reports false.
        assertEquals("[OK false]", call("flag"));
        assertEquals("[ERROR]", call("nope"));
    }

    @Test
    public void modeOneTakesFocusAndTheBackKeyOrCloseDismissesIt() {
        call("open", "http://127.0.0.1/b.html", 0, 0, 100, 100, "1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(0, notFocusable(dialog));
        WebView page = WebBroadCast.webView;
        // The back key dismisses a mode 1 window, and the page's WebView is destroyed.
        dialog.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("[OK false]", call("flag"));
        assertTrue(shadowOf(page).wasDestroyCalled());

        call("open", "http://127.0.0.1/b.html", 0, 0, 100, 100, "1");
        dialog = ShadowDialog.getLatestDialog();
        // The close action answers OK and hides the window.
        assertEquals("[OK]", call("close"));
        assertFalse(dialog.isShowing());
        assertEquals("[OK false]", call("flag"));
    }
}
