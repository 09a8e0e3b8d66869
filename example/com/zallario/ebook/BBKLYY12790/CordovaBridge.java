// The app's start here: plays Cordova's bridge between the book's pages and the plugins, under Robolectric.
// mvn -q test -Dtest=CordovaBridge [-Dcalls=FILE], FILE holding one call a line: Service action [json args]
package com.zallario.ebook.BBKLYY12790;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class CordovaBridge {
    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start and resume, so the page view exists
        // before any call is made.
        BBKLYY12790Activity activity = Robolectric.buildActivity(BBKLYY12790Activity.class).setup().get();
        // Moving the main looper's clock on by 1.5 s lets the splash delay pass, so the start page
        // has been loaded by the time its address is printed below.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        System.out.println("page: " + shadowOf(activity.appView).getLastLoadedUrl());
        // The database store is made once, before any plugin call, so it is in place for
        // everything that follows.
        makeDatabaseStore(activity);
        String calls = System.getProperty("calls");
        // Without -Dcalls the run ends once the page address has been printed.
        if (calls == null) {
            return;
        }
        // Maps each plugin tag's name attribute, which is the service a call line names, to its
        // value attribute, which is the class to load.
        Map<String, String> classes = new HashMap<String, String>();
        XmlResourceParser xml = activity.getResources().getXml(R.xml.config);
        for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
                classes.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
            }
        }
        // Holds one plugin instance per service, made on its first call and reused after it, so
        // whatever a plugin keeps between calls carries over to the next line.
        Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();
        // One counter serves all services, so calls to WebPlugin and then VideoPlugin get the ids
        // WebPlugin1 and VideoPlugin2.
        int callbackId = 0;
        // Holds the last screen summary printed. It starts empty, so nothing is printed until
        // something appears over the page, and after that only changes are printed.
        String shown = "";
        for (String line : Files.readAllLines(Paths.get(calls))) {
            // Splits into at most three parts so the JSON arguments may hold spaces: VideoPlugin
            // play ["/sdcard/v.mp4", "0"] gives VideoPlugin, play and the whole array. A blank
            // line trims to one empty part and is skipped. Every other line needs at least a
            // service and an action.
            String[] call = line.trim().split("\\s+", 3);
            if (call[0].isEmpty()) {
                continue;
            }
            CordovaPlugin plugin = plugins.get(call[0]);
            if (plugin == null) {
                if (!classes.containsKey(call[0])) {
                    throw new IllegalArgumentException(call[0] + " is not in res/xml/config.xml");
                }
                // The class needs a no-argument constructor, and initialize binds it to the
                // activity before its first execute.
                plugin = (CordovaPlugin) Class.forName(classes.get(call[0])).getDeclaredConstructor().newInstance();
                plugin.initialize(activity);
                plugins.put(call[0], plugin);
            }
            CallbackContext callbackContext = new CallbackContext(call[0] + ++callbackId);
            // Missing arguments default to an empty array, and when execute refuses the action the
            // call is answered with INVALID_ACTION.
            if (!plugin.execute(call[1], new JSONArray(call.length > 2 ? call[2] : "[]"), callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
            // Work the plugin posted to the main thread, such as dialogs, toasts and progress
            // updates, runs here before the results and the screen are read.
            settle();
            System.out.println(line.trim() + " -> " + callbackContext.getResults());
            String now = screen(activity);
            // Printing only on a change keeps a lingering toast or window from being reported
            // again after every later call.
            if (!now.equals(shown)) {
                System.out.println("  screen:" + (now.isEmpty() ? " the page alone" : now));
                shown = now;
            }
        }
    }

    /** Makes the WebView's database store when it is missing, as the page's openDatabase does on a device. */
    public static File makeDatabaseStore(Activity activity) {
        // Only the directory tree is made here; mkdirs on file__0 also creates store and its
        // parents.
        File store = new File("/data/data/" + activity.getPackageName() + "/app_webview/databases");
        new File(store, "file__0").mkdirs();
        // CREATE TABLE IF NOT EXISTS leaves an index left by an earlier run, and its rows, as they
        // are.
        SQLiteDatabase index = SQLiteDatabase.openOrCreateDatabase(new File(store, "Databases.db"), null);
        index.execSQL("CREATE TABLE IF NOT EXISTS Databases (id INTEGER PRIMARY KEY AUTOINCREMENT, origin TEXT,"
                + " name TEXT, description TEXT, estimated_size INTEGER)");
        index.close();
        return store;
    }

    /** Lets the main looper run until it has been quiet for half a second. */
    private static void settle() throws InterruptedException {
        // Counts idle checks in a row, 100 ms apart, and a busy check resets the count. Idle,
        // idle, busy, then five idle checks take eight rounds, about 0.8 s, and work that keeps
        // arriving keeps it waiting.
        for (int quiet = 0; quiet < 5; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    /** What the app shows over the page: windows, notifications, the last toast, an app it started. */
    private static String screen(Activity activity) {
        // Each part ends with ';', and an empty result means nothing is shown over the page.
        StringBuilder screen = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that were shown and later dismissed fail this check and are left out.
            if (dialog.isShowing()) {
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                screen.append(" window at ").append(lp.x).append(',').append(lp.y)
                        .append(' ').append(lp.width).append('x').append(lp.height).append(';');
            }
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            // Inflates the notification's custom layout and reads its down_tv text, so each
            // notification is expected to carry that layout.
            View view = notification.contentView.apply(activity, null);
            screen.append(" notification ").append(((TextView) view.findViewById(R.id.down_tv)).getText()).append(';');
        }
        // The latest toast keeps being reported on later calls until another toast replaces it.
        if (ShadowToast.getLatestToast() != null) {
            screen.append(" toast ").append(ShadowToast.getTextOfLatestToast()).append(';');
        }
        // getNextStartedActivity takes the intent off Robolectric's queue, so an app start is
        // reported on the call that made it and not again.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            // An explicit intent gives its component's package; any other intent gives the package
            // set on it.
            screen.append(" started ").append(started.getComponent() != null
                    ? started.getComponent().getPackageName() : started.getPackage()).append(';');
        }
        return screen.toString();
    }
}
