/*
 * Checks that getCpuCoreNumber answers with the number of CPU entries, counted here from the
 * host's /sys/devices/system/cpu, and that an unknown action answers ERROR with execute returning
 * false.
 */
package com.zallario.plugins.appinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallario.ebook.BBKLYY12790.BBKLYY12790Activity;

import java.io.File;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CpuInformationPluginTest {
    private final CpuInformationPlugin plugin = new CpuInformationPlugin();
    private final CallbackContext callback = new CallbackContext("CpuInformationPlugin1");

    @Before
    public void bind() {
        plugin.initialize(Robolectric.buildActivity(BBKLYY12790Activity.class).setup().get());
    }

    @Test
    public void getCpuCoreNumberCountsTheCpuEntries() {
        // cpu[0-9] matches cpu0 to cpu9 but not cpufreq, cpuidle or cpu10, so the count covers
        // single-digit core entries only.
        int cores = new File("/sys/devices/system/cpu").list((dir, name) -> name.matches("cpu[0-9]")).length;
        assertTrue(plugin.execute("getCpuCoreNumber", new JSONArray(), callback));
        assertEquals("[OK " + cores + "]", callback.getResults().toString());
    }

    @Test
    public void anUnknownActionAnswersError() {
        // No such action exists, so execute returns false and the callback holds a bare ERROR.
        assertFalse(plugin.execute("nope", new JSONArray(), callback));
        assertEquals("[ERROR]", callback.getResults().toString());
    }
}
