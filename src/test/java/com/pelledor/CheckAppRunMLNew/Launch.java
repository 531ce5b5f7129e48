package com.pelledor.CheckAppRunMLNew;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app on Robolectric, which does the host's part: run with mvn -q test -Dtest=Launch
 * [-Dseconds=75]. The device has com.bolyminnew.bms installed and not running; the app reports to
 * the web service that its manifest names (stubs/WebService.java here).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream=System.out;
		Application app=RuntimeEnvironment.getApplication();
		Device.installBms();
		Device.bmsRunningAt(0);
		Device.setDeviceId("356938035643809");

		// A tap on the app's icon opens MainActivity, which asks for CheckService: Android starts it.
		Robolectric.buildActivity(MainActivity.class,app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		Intent service;
		while((service=shadowOf(app).getNextStartedService())==null)
		{
			Thread.sleep(100);
		}
		Robolectric.buildService(CheckService.class,service).create().startCommand(0,1);

		long lEnd=System.currentTimeMillis()+Long.getLong("seconds",75)*1000;
		while(System.currentTimeMillis()<lEnd)
		{
			Intent launch=shadowOf(app).getNextStartedActivity();
			if(launch!=null)
			{
				System.out.println("Device: launched "+launch+" run="+launch.getBooleanExtra("run",false));
				Device.bmsRunningAt(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
			}
			Thread.sleep(100);
		}
	}
}
