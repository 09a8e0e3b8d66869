// Stand-in for Cordova 2.x (no registry serves it in this form): one exec() call's way back to the page.
package org.apache.cordova.api;

import java.util.ArrayList;
import java.util.List;

public class CallbackContext {
    private final String callbackId;
    private final List<PluginResult> results = new ArrayList<PluginResult>();
    private boolean finished = false;

    public CallbackContext(String callbackId) {
        this.callbackId = callbackId;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    /** What reached the page, in order. */
    public synchronized List<PluginResult> getResults() {
        return new ArrayList<PluginResult>(results);
    }

    /** The first result that does not keep the callback finishes it; later ones are dropped. */
    public synchronized void sendPluginResult(PluginResult pluginResult) {
        if (finished) {
            return;
        }
        results.add(pluginResult);
        finished = !pluginResult.getKeepCallback();
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
