// Stand-in for the maker's web service, which can't be had here: keeps the reports that the app posts to
// MDT_App.asmx/Restart and MDT_App.asmx/Heartbeat, prints each, and answers with how many reports of that
// kind it holds for that IMEI. Run: java stubs/WebService.java [port] (8080 on localhost by default).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WebService
{
	private static final List<Map<String,String>> reports=new ArrayList<>();

	public static void main(String[] args) throws IOException
	{
		int iPort=args.length>0?Integer.parseInt(args[0]):8080;
		HttpServer server=HttpServer.create(new InetSocketAddress("localhost",iPort),0);
		server.createContext("/",WebService::handle);
		server.start();
		System.out.println("Web service stand-in on http://localhost:"+iPort+"/");
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException
	{
		String strMethod=exchange.getRequestURI().getPath().replaceFirst("^/MDT_App\\.asmx/","");
		if(!"POST".equals(exchange.getRequestMethod())||!(strMethod.equals("Restart")||strMethod.equals("Heartbeat")))
		{
			exchange.sendResponseHeaders(404,-1);
			exchange.close();
			return;
		}
		Map<String,String> report=new HashMap<>();
		report.put("method",strMethod);
		for(String strField:new String(exchange.getRequestBody().readAllBytes(),StandardCharsets.UTF_8).split("&"))
		{
			String[] pair=strField.split("=",2);
			report.put(URLDecoder.decode(pair[0],StandardCharsets.UTF_8),pair.length>1?URLDecoder.decode(pair[1],StandardCharsets.UTF_8):"");
		}
		reports.add(report);
		int iCount=0;
		for(Map<String,String> kept:reports)
		{
			if(kept.get("method").equals(strMethod)&&Objects.equals(kept.get("IMEI"),report.get("IMEI")))
			{
				iCount+=1;
			}
		}
		System.out.println(strMethod+" IMEI="+report.get("IMEI")+" status_date="+report.get("status_date")+" ("+iCount+" for this IMEI)");
		byte[] reply=("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<int>"+iCount+"</int>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type","text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200,reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}
}
