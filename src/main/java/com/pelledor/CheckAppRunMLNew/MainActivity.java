/*
 * Starts CheckService from a background thread and then closes itself, so opening this app only
 * brings up the watcher and leaves no screen open.
 */
package com.pelledor.CheckAppRunMLNew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MainActivity extends Activity
{
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Thread mThread_Init = new Thread(runInit);
        mThread_Init.start();
    }
    
    private Runnable runInit = new Runnable()
    {
        public void run()
        {
        	Log.d("App","Init Service");
        	Intent startSerVice = new Intent(MainActivity.this,CheckService.class);
        	startService(startSerVice); 
        	// This runs right after startService is called, without waiting for the service.
        	finish();
        }
    };
}
