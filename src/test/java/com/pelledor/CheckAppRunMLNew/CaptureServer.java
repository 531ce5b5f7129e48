package com.pelledor.CheckAppRunMLNew;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.RuntimeEnvironment;

/**
 * The tests' web service on an ephemeral port of 127.0.0.1: keeps each post as "path?form", answers
 * with the next queued status (200 once the queue is empty) and the form as the reply's text.
 */
class CaptureServer
{
	final List<String> posts=new ArrayList<>();
	final Queue<Integer> statuses=new ConcurrentLinkedQueue<>();
	final HttpServer server;

	CaptureServer() throws IOException
	{
		server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		server.createContext("/",exchange->
		{
			String form=URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(),UTF_8),UTF_8);
			synchronized(posts)
			{
				posts.add(exchange.getRequestURI().getPath()+"?"+form);
			}
			Integer status=statuses.poll();
			byte[] reply=form.getBytes(UTF_8);
			exchange.sendResponseHeaders(status==null?200:status,reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	/** Points the app's web service setting at this server and lets the app read it again. */
	void pointAppHere() throws Exception
	{
		Application app=RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("WebService","http://127.0.0.1:"+server.getAddress().getPort()+"/");
		app.onCreate();
	}

	/** The forms posted to the given method, e.g. "MDT_App.asmx/Restart". */
	List<String> forms(String method)
	{
		List<String> forms=new ArrayList<>();
		synchronized(posts)
		{
			for(String post:posts)
			{
				if(post.startsWith("/"+method+"?"))
				{
					forms.add(post.substring(method.length()+2));
				}
			}
		}
		return forms;
	}
}
