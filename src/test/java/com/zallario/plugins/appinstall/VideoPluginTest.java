/*
 * Tests VideoPlugin. init copies a bundled asset to a path, creating the folders it needs. play
 * shows a dialog with a VideoView and controls, and the flag, pauseFlag, windowFlag and errorFlag
 * queries report the player state. Completion or an error closes the window and answers the play
 * call that opened it. Unlike the other helpers here, play does not idle the main looper.
 */
package com.zallario.plugins.appinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.zallario.ebook.BBKLYY12790.BBKLYY12790Activity;
import com.zallario.ebook.BBKLYY12790.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPluginTest {
    private final VideoPlugin plugin = new VideoPlugin();
    private BBKLYY12790Activity activity;

    @Before
    public void bind() {
        activity = Robolectric.buildActivity(BBKLYY12790Activity.class).setup().get();
        plugin.initialize(activity);
    }

    private String call(String action, Object... args) {
        return play(action, args).getResults().toString();
    }

    /**
     * Returns the callback rather than its results, so an answer that arrives later, such as on
     * completion, can still be read.
     */
    private CallbackContext play(String action, Object... args) {
        CallbackContext callback = new CallbackContext("VideoPlugin1");
        plugin.execute(action, new JSONArray(List.of(args)), callback);
        return callback;
    }

    private ShadowVideoView video(Dialog dialog) {
        return shadowOf((VideoView) dialog.findViewById(R.id.videoView));
    }

    private int picture(Dialog dialog) {
        // The resource id of the play button's image shows whether it currently shows play or
        // pause.
        return shadowOf(((ImageView) dialog.findViewById(R.id.playButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void initCopiesAVideoAssetIntoANewFolder() throws Exception {
        String copy = activity.getCacheDir() + "/videos/new/a.mp4";
        // Arguments are the asset path inside the app's assets and the destination, whose new
        // folder gets created.
        assertEquals("[OK true]", call("init", "www/content/gallery/a.mp4", copy));
        assertEquals("a", new String(Files.readAllBytes(Paths.get(copy))));
        // A missing asset answers ERROR with false.
        assertEquals("[ERROR false]", call("init", "www/content/none.mp4", activity.getCacheDir() + "/none.mp4"));
    }

    @Test
    public void playShowsTheVideoWindowWithItsControls() {
        // 10, 20, 200, 300 give a window at 10,20 that is 300 wide and 200 high, so the fifth
        // argument sets the height and the sixth the width.
        play("play", "/sdcard/v.mp4", "0", 10, 20, 200, 300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        assertEquals("10,20 300x200", lp.x + "," + lp.y + " " + lp.width + "x" + lp.height);
        assertEquals("/sdcard/v.mp4", video(dialog).getVideoPath());
        assertEquals("[OK true]", call("windowFlag"));

        View controls = dialog.findViewById(R.id.mediaControllerLayout);
        // In mode 0 the controls start hidden, and tapping the video area toggles them.
        assertEquals(View.INVISIBLE, controls.getVisibility());
        dialog.findViewById(R.id.vLayout).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        dialog.findViewById(R.id.vLayout).performClick();
        assertEquals(View.INVISIBLE, controls.getVisibility());

        // The first tap on the play button sets flag true and pauseFlag false and shows the pause
        // image; the second tap reverses all three.
        dialog.findViewById(R.id.playButton).performClick();
        assertEquals("[OK true]", call("flag"));
        assertEquals("[OK false]", call("pauseFlag"));
        assertEquals(R.drawable.vp_pause_shadow, picture(dialog));
        dialog.findViewById(R.id.playButton).performClick();
        assertEquals("[OK false]", call("flag"));
        assertEquals("[OK true]", call("pauseFlag"));
        assertEquals(R.drawable.vp_play_shadow, picture(dialog));

        // A second play dismisses the first window and opens a new one.
        play("play", "/sdcard/w.mp4", "0", 10, 20, 200, 300);
        assertFalse("a second play replaces the window", dialog.isShowing());
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("[OK]", call("close"));
        assertFalse(dialog.isShowing());
        assertEquals("[OK false]", call("windowFlag"));
    }

    @Test
    public void completionAndErrorsCloseTheWindowAndAnswerThePlayCall() {
        // #packagename# in the address is replaced with the app's own package. Mode 1 starts with
        // the controls visible.
        CallbackContext played = play("play", "android.resource://#packagename#/raw/duku", "1", 0, 0, 40, 300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("android.resource://com.zallario.ebook.BBKLYY12790/raw/duku", video(dialog).getVideoURIString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.mediaControllerLayout).getVisibility());
        call("flag");
        // Firing the completion listener by hand closes the window and answers the earlier play
        // call with OK and 1.
        video(dialog).getOnCompletionListener().onCompletion(null);
        assertFalse(dialog.isShowing());
        assertEquals("[OK 1]", played.getResults().toString());

        played = play("play", "/sdcard/broken.mp4", "0", 0, 0, 200, 300);
        dialog = ShadowDialog.getLatestDialog();
        // An error closes the window, answers the play call with ERROR and 1, and sets errorFlag.
        video(dialog).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(dialog.isShowing());
        assertEquals("[ERROR 1]", played.getResults().toString());
        assertEquals("[OK true]", call("errorFlag"));
    }
}
