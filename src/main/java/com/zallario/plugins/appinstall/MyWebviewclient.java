/*
 * WebView client that hides a supplied progress layout once a page finishes loading; the layout is
 * only made invisible, so it keeps its space.
 */
package com.zallario.plugins.appinstall;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class MyWebviewclient extends WebViewClient {  
	private LinearLayout progress;  //loading加载载入进度条  
	
	public MyWebviewclient(LinearLayout progress) {  
		this.progress = progress;  
	}
	
	@Override  
	public void onPageFinished(WebView view, String url) {  
		super.onPageFinished(view, url);  
		progress.setVisibility(View.INVISIBLE);//关闭  
	}
}
