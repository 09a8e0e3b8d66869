/*
 * Cordova plugin that drives the drawing pad by broadcasting intents to TabletOpenReceiver.
 * "openAction" packs eight JSON arguments into a "tablet.open" intent and keeps its callback for
 * later. "closeAction" sends "tablet.close" and answers OK at once.
 */
package com.zallario.plugins.appinstall;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class TabletPlugin extends CordovaPlugin {
	public static final String ACTION_OPEN = "openAction";// 打开画板
	public static final String ACTION_CLOSE = "closeAction";// 关闭画板
	public PluginResult pluginResult;
	/**
	 * Replaced on each successful open; the pad's close button sends OK through it, so a later
	 * open replaces the callback the button answers.
	 */
	public CallbackContext publicCallbackContext;
	
	public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) {
		Log.e("WebPlugin", "Plugin Called");
		if (ACTION_OPEN.equals(action)) {
			try {
				// Arguments are positional: path, file name, bitmap width and height, then window
				// left, top, width and height; a missing or non-numeric entry throws
				// JSONException.
				String path = data.getString(0);
				String fileName = data.getString(1);
				int BitmapWidth = data.getInt(2);
				int BitmapHeight = data.getInt(3);
				int left = data.getInt(4);
				int top = data.getInt(5);
				int width = data.getInt(6);
				int height = data.getInt(7);
				
				Intent intent = new Intent("tablet.open");
				intent.putExtra("path", path);
				intent.putExtra("fileName", fileName);
				intent.putExtra("BitmapWidth", BitmapWidth);
				intent.putExtra("BitmapHeight", BitmapHeight);
				intent.putExtra("left", left);
				intent.putExtra("top", top);
				intent.putExtra("height", height);
				intent.putExtra("width", width);
				// A fresh receiver per call, passed as the ordered broadcast's final result
				// receiver so it gets the intent without being registered; linking it back lets
				// its close button reach publicCallbackContext.
				TabletOpenReceiver hintReceiver = new TabletOpenReceiver();
				hintReceiver.setTabletPlugin(this);
				this.cordova.getActivity().sendOrderedBroadcast(intent, null,
						hintReceiver, null, Activity.RESULT_OK, null, null);
				Log.i("tablet", "openAction");
				publicCallbackContext = callbackContext;
				return true;
			} catch (JSONException e1) {
				e1.printStackTrace();
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
				callbackContext.sendPluginResult(pluginResult);
				callbackContext.error("画板打开失败！");
				return true;
			}
		} else if (ACTION_CLOSE.equals(action)) {
			Intent intent = new Intent("tablet.close");
			TabletOpenReceiver hintReceiver = new TabletOpenReceiver();
			hintReceiver.setTabletPlugin(this);
			this.cordova.getActivity().sendOrderedBroadcast(intent, null,
					hintReceiver, null, Activity.RESULT_OK, null, null);
			Log.i("tablet", "closeAction");
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
			callbackContext.sendPluginResult(pluginResult);
			callbackContext.success();
			return true;
		}
		// Unknown actions return false without sending any result.
		return false;
	}
}
