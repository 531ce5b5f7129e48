/*
 * Drives CheckService in real time against a CaptureServer. Each test sets com.bolyminnew.bms's
 * install state and process importance through Device, starts the service, and sleeps to fixed
 * offsets with at(). It then reads the started activities from the shadow application and the
 * forms from the server. Offsets fall between checks: for example, 13 s comes after the 10 s check
 * and before the 20 s one.
 */
package com.pelledor.CheckAppRunMLNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * CheckService's jobs with the service's own timings: the first check 10 s after the start request,
 * then one every 10 s. Each test plays the device and reads what the service started and posted.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckServiceTest
{
	/**
	 * Heartbeat forms must carry exactly this ID.
	 */
	private static final String DEVICE_ID="356938035643809";
	private Application app;
	private CaptureServer server;
	private CheckService service;
	/**
	 * Wall-clock time just after the first start request returns; at() measures its offsets from
	 * here.
	 */
	private long lStart;

	@Before
	public void playTheDevice() throws Exception
	{
		app=RuntimeEnvironment.getApplication();
		Device.setDeviceId(DEVICE_ID);
		server=new CaptureServer();
		// pointAppHere reruns the app's onCreate, so the server's port ends up in GetWebService's
		// base URL.
		server.pointAppHere();
	}

	/** The service has no stop of its own: ends its check loop so that no later test sees it. */
	@After
	public void stopLoopAndServer() throws Exception
	{
		// Null when the test never reached startService.
		if(service!=null)
		{
			Field isRunning=CheckService.class.getDeclaredField("isRunning");
			isRunning.setAccessible(true);
			isRunning.setBoolean(service,false);
		}
		server.server.stop(0);
	}

	private ServiceController<CheckService> startService()
	{
		ServiceController<CheckService> controller=Robolectric.buildService(CheckService.class,new Intent(app,CheckService.class)).create();
		// Uses startId 1; get() keeps the service instance so the @After can end its loop.
		service=controller.startCommand(0,1).get();
		lStart=System.currentTimeMillis();
		return controller;
	}

	/** Sleeps until the given number of seconds after the start request. */
	private void at(int iSeconds) throws InterruptedException
	{
		// Math.max stops an offset that has already passed from handing Thread.sleep a negative
		// time, which it rejects; at(13) with 2 s gone sleeps 11 s.
		Thread.sleep(Math.max(0,lStart+iSeconds*1000L-System.currentTimeMillis()));
	}

	/** Asserts that the next started activity relaunches com.bolyminnew.bms with "run"=true. */
	private void assertBmsRelaunched()
	{
		// Takes the next activity off the shadow's queue, so each call uses up one launch.
		Intent launch=shadowOf(app).getNextStartedActivity();
		assertEquals(Device.BMS,launch.getComponent().getPackageName());
		assertTrue(launch.getBooleanExtra("run",false));
	}

	@Test
	public void missingAppIsRelaunchedOnceAndTheRestartReported() throws Exception
	{
		Device.installBms();
		Device.bmsRunningAt(0);
		// A second start request to the same service; still only one relaunch and one report may
		// follow.
		startService().startCommand(0,2);
		at(13);
		assertBmsRelaunched();
		assertNull(shadowOf(app).getNextStartedActivity());
		List<String> restarts=server.forms("MDT_App.asmx/Restart");
		assertEquals(1,restarts.size());
		// The restart report's IMEI is -1, not DEVICE_ID, and its date is to the second.
		Matcher form=Pattern.compile("IMEI=-1&status_date=(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d)").matcher(restarts.get(0));
		assertTrue(restarts.get(0),form.matches());
		SimpleDateFormat sdfUtc8=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// status_date is read as UTC+8 time and must lie within 3 s of lStart+10000, the first
		// check.
		sdfUtc8.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		long lSent=sdfUtc8.parse(form.group(1)).getTime();
		assertTrue(Math.abs(lStart+10000-lSent)<3000);
	}

	@Test
	public void appInBackgroundOrServiceIsBroughtBackAndInForegroundOrVisibleLeftAlone() throws Exception
	{
		// Background at the 10 s check and service at 20 s each bring a relaunch; foreground at 30
		// s and visible at 40 s bring none, so the count stays 2.
		Device.installBms();
		Device.bmsRunningAt(RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		startService();
		at(15);
		assertBmsRelaunched();
		assertEquals(1,server.forms("MDT_App.asmx/Restart").size());
		Device.bmsRunningAt(RunningAppProcessInfo.IMPORTANCE_SERVICE);
		at(25);
		assertBmsRelaunched();
		assertEquals(2,server.forms("MDT_App.asmx/Restart").size());
		Device.bmsRunningAt(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		at(35);
		Device.bmsRunningAt(RunningAppProcessInfo.IMPORTANCE_VISIBLE);
		at(45);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(2,server.forms("MDT_App.asmx/Restart").size());
	}

	@Test
	public void restartReportIsRetriedUntilRepliedAndHeartbeatCarriesDeviceId() throws Exception
	{
		Device.installBms();
		Device.bmsRunningAt(0);
		// The first two Restart posts get 500, the third the default 200.
		server.statuses.add(500);
		server.statuses.add(500);
		startService();
		at(15);
		assertBmsRelaunched();
		at(25);
		assertBmsRelaunched();
		Device.bmsRunningAt(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// The second relaunch, while the first report still retries, starts no second report.
		at(28);
		assertEquals(2,server.forms("MDT_App.asmx/Restart").size());
		// No heartbeat yet at 58 s; by 65 s the third Restart post has been made and exactly one
		// heartbeat sent.
		at(58);
		assertEquals(0,server.forms("MDT_App.asmx/Heartbeat").size());
		at(65);
		assertEquals(3,server.forms("MDT_App.asmx/Restart").size());
		List<String> heartbeats=server.forms("MDT_App.asmx/Heartbeat");
		assertEquals(1,heartbeats.size());
		assertTrue(heartbeats.get(0),heartbeats.get(0).startsWith("IMEI="+DEVICE_ID+"&status_date="));
	}

	@Test
	public void appNotInstalledIsLoggedAndCheckingGoesOn() throws Exception
	{
		// com.bolyminnew.bms is not installed, so the 10 s and 20 s checks each log one error by
		// 22 s.
		Device.bmsRunningAt(0);
		startService();
		at(22);
		int iErrors=0;
		for(ShadowLog.LogItem item:ShadowLog.getLogsForTag("App"))
		{
			if(item.msg.startsWith("Check App is Run error:"))
			{
				iErrors+=1;
			}
		}
		assertEquals(2,iErrors);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(server.forms("MDT_App.asmx/Restart").isEmpty());
	}
}
