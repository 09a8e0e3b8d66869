// Stand-in for Cordova 2.x (no registry serves it in this form): the legacy plugin, whose execute returns its result.
package org.apache.cordova.api;

import android.content.Context;

import org.json.JSONArray;

public abstract class Plugin extends CordovaPlugin {
    public Context ctx;

    @Override
    public void initialize(CordovaInterface cordova) {
        super.initialize(cordova);
        ctx = cordova.getActivity();
    }

    public abstract PluginResult execute(String action, JSONArray args, String callbackId);

    /** The returned result goes to the callback. */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        PluginResult result = execute(action, args, callbackContext.getCallbackId());
        if (result != null) {
            callbackContext.sendPluginResult(result);
        }
        return true;
    }
}
