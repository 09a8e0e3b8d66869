/*
 * Registers two fake apps, each with a launcher activity, in Robolectric's package manager, then
 * calls openAppAction. It checks that part of a label in another letter case starts the matching
 * app, that a name no label contains is refused without starting anything, and that a call with no
 * name fails.
 */
package com.zallario.plugins.appinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zallario.ebook.BBKLYY12790.BBKLYY12790Activity;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class OpenAppPluginTest {
    private final OpenAppPlugin plugin = new OpenAppPlugin();
    private final CallbackContext callback = new CallbackContext("OpenAppPlugin1");
    private BBKLYY12790Activity activity;

    @Before
    public void installTwoApps() {
        activity = Robolectric.buildActivity(BBKLYY12790Activity.class).setup().get();
        plugin.initialize(activity);
        install("com.example.reader", "Book Reader");
        install("com.example.music", "Music Box");
    }

    /**
     * Each app gets a label and a main activity with a MAIN/LAUNCHER filter, so a query for
     * launchable activities can find it.
     */
    private void install(String packageName, String label) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the label returned without looking up any resources.
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // The activity has to exist before the intent filter can be attached to it.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void partOfALabelInAnotherCaseStartsThatApp() {
        // rEaD matches Book Reader when case is ignored, and does not match Music Box.
        assertTrue(plugin.execute("openAppAction", new JSONArray().put("rEaD"), callback));
        assertEquals("[OK]", callback.getResults().toString());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.reader", started.getComponent().getPackageName());
    }

    @Test
    public void aNameThatNoAppHasIsRefused() {
        // Chess occurs in neither label.
        assertFalse(plugin.execute("openAppAction", new JSONArray().put("Chess"), callback));
        assertEquals("[ERROR 未找到应用]", callback.getResults().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCallWithNoNameFails() {
        assertFalse(plugin.execute("openAppAction", new JSONArray(), callback));
        // the first result, an ERROR without a message, finishes the callback before error("应用打开失败")
        assertEquals("[ERROR]", callback.getResults().toString());
    }
}
