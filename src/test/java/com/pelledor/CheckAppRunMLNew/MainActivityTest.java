/*
 * Builds MainActivity and waits up to 5 s, polling every 100 ms, until a service start is seen and
 * the activity is finishing.
 */
package com.pelledor.CheckAppRunMLNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void openingTheAppStartsCheckServiceAndFinishes() throws Exception
	{
		MainActivity activity=Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent service=null;
		for(int i=0;i<50&&!(service!=null&&activity.isFinishing());i++)
		{
			Thread.sleep(100);
			if(service==null)
			{
				// getNextStartedService takes the intent off the queue, so it is asked only until
				// the first one is found.
				service=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			}
		}
		assertEquals(CheckService.class.getName(),service.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
