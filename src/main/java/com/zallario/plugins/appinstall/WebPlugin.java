/*
 * Gives JavaScript open, close and flag actions for the floating web dialog. open and close change
 * no views here: each sends an ordered broadcast limited to the app's own package, with a new
 * WebBroadCast as final receiver that does the work. flag reads WebBroadCast's static openFlag.
 */
package com.zallario.plugins.appinstall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class WebPlugin extends CordovaPlugin {
	public static final String ACTION_OPEN = "open";
	public static final String ACTION_CLOSE = "close";
	public static final String ACTION_FLAG = "flag";

	/**
	 * Known actions return true, even when open's arguments fail to parse; only an unknown action
	 * returns false with an ERROR result.
	 */
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
		Log.e("WebPlugin", "Plugin Called");
		if (ACTION_OPEN.equals(action)) {
			try {
				// Arguments come as url, left, top, height, width, mode; fewer than six or a wrong
				// type throws JSONException.
				String url = data.getString(0);
				int left = data.getInt(1);
				int top = data.getInt(2);
				int height = data.getInt(3);
				int width = data.getInt(4);
				String mode = data.getString(5);
				Intent intent = new Intent("android.web.open");
				intent.putExtra("left", left);
				intent.putExtra("top", top);
				intent.putExtra("height", height);
				intent.putExtra("width", width);
				intent.putExtra("url", url);
				intent.putExtra("mode", mode);
				intent.setPackage(cordova.getActivity().getPackageName());
				// 以WebBroadCast作为最终接收者发送有序广播
				BroadcastReceiver hintReceiver = new WebBroadCast();
				// The final receiver gets the intent even when no other receiver is registered;
				// the "play" reply below is sent without waiting for the dialog to appear.
				cordova.getActivity().sendOrderedBroadcast(intent, null, hintReceiver, null, Activity.RESULT_OK, null, null);
				Log.i("", "");
				PluginResult result = new PluginResult(Status.OK, "play");
				callbackContext.sendPluginResult(result);
				callbackContext.success();
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				PluginResult result = new PluginResult(Status.ERROR);
				callbackContext.sendPluginResult(result);
				callbackContext.error("");
				return true;
			}
		} else if (ACTION_CLOSE.equals(action)) {
			// No extras are needed, since the receiver closes whatever dialog is showing.
			Intent intent = new Intent("android.web.close");
			intent.setPackage(cordova.getActivity().getPackageName());
			BroadcastReceiver hintReceiver = new WebBroadCast();
			cordova.getActivity().sendOrderedBroadcast(intent, null, hintReceiver, null, Activity.RESULT_OK, null, null);
			Log.i("", "");
			PluginResult result = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		} else if (ACTION_FLAG.equals(action)) {
			Log.i("", "");
			// Reports the receiver's last recorded state rather than checking the dialog itself.
			PluginResult result = new PluginResult(Status.OK, WebBroadCast.openFlag);
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		}
		PluginResult result = new PluginResult(Status.ERROR);
		callbackContext.sendPluginResult(result);
		callbackContext.error("");
		Log.i("", "");
		return false;
	}

}
