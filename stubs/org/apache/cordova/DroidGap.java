// Stand-in for Cordova 2.x (no registry serves it in this form): the activity that shows the book's pages in its WebView.
package org.apache.cordova;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.apache.cordova.api.CordovaInterface;

public class DroidGap extends Activity implements CordovaInterface {
    public WebView appView;
    private FrameLayout root;

    @Override
    public Activity getActivity() {
        return this;
    }

    public void setIntegerProperty(String name, int value) {
        getIntent().putExtra(name, value);
    }

    /** Makes appView and shows it. */
    public void init() {
        appView = new WebView(this);
        root = new FrameLayout(this);
        root.addView(appView);
        setContentView(root);
    }

    /** Shows the "splashscreen" drawable for time ms, then the page. */
    public void loadUrl(final String url, int time) {
        final ImageView splash = new ImageView(this);
        splash.setImageResource(getIntent().getIntExtra("splashscreen", 0));
        splash.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(splash);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                root.removeView(splash);
                appView.loadUrl(url);
            }
        }, time);
    }
}
