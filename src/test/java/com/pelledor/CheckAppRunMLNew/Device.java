/*
 * Sets the shadowed phone and package state that the tests read back through the app. setDeviceId
 * grants READ_PHONE_STATE before setting the ID, installBms registers a launcher activity, and
 * bmsRunningAt replaces the whole process list.
 */
package com.pelledor.CheckAppRunMLNew;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Plays the device through Robolectric's shadows: the phone's ID, and com.bolyminnew.bms's install and process. */
final class Device
{
	static final String BMS="com.bolyminnew.bms";

	static void setDeviceId(String strDeviceId)
	{
		Application app=RuntimeEnvironment.getApplication();
		// Without this permission the ID can't be read from TelephonyManager.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(strDeviceId);
	}

	static void installBms()
	{
		// A MAIN/LAUNCHER filter on this activity lets the package manager resolve a launch intent
		// for the package.
		ComponentName bmsMain=new ComponentName(BMS,BMS+".MainActivity");
		IntentFilter launcher=new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(bmsMain);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(bmsMain,launcher);
	}

	/** The running processes: the watchdog's own, and com.bolyminnew.bms at the given importance (0: none). */
	static void bmsRunningAt(int iImportance)
	{
		Application app=RuntimeEnvironment.getApplication();
		List<RunningAppProcessInfo> processes=new ArrayList<>();
		// The watchdog's own process is always listed, in the foreground.
		processes.add(process(app.getPackageName(),RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
		if(iImportance!=0)
		{
			processes.add(process(BMS,iImportance));
		}
		// Each call replaces the previous list, so later calls model a change of state.
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(processes);
	}

	private static RunningAppProcessInfo process(String strName,int iImportance)
	{
		// pid 1, with the name as its only package.
		RunningAppProcessInfo info=new RunningAppProcessInfo(strName,1,new String[]{strName});
		info.importance=iImportance;
		return info;
	}
}
