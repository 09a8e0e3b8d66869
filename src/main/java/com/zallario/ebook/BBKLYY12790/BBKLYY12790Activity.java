/*
 * Launch activity that shows a splash image, starts the Cordova web view, turns on plugins in it
 * and loads the bundled start page, then sets the window to fullscreen; the static field holds the
 * running instance.
 */
package com.zallario.ebook.BBKLYY12790;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;

import org.apache.cordova.DroidGap;

public class BBKLYY12790Activity extends DroidGap {

    public static Activity activity;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        activity = this;
        super.setIntegerProperty("splashscreen", R.drawable.splash);
        super.onCreate(savedInstanceState);
        super.init();
        appView.getSettings().setPluginState(WebSettings.PluginState.ON);
        super.loadUrl("file:///android_asset/www/index.html", 1500);
        // The mask covers both flags but the value has only FULLSCREEN, so fullscreen is set and
        // FORCE_NOT_FULLSCREEN is cleared.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

    }
}
