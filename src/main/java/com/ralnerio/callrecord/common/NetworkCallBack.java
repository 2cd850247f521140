/*
 * Turns an XML reply made of item elements into maps from each child tag name to its text. Both
 * methods walk through the parser's events. An item start tag opens a new map, result and item
 * tags only act as containers, and any other start tag stores its text under its own name.
 * xmlParse_1row keeps the map of the last item that closes, and xmlParse_multiRow collects every
 * item in order. Parse errors are printed, and whatever was gathered up to that point is returned.
 */
package com.ralnerio.callrecord.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class NetworkCallBack {
	

	public static Map<String, String> xmlParse_1row(XmlPullParser parser)	{
		
		// If no item ever closes, the empty map made here is returned.
		Map<String, String> res_map = new HashMap<String, String>();
		Map<String, String> map = null;
		
		try {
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
						// nextText reads up to the matching end tag, so each field must hold plain
						// text. For <item><a>1</a><b>2</b></item> the map becomes {a=1, b=2}.
						map.put(parser.getName(), parser.nextText());
					}
				break;

				case XmlPullParser.END_TAG:
					if(parser.getName().equals("item"))	{
						// A later item replaces an earlier one, so when there are two items only
						// the second is returned.
						res_map = map;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res_map;
	}
	
	public static List<Map<String, String>> xmlParse_multiRow(XmlPullParser parser)	{
		List<Map<String, String>> res_list = new ArrayList<Map<String, String>>();
		Map<String, String> map = null;
		
		try {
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
						res_list.add(map);
					}
					
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res_list;
		
		
	}
}
