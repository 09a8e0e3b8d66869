/*
 * Tests AppInstall's installApp against an in-process HTTP server that serves a 300 KB file of
 * seeded random bytes. A plain request gets status 200 with the whole file, and a Range request
 * gets 206 with just that slice, while its header is recorded. The tests check the saved bytes,
 * the number of range requests, the progress notification at 100%, the toast and missing file when
 * the server is down, and the error answer to an unknown action.
 */
package com.zallario.plugins.appinstall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zallario.ebook.BBKLYY12790.BBKLYY12790Activity;
import com.zallario.ebook.BBKLYY12790.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppInstallTest {
    /**
     * 300 * 1024 gives 307200 bytes.
     */
    private final byte[] book = new byte[300 * 1024];
    /**
     * Synchronized because the server's pooled handler threads add headers at the same time.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private final AppInstall plugin = new AppInstall();
    private final CallbackContext callback = new CallbackContext("AppInstall1");
    /**
     * The folder where the downloaded book.apk is expected to land.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "appcarrier/download");
    private BBKLYY12790Activity activity;
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // A fixed seed of 7 gives the same bytes on every run.
        new Random(7).nextBytes(book);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/book.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = 0;
            int end = book.length - 1;
            if (range != null) {
                ranges.add(range);
                // Parses only the form bytes=start-end: bytes=61440-122879 gives start 61440 and
                // end 122879, a slice of 61440 bytes.
                String[] bounds = range.substring("bytes=".length()).split("-");
                start = Integer.parseInt(bounds[0]);
                end = Integer.parseInt(bounds[1]);
            }
            // Ranges include both ends, hence the + 1.
            exchange.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
            exchange.getResponseBody().write(book, start, end - start + 1);
            exchange.close();
        });
        // A cached pool serves the parallel range requests at the same time instead of one after
        // another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        activity = Robolectric.buildActivity(BBKLYY12790Activity.class).setup().get();
        plugin.initialize(activity);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private View notificationView() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The plugin's progress notification is looked up by id 1000.
        Notification notification = shadowOf(nm).getNotification(1000);
        return notification.contentView.apply(activity, null);
    }

    @Test
    public void installAppDownloadsTheFileInFiveRangesAndShowsItsProgress() throws Exception {
        // The call answers OK with "done" right away, while the file is still downloading; the
        // loop below waits for the rest.
        assertEquals(true, plugin.execute("installApp", new JSONArray().put(url("/book.apk")), callback));
        assertEquals("[OK done]", callback.getResults().toString());
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper so posted
        // notification updates apply, until the text reads 已完成100%.
        for (int i = 0; i < 100 && !"已完成100%".equals(
                ((TextView) notificationView().findViewById(R.id.down_tv)).getText().toString()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertArrayEquals(book, Files.readAllBytes(new File(dir, "book.apk").toPath()));
        // The server saw five Range requests, one per part.
        assertEquals(5, ranges.size());
        ProgressBar bar = (ProgressBar) notificationView().findViewById(R.id.pb);
        // Both the maximum and the progress are counted in bytes, so each equals 307200 at the
        // end.
        assertEquals(book.length, bar.getMax());
        assertEquals(book.length, bar.getProgress());
        assertEquals("已完成100%", ((TextView) notificationView().findViewById(R.id.down_tv)).getText().toString());
    }

    @Test
    public void anUnreachableUrlShowsTheToastAndLeavesNoFile() throws Exception {
        String unreachable = url("/book.apk");
        // With the server stopped, connections to its port are refused.
        server.stop(0);
        plugin.execute("installApp", new JSONArray().put(unreachable), callback);
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("下载失败，请检查网络连接是否打开，或者网址是否正确。", ShadowToast.getTextOfLatestToast());
        // Nothing is left in the download folder after the failure.
        assertFalse(new File(dir, "book.apk").exists());
    }

    @Test
    public void anUnknownActionAnswersError() {
        assertFalse(plugin.execute("nope", new JSONArray(), callback));
        assertEquals("[ERROR]", callback.getResults().toString());
    }
}
