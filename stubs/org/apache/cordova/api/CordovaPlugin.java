// Stand-in for Cordova 2.x (no registry serves it in this form): the plugin that the page's exec() reaches.
package org.apache.cordova.api;

import org.json.JSONArray;

public abstract class CordovaPlugin {
    public CordovaInterface cordova;

    /** Binds the plugin to the running app; the bridge calls it once, before the first execute. */
    public void initialize(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    /** Answers on callbackContext; false when the action is not known. */
    public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext);
}
