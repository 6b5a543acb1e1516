/*
 * Application subclass that, on start, sets up the crash handler with the application context and
 * sends earlier reports. It then compares the version code saved in default shared preferences
 * with the installed one. If they differ, it deletes the local cache home directory and saves the
 * new code. It also keeps one Location that any component reaching the application object can read
 * or replace.
 */
package com.neusoft.app.bandao.commons;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.preference.PreferenceManager;

import com.neusoft.app.bandao.commons.exception.CrashHandler;
import com.neusoft.app.bandao.utils.CommonUtil;
import com.neusoft.app.bandao.utils.LocalCacheUtil;

public class CrashApplication extends Application {
	/**
	 * Stays null until setLastLocation is called; nothing in this class fills it.
	 */
	private Location lastLocation = null;

	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		crashHandler.sendPreviousReportsToServer();
		checkVersion();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public void setLastLocation(Location lastLocation) {
		this.lastLocation = lastLocation;
	}

	// Clears the local cache when the installed version code changes
	private void checkVersion() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// A missing key reads as 0, so a first run normally counts as a version change.
		int oldVersion = prefs.getInt("version_code", 0);
		// Kept as 1 only when the package lookup throws NameNotFoundException, which is swallowed.
		int newVersion = 1;
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			newVersion = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Example: stored 3, installed 4 gives a cache wipe and writes 4; the next start sees 4
		// equals 4 and does nothing.
		if (newVersion != oldVersion) {
			CommonUtil.deleteFile(LocalCacheUtil
					.getHomeDir(getApplicationContext()));
			SharedPreferences.Editor pEdit = prefs.edit();
			pEdit.putInt("version_code", newVersion);
			// commit writes synchronously, so the new code is stored before onCreate returns.
			pEdit.commit();
		}
	}

}
