/*
 * Keeps a separate app running and reports on it to a web service. The first start request
 * launches two background threads. One waits 30 s and then reads the telephony device ID into
 * strIMEI. The other loops every 10 s: it checks the watched package's process through
 * ActivityManager, relaunches the app when the process is absent or only at background or service
 * importance, and spawns restart and heartbeat reports. isAppAlive stores the importance it found
 * in strImportance, which the loop reads straight after the call. Each report runs on its own
 * thread and sends strIMEI with a timestamp through GlobalVariable.GetWebService, so reports sent
 * before the ID read finishes carry "-1".
 */
package com.pelledor.CheckAppRunMLNew;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CheckService extends Service
{
	/**
	 * Application object, cast in onStart; it supplies Sleep and GetWebService to every thread,
	 * which is why the threads are only started after it is assigned.
	 */
	private GlobalVariable globalVariable;
	public Context context;
	/**
	 * Set on the first start and never cleared in this class, so it both blocks a second set of
	 * threads and keeps the check loop running.
	 */
	private boolean isRunning=false;
	/**
	 * Counts check passes; starting from 0 it reaches 6 on the sixth pass, which passes the test
	 * "greater than 5" and triggers a heartbeat, so a heartbeat goes out about every 60 s.
	 */
	private int iCount=0;
	/**
	 * Value iCount is reset to after each heartbeat.
	 */
	private int ToZero=0;
	
	/**
	 * Stays "-1" if getDeviceId throws, and until the reader thread finishes about 30 s after the
	 * first start.
	 */
	private String strIMEI="-1";
	private Thread mThread_SendStatus;//狀態傳送
	private Thread mThread_SendRestart;//重新啟動傳送
	private Thread mThread_SendImportance;//程式出錯記錄
	
	private TelephonyManager tM;
	
	private Date dtStatus;
	private SimpleDateFormat sdfStatus;
	private String strDateStatus;
	
	private Date dtRestart;
	private SimpleDateFormat sdfRestart;
	private String strDateRestart;
	
	private Date dtImportance;
	private SimpleDateFormat sdfImportance;
	private String strDateImportance;
	
	/**
	 * Last importance label written by isAppAlive. It stays empty until the watched process is
	 * first found, and keeps its old value when the process is absent or its importance matches
	 * none of the listed levels.
	 */
	private String strImportance="";
	
    /**
     * Reads the device ID once, after a 30 s wait; any exception leaves the "-1" default in place.
     */
    private Runnable runGetIMEI = new Runnable()
    {
        public void run()
        {
        	globalVariable.Sleep(30000);
           	Log.d("App","Get IMEI");           		
           	try
           	{
           		strIMEI=tM.getDeviceId();            		
           	}
           	catch(Exception e)
           	{
           	}
        	Log.d("App","strIMEI:"+strIMEI);  
        }		
    };
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported, so clients can only start the service.
		return null;
	}
	
    @Override  
    public void onStart(Intent intent, int startId) 
    {  
        super.onStart(intent, startId);  
        // These references are set on every start request, before the guard below, so they exist
        // before the threads that use them begin.
        globalVariable=(GlobalVariable) getApplicationContext();
        context=getApplicationContext();
        tM=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Only the first start request launches the ID reader and the check loop.
        if(!isRunning)
        {
        	isRunning=true;
        	Thread mThread_GetIMEI = new Thread(runGetIMEI);
        	mThread_GetIMEI.start();
        	Thread mThread_Check = new Thread(runCheck);
        	mThread_Check.start();
        }
    } 	
    
    //檢查App是否在執行中
    private Runnable runCheck = new Runnable()
    {
        public void run()
        {
        	// The first check comes 10 s after start, about 20 s before the device ID is read.
        	globalVariable.Sleep(10000);
        	while(isRunning)
        	{
        		iCount+=1;
                try 
                {
                	Log.d("App","Check App is Run");
                	// The log line queries the process list on its own; the branch below queries
                	// it again, and that second result decides the branch.
                	Log.d("App","App是否運行中:"+isAppAlive(context,"com.bolyminnew.bms"));
                	
                	// Relaunches with the extra "run" set to true and reports the restart on a
                	// separate thread so the loop keeps its 10 s pace. While a report still
                	// retries, a later relaunch starts no second one.
                	if(!isAppAlive(context,"com.bolyminnew.bms"))
                	{
                		// getLaunchIntentForPackage returns null when the package is not
                		// installed; putExtras then throws, the catch below logs it, and the loop
                		// continues.
                		Intent startMainActivity=getPackageManager().getLaunchIntentForPackage("com.bolyminnew.bms");
                				
            			Bundle mbundle = new Bundle();
            			mbundle.putBoolean("run",true);
            			startMainActivity.putExtras(mbundle);
            			startActivity(startMainActivity);
                		
            			if(mThread_SendRestart==null||!mThread_SendRestart.isAlive())
            			{
            				mThread_SendRestart = new Thread(runSendRestart);
            				mThread_SendRestart.start();
            			}
                	}
                	else
                	{
                		// An app that is alive but only at background or service importance is
                		// relaunched as if absent. Foreground, visible, perceptible and empty
                		// processes are left alone, and so is a process while strImportance is
                		// still empty.
                		if(strImportance.equals("IMPORTANCE_BACKGROUND")||strImportance.equals("IMPORTANCE_SERVICE"))
                		{
                    		Intent startMainActivity=getPackageManager().getLaunchIntentForPackage("com.bolyminnew.bms");
                    				
                			Bundle mbundle = new Bundle();
                			mbundle.putBoolean("run",true);
                			startMainActivity.putExtras(mbundle);
                			startActivity(startMainActivity);
                			
	            			if(mThread_SendRestart==null||!mThread_SendRestart.isAlive())
	            			{
	            				mThread_SendRestart = new Thread(runSendRestart);
	            				mThread_SendRestart.start();
	            			}
                		}
                	}      		
                }
                catch(Exception e)
                {
                	// A failure in one pass is logged, and the pass still goes on to the heartbeat
                	// check and the sleep.
                	Log.d("App","Check App is Run error:"+e);
                }
                
                if(iCount>5)
                {
                	// Each heartbeat gets a new thread and is sent once, with no retry, and
                	// nothing waits for it.
                	mThread_SendStatus = new Thread(runSendStatus);
                	mThread_SendStatus.start();
                    if(iCount!=0)
                    {
                    	iCount=ToZero;
                    }                	
                }
            	globalVariable.Sleep(10000);
        	}           	
        }
    };
    
    //狀態傳送
    private Runnable runSendStatus = new Runnable()
    {
        public void run()
        {
           	Log.d("App","Send Status");
        	// Timestamps use the pattern yyyy-MM-dd HH:mm:ss in the fixed zone GMT+08:00, whatever
        	// zone the device is set to.
        	sdfStatus=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfStatus.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
            
        	dtStatus= new Date();
        	strDateStatus=sdfStatus.format(dtStatus.getTime());    
        	
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	params.add(new BasicNameValuePair("IMEI", strIMEI));
        	params.add(new BasicNameValuePair("status_date", strDateStatus));    				
        	// The reply is ignored, so a failed heartbeat is simply lost until the next one.
        	globalVariable.GetWebService("MDT_App.asmx/Heartbeat", params); 
        }
    };
    
    //重新啟動傳送
    private Runnable runSendRestart = new Runnable()
    {
        public void run()
        {
           	Log.d("App","Send Restart");
        	sdfRestart=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfRestart.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
            
        	dtRestart= new Date();
        	strDateRestart=sdfRestart.format(dtRestart.getTime()); 
        	
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	params.add(new BasicNameValuePair("IMEI", strIMEI));
        	params.add(new BasicNameValuePair("status_date", strDateRestart));     
        	boolean bRunSendRestart=false;
        	String strXML=null;
        	while(!bRunSendRestart)
        	{
        		// Retries every 13 s until the service returns a non-null reply, with no limit
        		// while offline. The thread ends at once after success.
        		strXML=globalVariable.GetWebService("MDT_App.asmx/Restart", params);
        		if(strXML!=null)
        		{
        			bRunSendRestart=true;
        		}
        		else
        		{
        			globalVariable.Sleep(13000);
        		}
        	}
        }
    };
    
    //程式出錯記錄
    private Runnable runSendImportance = new Runnable()
    {
        public void run()
        {
           	Log.d("App","Send Importance");
        	sdfImportance=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfImportance.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));             
        	dtImportance= new Date();
        	strDateImportance=sdfImportance.format(dtImportance.getTime());         	

        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	// The device ID goes under the BUS_NO key here, with the importance label last seen by
        	// isAppAlive as the input string.
        	params.add(new BasicNameValuePair("BUS_NO", strIMEI));
        	params.add(new BasicNameValuePair("RequestTime", strDateImportance));
        	params.add(new BasicNameValuePair("InputString", strImportance));	
        	boolean bRunSendImportance=false;
        	String strXML=null;
        	while(!bRunSendImportance)
        	{
        		strXML=globalVariable.GetWebService("Record.asmx/RecordMDTException", params);
        		if(strXML!=null)
        		{
        			bRunSendImportance=true;
        		}
        		// The thread sleeps 13 s after every attempt, including the successful one, so it
        		// ends 13 s after the first non-null reply.
        		globalVariable.Sleep(13000);
        	}
        }
    };
    
    //判斷目前app在前臺還是在後臺執行
    private boolean isAppAlive(Context context, String packageName)
    {   
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos
                = activityManager.getRunningAppProcesses();
        
        // The package name is compared exactly with each process name; the first match decides the
        // result.
        boolean bRunning=false;
        for(int i = 0; i < processInfos.size(); i++)
        {
            if(processInfos.get(i).processName.equals(packageName))
            {
            	if(processInfos.get(i).importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                {
                	strImportance="IMPORTANCE_FOREGROUND";
            	}
            	else if(processInfos.get(i).importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
            	{
            		strImportance="IMPORTANCE_VISIBLE";
            	}
            	else if(processInfos.get(i).importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY)
            	{
            		strImportance="IMPORTANCE_EMPTY";
            	}
            	else if(processInfos.get(i).importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
            	{
            		strImportance="IMPORTANCE_BACKGROUND";
            	}
            	else if(processInfos.get(i).importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE)
            	{
            		strImportance="IMPORTANCE_SERVICE";
            	}
            	else if(processInfos.get(i).importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE)
            	{
            		strImportance="IMPORTANCE_PERCEPTIBLE";
            	}
            	// Returns true for any importance, including levels not listed above, which leave
            	// strImportance unchanged.
            	bRunning=true;
                return bRunning;
            }
        }
        // Also false when the process list is empty.
        return bRunning;
    } 
}
