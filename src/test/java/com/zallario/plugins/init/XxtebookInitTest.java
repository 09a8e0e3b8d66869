/*
 * Robolectric tests that drive the XxtebookInit plugin through its execute entry and read its
 * answers from the recorded results of the stub CallbackContext. Each test first calls start,
 * which sets the device qualifiers, builds a fresh activity and binds a new plugin to it. call
 * wraps the arguments into a JSONArray. startup clears the gallery folder and polls until the copy
 * has finished. The After hook needs the activity that start made, and it deletes the gallery
 * folder and the app data directory so the next test finds no files an earlier startup wrote.
 */
package com.zallario.plugins.init;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallario.ebook.BBKLYY12790.BBKLYY12790Activity;
import com.zallario.ebook.BBKLYY12790.CordovaBridge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XxtebookInitTest {
    /**
     * Screen width and height qualifiers; the variant test expects them to pick the plain database
     * files, e.g. "zh-rTW" alone gives xxtebook.db.tw.iphone but "zh-rTW" plus TABLET gives
     * xxtebook.db.tw.
     */
    private static final String TABLET = "-w800dp-h1280dp";
    /**
     * startup() deletes this folder first, so its files reappearing shows the gallery was copied
     * anew.
     */
    private final File magazine = new File("/sdcard/appcarrier/magazine");
    private BBKLYY12790Activity activity;
    private XxtebookInit plugin;
    /**
     * The plugin's database copy at file__0/2 under the store; the Databases.db index is two
     * levels above it.
     */
    private File copy;

    private void start(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        activity = Robolectric.buildActivity(BBKLYY12790Activity.class).setup().get();
        copy = new File(CordovaBridge.makeDatabaseStore(activity), "file__0/2");
        plugin = new XxtebookInit();
        plugin.initialize(activity);
    }

    /**
     * Every call gets its own callback, so getResults holds only that action's answers, printed as
     * a list such as "[OK 1]"; List.of rejects null arguments.
     */
    private CallbackContext call(String action, Object... args) {
        CallbackContext callback = new CallbackContext("XxtebookInit1");
        plugin.execute(action, new JSONArray(List.of(args)), callback);
        return callback;
    }

    /** Calls startup and waits until the gallery is copied anew. */
    private CallbackContext startup() throws Exception {
        remove(magazine);
        CallbackContext callback = call("startup");
        // Polls at most 200 times at 10 ms (about 2 s) and ends quietly on timeout, leaving any
        // failure to the assertions that follow.
        for (int i = 0; i < 200 && !(new File(magazine, "b.flv").exists()
                && "[OK 100]".equals(call("getPercent").getResults().toString())); i++) {
            Thread.sleep(10);
        }
        return callback;
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = activity.getAssets().open("www/content/" + name)) {
            return in.readAllBytes();
        }
    }

    private void change(String sql) {
        // Opens the copy read-write so a test can alter it between two startups.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
    }

    @After
    public void removeWhatStartupWrote() throws IOException {
        remove(magazine);
        remove(new File("/data/data/" + activity.getPackageName()));
    }

    /**
     * Reverse path order puts children before their parents, so each directory is already empty
     * when it is deleted.
     */
    private static void remove(File top) throws IOException {
        if (top.exists()) {
            try (Stream<java.nio.file.Path> files = Files.walk(top.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // Climbs the ancestors while each is empty; delete fails on the first non-empty one, or at
        // the root, and that ends the loop.
        for (File parent = top.getParentFile(); parent.delete(); parent = parent.getParentFile()) {
        }
    }

    @Test
    public void startupCopiesAndRegistersTheDatabaseThenReplacesItOnlyWithANewerVersion() throws Exception {
        start("en-rUS");
        CallbackContext callback = startup();
        // One OK answer that keeps the callback, so the callback is not finished.
        assertEquals("[OK 1]", callback.getResults().toString());
        assertFalse(callback.isFinished());
        assertArrayEquals(asset("xxtebook.db.en.iphone"), Files.readAllBytes(copy.toPath()));
        SQLiteDatabase index = SQLiteDatabase.openDatabase(new File(copy.getParentFile().getParentFile(),
                "Databases.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor row = index.rawQuery("SELECT id, origin, name FROM Databases", null);
        assertTrue(row.moveToFirst());
        // Exactly one registered database, whose origin and id match the file__0/2 path of the
        // copy.
        assertEquals("2 file__0 magazine", row.getInt(0) + " " + row.getString(1) + " " + row.getString(2));
        assertEquals(1, row.getCount());
        row.close();
        index.close();

        // The added row changes the file's bytes, so a replaced copy would no longer match kept.
        change("INSERT INTO setting (name, value) VALUES ('kept', 1)");
        byte[] kept = Files.readAllBytes(copy.toPath());
        startup();
        assertArrayEquals("an equal version keeps the copy", kept, Files.readAllBytes(copy.toPath()));

        // Version 0 in the copy makes the bundled database newer.
        change("UPDATE setting SET value = 0 WHERE name = 'version'");
        startup();
        assertArrayEquals("a newer bundled version replaces it", asset("xxtebook.db.en.iphone"),
                Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void startupAnswersAnErrorWhenTheDatabaseCannotBeCopied() throws Exception {
        start("");
        // Deletes the copy's directory (file__0) and any ancestors left empty, so that startup
        // cannot write the copy.
        remove(copy.getParentFile());
        assertEquals("[ERROR Unable to create database]", call("startup").getResults().toString());
    }

    @Test
    public void startupPicksTheVariantForTheLanguageAndScreen() throws Exception {
        // Pairs of qualifiers and the asset expected: zh-rHK shares the Taiwan file, while zh-rSG
        // and French fall back to English.
        String[][] cases = {{"zh-rCN", "xxtebook.db.cn"}, {"zh-rCN" + TABLET, "xxtebook.db"},
            {"zh-rTW", "xxtebook.db.tw.iphone"}, {"zh-rTW" + TABLET, "xxtebook.db.tw"},
            {"zh-rHK", "xxtebook.db.tw.iphone"}, {"zh-rSG", "xxtebook.db.en.iphone"},
            {"fr-rFR" + TABLET, "xxtebook.db.en"}};
        for (String[] c : cases) {
            start(c[0]);
            // Without this, an equal version would keep the file that an earlier case copied.
            copy.delete();
            startup();
            assertArrayEquals(c[0], asset(c[1]), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void startupEndsOtherAppsBackgroundProcessesOnly() throws Exception {
        start("");
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
        // The other app comes first, followed by the app's own package, the vendor packages,
        // launchers and the system UI.
        for (String name : new String[] {"com.example.other", activity.getPackageName(), "com.zallario.learningcenter",
                "com.zallario.whitelist", "com.android.launcher", "com.android.systemui", "com.teslacoilsw.launcher"}) {
            RunningAppProcessInfo process = new RunningAppProcessInfo();
            process.processName = name;
            processes.add(process);
        }
        // Robolectric's getBackgroundPackage reports the package of the last
        // killBackgroundProcesses call.
        shadowOf(am).setProcesses(processes);
        startup();
        // the last process ended: none after com.example.other was
        assertEquals("com.example.other", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void startupCopiesTheGalleryVideosAndGetPercentFollows() throws Exception {
        start("");
        startup();
        assertEquals("[OK 100]", call("getPercent").getResults().toString());
        assertEquals("a", new String(Files.readAllBytes(new File(magazine, "a.mp4").toPath())));
        assertEquals("b", new String(Files.readAllBytes(new File(magazine, "b.flv").toPath())));
        // The image is not copied; only the two videos are.
        assertFalse(new File(magazine, "cover.jpg").exists());
    }

    @Test
    public void getChapterDecryptsTheChapterAndTheOtherActionsAnswer() {
        start("");
        assertEquals("[OK 第一章 春]", call("getChapter", "ch1").getResults().toString());
        // An unknown chapter gets a status without a message, so only the status name prints.
        assertEquals("[JSON_EXCEPTION]", call("getChapter", "x").getResults().toString());
        assertEquals("[OK 2.0]", call("update", "2.0").getResults().toString());
        assertEquals("[OK info]", call("getInfo").getResults().toString());
        // An unknown action answers OK with an empty, not null, message.
        assertEquals("[OK ]", call("other").getResults().toString());
    }
}
