/*
 * Shows a web page in a floating dialog when an open broadcast arrives and removes it on a close
 * broadcast. onReceive takes the activity from a static field of BBKLYY12790Activity, then openWeb
 * builds a WebView in the inflated layout, sizes the window from intent extras and shows it. The
 * dialog, webView and openFlag are static and shared by all instances, so the receiver that closes
 * the page may differ from the one that opened it.
 */
package com.zallario.plugins.appinstall;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zallario.ebook.BBKLYY12790.BBKLYY12790Activity;
import com.zallario.ebook.BBKLYY12790.R;

class WebBroadCast extends BroadcastReceiver {
	public static final String MODE = "1";//窗口可获得焦点的显示模式
	public static Dialog dialog;
	public static Activity activity;
	public static WebView webView;
	/**
	 * WebPlugin's flag action reads this; it is set on open and cleared by close, the close button
	 * and cancel.
	 */
	public static boolean openFlag = false;
	@Override
	public void onReceive(Context context, Intent intent) {
		activity = BBKLYY12790Activity.activity;
		if ("android.web.open".equals(intent.getAction())) {
			// A second open while a dialog is showing is ignored, though openFlag is still set.
			if (dialog == null || !dialog.isShowing()) {
				openWeb(intent);
				openFlag = true;
			}
		} else if ("android.web.close".equals(intent.getAction())) {
			closeDialog();
			openFlag = false;
		}
	}

	private void openWeb(Intent intent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View contentView = inflater.inflate(R.layout.web, null);
		LinearLayout webLayout = (LinearLayout) contentView.findViewById(R.id.webLayout);
		// A new WebView, built from the application context, is made for each open.
		webView = new WebView(activity.getApplicationContext());
		webLayout.addView(webView);

		ImageView close = (ImageView) contentView.findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
				openFlag = false;
			}
		});
		LinearLayout progress = (LinearLayout) contentView.findViewById(R.id.progress);
		String url = intent.getStringExtra("url");
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(PluginState.ON_DEMAND);
		webSettings.setGeolocationEnabled(false);
		MyWebviewclient client = new MyWebviewclient(progress);
		webView.setWebViewClient(client);
		webView.loadUrl(url);
		// 设定窗口
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(contentView);
		// Cancel, such as from the back key, destroys the WebView as closeDialog does and also
		// clears openFlag.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				webView.destroy();
				openFlag = false;
			}
		});
		Window mwindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mwindow.getAttributes();

		// Missing extras fall back to position 0,0 and a 480 by 320 window.
		int left = intent.getIntExtra("left", 0);
		int top = intent.getIntExtra("top", 0);
		int height = intent.getIntExtra("height", 320);
		int width = intent.getIntExtra("width", 480);
		String mode = intent.getStringExtra("mode");
		lp.x = left;
		lp.y = top;
		lp.height = height;
		lp.width = width;
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		// Only mode "1" keeps the window focusable so the page can take key input; any other
		// value, including none, replaces all window flags with FLAG_NOT_FOCUSABLE.
		if(!MODE.equals(mode)){
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}
		mwindow.setAttributes(lp);
		dialog.show();
	}

	/**
	 * The WebView is destroyed before the dialog is dismissed; nothing happens when no dialog is
	 * showing.
	 */
	private void closeDialog() {
		if (dialog != null && dialog.isShowing()) {
			webView.destroy();
			dialog.dismiss();
		}
	}
}
