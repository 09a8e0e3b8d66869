/*
 * Cordova plugin that the web layer calls to prepare content and to read protected chapters. The
 * startup action stops other background processes and installs the content database through
 * DataBaseHelper. It then copies bundled gallery media to external storage on a new thread, and
 * getPercent reports that copy's progress from two static counters the thread writes. getChapter
 * reads an encrypted asset, decrypts it with AES/CBC and returns the text through the theRetStr
 * field; the remaining actions echo their input or return fixed values.
 */
package com.zallario.plugins.init;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class XxtebookInit extends Plugin {
	private static final int INITIALIZING = 1;
	/**
	 * Progress counters written by the copy thread and read by getPercent; they count files, not
	 * bytes, and because they are static every plugin instance shares them.
	 */
	private static int totalVideoSize = 0;
	private static int copyVideoSize = 0;
	SQLiteDatabase myDb = null;
	String path = null;
	String dbName = null;
	/**
	 * The platform-default bytes of these strings become the AES key and IV in getChapterImpl; the
	 * key must come to 16, 24 or 32 bytes and the IV to 16, or getCypher throws.
	 */
	String skey = "PLACEHOLDER_KEY_";
	String ivx = "PLACEHOLDER_IV__";
	/**
	 * Written by getChapterImpl and read right afterwards by execute to build the result.
	 */
	String theRetStr = null;
	
	private String startupCallbackId = "";
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
	    PluginResult resultPlugin;
		try {
	    	String result = "";
	    	if (action.equals("update")) {
	    		// Echoes the first argument back unchanged.
	    		result = data.getString(0);
	    		resultPlugin = new PluginResult(PluginResult.Status.OK, result);
	       	} else if (action.equals("startup")) {
				DataBaseHelper myDbHelper = new DataBaseHelper(cordova.getActivity());
				try{
					// Other processes are stopped before the database copy; an IOException from
					// createDataBase returns an error before the media thread is started.
					killAll(cordova.getActivity());
					myDbHelper.createDataBase();
					// The gallery videos are copied on a background thread; getPercent follows it.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								scanVideoFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}).start();
				} catch(IOException e) {
					return new PluginResult(PluginResult.Status.ERROR, "Unable to create database");
				}
				
				// keepCallback leaves the JavaScript callback registered after this first
				// INITIALIZING result; its id is kept in startupCallbackId.
				resultPlugin = new PluginResult(PluginResult.Status.OK, INITIALIZING);
				resultPlugin.setKeepCallback(true);	 
				startupCallbackId = callbackId;
	    		
	       	} else if (action.equals("getPercent")) {
	       		int p = 0;
	       		// Before the copy thread sets a total, the result is 0 with no division by zero; 1
	       		// of 4 files copied gives 0.25 * 100 = 25.
	       		if(totalVideoSize!=0){
	       			float percent = (float)(copyVideoSize)/(totalVideoSize);
	       			p = (int)(percent*100);
	       		}
	       		resultPlugin = new PluginResult(PluginResult.Status.OK, p);
	       		Log.i("进度————————", String.valueOf(p));
	       	}else if (action.equals("getInfo")) {
	    		result = "info";
	    		resultPlugin = new PluginResult(PluginResult.Status.OK, result);
	       	}
	    	else if (action.equals("getChapter")) {
	    		String fileId = data.getString(0);
	    		resultPlugin = null;
	    		if(fileId != null){
	    			try {
						// Any failure, including a missing asset, a bad key or a padding error,
						// becomes a JSON_EXCEPTION result.
						getChapterImpl(fileId);
						resultPlugin = new PluginResult(PluginResult.Status.OK, theRetStr);
					} catch (Exception e) {
						resultPlugin = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
					}
	    		}
	    		
	       	}else {
	    		// Unknown actions succeed with an empty string.
	    		resultPlugin = new PluginResult(PluginResult.Status.OK, result);
	    	}
	    	
		} catch (JSONException e) {
	      e.printStackTrace();
	      resultPlugin = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
	    }
	    return resultPlugin;
	}

	private void getChapterImpl(String fileId) throws Exception {
		// Encrypted assets carry an extra trailing "e": fileId ch1.html reads
		// www/content/ch1.htmle.
		String filename = "www/content/"+fileId+"e";
		SecretKeySpec theSpec = new SecretKeySpec(skey.getBytes(),"AES"); 
		IvParameterSpec theIvSpec = new IvParameterSpec(ivx.getBytes());
		Cipher theCypher = getCypher(theSpec, theIvSpec,Cipher.DECRYPT_MODE);
		InputStream myInput = ctx.getAssets().open(filename);
		ByteArrayOutputStream inBuffer = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer))>0){
				inBuffer.write(buffer, 0, length);
			}
		} finally {
			myInput.close();
		}
		// The whole file is buffered in memory and decrypted in one doFinal call, which also
		// checks and strips the PKCS5 padding.
		byte[] outBuffer = theCypher.doFinal(inBuffer.toByteArray());
		try{
			theRetStr = new String(outBuffer,"UTF-8");
		}catch (Exception e) {
		}
	}
	/**
	 * Wraps the checked exceptions of lookup and init in RuntimeException with a short message;
	 * cmd is a Cipher mode such as DECRYPT_MODE.
	 */
	public static Cipher getCypher (SecretKeySpec theSpec, IvParameterSpec theIvSpec, int cmd)throws RuntimeException {
		Cipher theCypher = null;
		try{
			theCypher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException ex){
			throw new RuntimeException("invalid algorithm",ex);
		} catch (NoSuchPaddingException ex){
			throw new RuntimeException("invalid padding",ex);
		}	
		try{
			theCypher.init(cmd, theSpec, theIvSpec);
		} catch (InvalidKeyException ex){
			throw new RuntimeException("invalid key",ex);
		} catch (InvalidAlgorithmParameterException ex){
			throw new RuntimeException("invalid algorithm parameter.",ex);
		}	
		return theCypher;
	}
	
	private void scanVideoFile() throws IOException{
		// Reset first, so a repeated startup reports progress from zero.
		totalVideoSize = 0;
		copyVideoSize = 0;
		String sourcePath = "www/content/gallery";
		String templatePath= "/sdcard/appcarrier/magazine/";
		String[] videoFiles = ctx.getAssets().list(sourcePath);
		List<String> fileList = new ArrayList<String>();
		for(String s:videoFiles){
			if(s.endsWith(".mp4")||s.endsWith(".mp3")||s.endsWith(".flv")){
				fileList.add(s);
			}
		}
		
		totalVideoSize =fileList.size();
		File templatePathFile = new File(templatePath);
		if(!templatePathFile.exists()){
			templatePathFile.mkdirs();
		}
		for(String s:fileList){
			File savePathFile = new File(templatePath+s);
			// A file that already exists under the same name is skipped without checking its size,
			// and it does not raise the copied count.
			if(!savePathFile.exists()){
				copyVideoFile(sourcePath+"/"+s,templatePath+s);
				copyVideoSize++;
			}
		}
		// Forced to the total at the end, so getPercent reaches 100 even when files were skipped.
		// For example, 4 files with 3 already present counts up to 1, then jumps to 4.
		copyVideoSize = totalVideoSize;
	}
	
	public void killAll(Context context){
		ActivityManager  mActivityManager = (ActivityManager ) context.getSystemService(Context.ACTIVITY_SERVICE);  
	    List<RunningAppProcessInfo> appProcessList = mActivityManager.getRunningAppProcesses(); 
	    String packageName = context.getApplicationInfo().processName;
	    for (RunningAppProcessInfo appProcess : appProcessList) {
	    	String processName = appProcess.processName;  
	          
	        // Asks the system to stop the background processes of every running app except this
	        // one and a fixed set of excluded process names; this needs the
	        // KILL_BACKGROUND_PROCESSES permission.
	        if ( (processName.equals(packageName)==false)
	        	 &&(processName.equals("com.zallario.learningcenter")==false)
	        	 &&(processName.equals("com.zallario.whitelist")==false)
	        	 &&(processName.equals("com.android.launcher")==false)
	        	 &&(processName.equals("com.android.systemui")==false)
	        	 &&(processName.equals("com.teslacoilsw.launcher")==false)) {       	 
	        	mActivityManager.killBackgroundProcesses(processName);
	        }
	     }	
	    
	}	
	
	
	private void copyVideoFile(String infile, String outfile) throws IOException{
		//Open the asset as the input stream
		InputStream myInput = ctx.getAssets().open(infile);
		//Open the target file as the output stream
		try {
			// Same byte copy as DataBaseHelper.copyDataBase: an existing target is overwritten and
			// a missing folder throws.
			OutputStream myOutput = new FileOutputStream(outfile);
			try {
				//transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer))>0){			
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
			} finally {
				//Close the streams
				myOutput.close();
			}
		} finally {
			myInput.close();
		}

	}
}
