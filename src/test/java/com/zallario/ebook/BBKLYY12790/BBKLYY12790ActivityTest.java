/*
 * Checks that launching the activity first shows a splash image over the page and, after 1.5 s,
 * removes it, loads the bundled start page and leaves the window full screen.
 */
package com.zallario.ebook.BBKLYY12790;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BBKLYY12790ActivityTest {

    @Test
    public void showsTheSplashThenTheStartPageFullScreen() {
        BBKLYY12790Activity activity = Robolectric.buildActivity(BBKLYY12790Activity.class).setup().get();
        // The activity's static activity field points at the instance just created.
        assertSame(activity, BBKLYY12790Activity.activity);
        ViewGroup root = (ViewGroup) activity.appView.getParent();
        // The splash is the last child added next to the page view, so it is drawn above the page.
        View splash = root.getChildAt(root.getChildCount() - 1);
        assertEquals(R.drawable.splash, shadowOf(((ImageView) splash).getDrawable()).getCreatedFromResId());
        // No page has been loaded yet while the splash is up.
        assertNull(shadowOf(activity.appView).getLastLoadedUrl());

        // Advancing the clock by 1.5 s is enough for the splash to go and the start page to load.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNull(splash.getParent());
        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.appView).getLastLoadedUrl());
        assertTrue(activity.appView.isShown());
        int flags = activity.getWindow().getAttributes().flags;
        // Masking both flags checks that FLAG_FULLSCREEN is set and FLAG_FORCE_NOT_FULLSCREEN is
        // not.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags
                & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
    }
}
