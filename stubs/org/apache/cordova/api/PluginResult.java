// Stand-in for Cordova 2.x (no registry serves it in this form): a plugin's answer to the page.
package org.apache.cordova.api;

public class PluginResult {
    /**
     * Only four statuses; Cordova's Status also has NO_RESULT and exception kinds such as
     * CLASS_NOT_FOUND_EXCEPTION and IO_EXCEPTION.
     */
    public enum Status { OK, INVALID_ACTION, JSON_EXCEPTION, ERROR }

    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    /**
     * Leaves the message null, so toString prints only the status name; Cordova instead fills in
     * the status's default message.
     */
    public PluginResult(Status status) {
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public PluginResult(Status status, int i) {
        this(status, String.valueOf(i));
    }

    public PluginResult(Status status, boolean b) {
        this(status, String.valueOf(b));
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public void setKeepCallback(boolean b) {
        keepCallback = b;
    }

    @Override
    public String toString() {
        return message == null ? status.name() : status + " " + message;
    }
}
