// Stand-in for Cordova 2.x (no registry serves it in this form): what a plugin reaches the app through.
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
