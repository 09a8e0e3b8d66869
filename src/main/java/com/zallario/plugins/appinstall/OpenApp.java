/*
 * Launches the first app in the list from getAppPackageName.getAllApps whose label contains a
 * given name, and reports whether one was found. Labels are compared upper-cased, and the loop
 * stops at the first match.
 */
package com.zallario.plugins.appinstall;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class OpenApp {
	String insertAppinfo;
	List<PackageInfo> appList = null;
	PackageManager pm;
	Context context = null;
	String appName;
	String pkgName;

	public boolean open(Context context, String insertAppName) {
		appList = getAppPackageName.getAllApps(context);
		pm = context.getPackageManager();
		for (int i = 0; i < appList.size(); i++) {
			PackageInfo pakageinfo = appList.get(i);
			appName = pm.getApplicationLabel(pakageinfo.applicationInfo).toString().toUpperCase();
			Log.d("appName", appName);
			pkgName = pakageinfo.packageName;
			// Both sides are upper-cased, so "note" matches a label such as "My Notes".
			if (appName.contains(insertAppName.toUpperCase())) {

				Intent intent = pm.getLaunchIntentForPackage(pkgName);

				context.startActivity(intent);
				break;
			} else if (i == appList.size() - 1 && !appName.contains(insertAppName)) {
				return false;
			}
		}
		return true;
	}
}
