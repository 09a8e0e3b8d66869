/*
 * Lists the packages the device's package manager reports as installed, passing flags 0 so that no
 * extra package details are requested.
 */
package com.zallario.plugins.appinstall;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public class getAppPackageName {

	// 设备上已安装的应用
	public static List<PackageInfo> getAllApps(Context context) {
		return context.getPackageManager().getInstalledPackages(0);
	}
}
