/*
 * Sends a form-encoded POST on its own thread and delivers the parsed XML reply to a Handler. The
 * caller builds it with the URL, parameters, a return type and a what code, then calls start. run
 * posts the request, parses the body with xmlParser or xmlParser_list by the same item rules as
 * NetworkCallBack, and sends one Message with the result in obj. If the request or the reading of
 * the reply throws, a Message with the same what and a null obj is sent instead.
 */
package com.ralnerio.callrecord.common;

import android.os.Handler;
import android.os.Message;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NetworkThread extends Thread	{
	
	String mUrl;
	ArrayList<NameValuePair> mParam;
	/**
	 * Expected to be "1row" or "multi_row", and any other value still sends a Message, but with a
	 * null obj.
	 */
	String mReturn_type;
	/**
	 * Starts as an empty map, so a reply without any item element is delivered as an empty map
	 * rather than null.
	 */
	Map<String, String> res_map = new HashMap<String, String>();
	List<Map<String, String>> res_list = new ArrayList<Map<String, String>>();
	Handler mHandler;
	/**
	 * Copied into every Message this thread sends, so the handler can tell which request answered.
	 */
	int msgWhat;

	
	public NetworkThread(String url, ArrayList<NameValuePair> param, String return_type,Handler handler,int what)	{
		mUrl = url;
		mParam = param;
		mReturn_type = return_type;
		mHandler = handler;
		msgWhat = what;
	}
	
	public void run()	{
		
		HttpClient client = new DefaultHttpClient();
		try
		{
			
			HttpPost post = new HttpPost(mUrl);
			HttpParams httpParams = client.getParams();
			// Both the connect limit and the read limit are 10000 ms, and hitting either one
			// throws and takes the catch path.
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000); //Timeout Limit
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			// The parameters are sent as an application/x-www-form-urlencoded body encoded in
			// UTF-8.
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(mParam,"UTF-8");
			post.setEntity(ent);
			HttpResponse responsePOST = client.execute(post);	
			HttpEntity resEntity = responsePOST.getEntity();
			
			// A reply without a body sends no Message at all.
			if (resEntity != null) 	{
				
				Message msg = new Message();
				msg.what = msgWhat;
				
				if(mReturn_type.equals("1row"))	{
					this.xmlParser(EntityUtils.toString(resEntity));
					msg.obj = this.res_map;
				}	else	if(mReturn_type.equals("multi_row"))	{
					this.xmlParser_list(EntityUtils.toString(resEntity));
					msg.obj = this.res_list;
				}
				// The Message is handled on the thread the Handler is bound to, not on this worker
				// thread.
				mHandler.sendMessage(msg);
			}
		}
		catch (Exception e)
		{
			Message msg = new Message();
			msg.what = msgWhat;
			mHandler.sendMessage(msg);
			e.printStackTrace();
		}
		finally
		{
			// finally shuts down the client's connection manager after both success and failure,
			// which frees its connections.
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Leaves the fields of the last item in res_map. A parse error is printed and leaves whatever
	 * was assigned before it.
	 */
	public void xmlParser(String xml)	{
		// xml 파서 생성
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new  StringReader(xml));

			Map<String, String> map = null;
			for(int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			switch (type) {

				case XmlPullParser.START_DOCUMENT:

					break;
					
				case XmlPullParser.START_TAG:
					
					if(parser.getName().equals("item"))	{
						map = new HashMap<String, String>();
					}
					
					if(parser.getName().equals("result") || parser.getName().equals("item"))	{
						;
					}	else	{
						map.put(parser.getName(), parser.nextText());
					}
				break;

				case XmlPullParser.END_TAG:
					if(parser.getName().equals("item"))	{
						this.res_map = map;
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void xmlParser_list(String xml)	{
		// Clearing the list first means it holds only the items of this reply.
		res_list.clear();
		// xml 파서 생성
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new  StringReader(xml));

			Map<String, String> map = null;
			// The loop has no braces, so the switch below is its whole body.
			for(int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
			switch (type) {

				case XmlPullParser.START_DOCUMENT:

					break;
					
				case XmlPullParser.START_TAG:
					
					if(parser.getName().equals("item"))	{
						map = new HashMap<String, String>();
					}
					
					if(parser.getName().equals("result") || parser.getName().equals("item"))	{
						;
					}	else	{
						map.put(parser.getName(), parser.nextText());
					}
				break;

				case XmlPullParser.END_TAG:
					if(parser.getName().equals("item"))	{
						this.res_list.add(map);
					}
					
					
				}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
