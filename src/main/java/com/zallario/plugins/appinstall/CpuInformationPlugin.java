package com.zallario.plugins.appinstall;

import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class CpuInformationPlugin extends CordovaPlugin{

	static String GETCPUCORENUMBER_ACTIONSTRING = "getCpuCoreNumber";
	static String Tag;
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		if(GETCPUCORENUMBER_ACTIONSTRING.equals(action)){
			String CoreNumberString = String.valueOf(getNumCores());
			PluginResult  pluginResult = new PluginResult(PluginResult.Status.OK, CoreNumberString);
			callbackContext.sendPluginResult(pluginResult);
			callbackContext.success();
			return true;
		}else{
			PluginResult  pluginResult = new PluginResult(PluginResult.Status.ERROR);
			callbackContext.sendPluginResult(pluginResult);
			callbackContext.error("程序故障，请重试！");
			return false;
		}
	}
	
	private int getNumCores() {
	    //Private Class to display only CPU devices in the directory listing
	     class CpuFilter implements FileFilter {
	        @Override
	        public boolean accept(File pathname) {
	            //Check if filename is "cpu", followed by a single digit number
	            if(Pattern.matches("cpu[0-9]", pathname.getName())) {
	                return true;
	            }
	            return false;
	        }      
	    }
	     int CPUCount = 0;
	    try {
	        //Get directory containing CPU info
	        File dir = new File("/sys/devices/system/cpu/");
	        //Filter to only list the devices we care about
	        File[] files = dir.listFiles(new CpuFilter());
	        Log.d(Tag, "CPU Count: "+files.length);
	        //Return the number of cores (virtual CPU devices)
	        CPUCount = files.length;
	    } catch(Exception e) {
	        //Print exception
	        Log.d(Tag, "CPU Count: Failed.");
	        e.printStackTrace();
	    }
	    return CPUCount;
	}

}
