package com.pelledor.CheckAppRunMLNew;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The app's Application: shared helpers for CheckService. The web service's base URL is the
 * manifest's meta-data "WebService", read when the app starts.
 */
public class GlobalVariable extends Application
{
	private String strWebService="";
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			ApplicationInfo appInfo=getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
			strWebService=appInfo.metaData.getString("WebService");
		}
		catch(Exception e)
		{
			Log.d("App","WebService setting error:"+e);
		}
	}
	
	public void Sleep(int iTime)
	{
		try
		{
			Thread.sleep(iTime);
		}
		catch(InterruptedException e)
		{
			Log.d("App","Sleep error:"+e);
		}
	}
	
	//Posts params as a form to the web service; the reply's text, or null when the call fails
	public String GetWebService(String strMethod, List<NameValuePair> params)
	{
		String strXML=null;
		DefaultHttpClient httpClient=new DefaultHttpClient();
		try
		{
			HttpPost httpPost=new HttpPost(strWebService+strMethod);
			httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			HttpResponse httpResponse=httpClient.execute(httpPost);
			if(httpResponse.getStatusLine().getStatusCode()==200)
			{
				strXML=EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
			}
		}
		catch(Exception e)
		{
			Log.d("App","GetWebService "+strMethod+" error:"+e);
		}
		httpClient.getConnectionManager().shutdown();
		return strXML;
	}
}
