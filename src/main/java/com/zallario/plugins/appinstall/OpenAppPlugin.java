/*
 * Cordova plugin that opens another installed app by name. For "openAppAction" it reads the name
 * from the first argument and hands it to OpenApp with the current activity as context. It then
 * answers the callback with OK, a not-found error or an argument error; any other action gets
 * INVALID_ACTION.
 */
package com.zallario.plugins.appinstall;

import android.content.Context;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenAppPlugin extends CordovaPlugin{

	public static final String OPENAPP_ACTION = "openAppAction";

	private Context context;
	private String appName;

	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		// Stays false unless an app was launched, so execute returns false for not-found,
		// bad-argument and unknown-action calls alike, even though each of them has already sent
		// an error result.
		boolean isSuccess = false;
		context = this.cordova.getActivity();

		if (OPENAPP_ACTION.equals(action)) {
			try {
				appName = args.getString(0);
				OpenApp app = new OpenApp();
				if (app.open(context, appName)){
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
					callbackContext.sendPluginResult(pluginResult);
					callbackContext.success();
					isSuccess = true;
				}else{
					PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,"未找到应用");
					callbackContext.sendPluginResult(pluginResult);
					callbackContext.error("未找到应用");
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
				callbackContext.sendPluginResult(pluginResult);
				callbackContext.error("应用打开失败");
			}
		} else {
			PluginResult pluginResult = new PluginResult(
					PluginResult.Status.INVALID_ACTION);
			callbackContext.sendPluginResult(pluginResult);
			callbackContext.error("无效的动作");
		}
		return isSuccess;
	}

	

}
