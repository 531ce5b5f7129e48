/*
 * Checks GetWebService against a CaptureServer: a 200 answer gives the echoed form, while a 500
 * answer or a stopped server gives null.
 */
package com.pelledor.CheckAppRunMLNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalVariableTest
{
	@Test
	public void getWebServiceGivesTheReplyOnlyForA200Answer() throws Exception
	{
		GlobalVariable globalVariable=(GlobalVariable) RuntimeEnvironment.getApplication();
		// A space and a slash must survive form encoding; CaptureServer decodes the body, so the
		// reply equals the plain text.
		List<NameValuePair> params=Arrays.asList(new BasicNameValuePair("IMEI","35 8/9"),
				new BasicNameValuePair("status_date","2026-12-17 08:00:00"));
		CaptureServer server=new CaptureServer();
		server.pointAppHere();

		assertEquals("IMEI=35 8/9&status_date=2026-12-17 08:00:00",globalVariable.GetWebService("MDT_App.asmx/Heartbeat",params));
		assertEquals(Arrays.asList("IMEI=35 8/9&status_date=2026-12-17 08:00:00"),server.forms("MDT_App.asmx/Heartbeat"));

		server.statuses.add(500);
		assertNull(globalVariable.GetWebService("MDT_App.asmx/Heartbeat",params));

		// With the server stopped the connection fails, and the caught exception leaves null.
		server.server.stop(0);
		assertNull(globalVariable.GetWebService("MDT_App.asmx/Heartbeat",params));
	}
}
