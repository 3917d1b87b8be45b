/*
 * SAX handler that groups remarks by the user who made them. Each user_source element starts a new
 * key made of its four attributes, each following user_source_say appends a what/time record to
 * the list under that key, and records supplies the total count. Keys are compared by content, so
 * two user_source elements with equal attributes share one list.
 */
package com.braleno.bus;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserSayHandler extends DefaultHandler {
	// 当前 user_source 节点的属性，作为发言列表的键
	private  HashMap<String, String>  NowKey=null;
	private HashMap<HashMap<String,String>,ArrayList<HashMap<String,String>>> mArrUserSay = new HashMap<HashMap<String,String>,ArrayList<HashMap<String,String>>>();
	private int mCount=0;
	public HashMap<HashMap<String,String>, ArrayList<HashMap<String,String>>> getmArrUserSay() {
		return mArrUserSay;
	}
	public int getmCount()
	{
		return mCount;
	}
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
	}
	/**
	 * records: count 属性为总数；
	 * user_source: 发言用户的属性；
	 * user_source_say: 该用户的一条发言（what, time）。
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if ("records".equals(localName)) {
			// A missing or non-numeric count throws NumberFormatException out of the parse.
			mCount=Integer.parseInt(attributes.getValue("count"));
		}else if("user_source".equals(localName)){
			// A fresh map per element leaves keys already stored in mArrUserSay unchanged, which
			// their hash lookups depend on.
			NowKey=new HashMap<String,String>();
			NowKey.put("user_id_source", attributes.getValue("user_id_source"));
			NowKey.put("sex", attributes.getValue("sex"));
			NowKey.put("username", attributes.getValue("username"));
			NowKey.put("pic_name", attributes.getValue("pic_name"));
		}else if("user_source_say".equals(localName)){
			// A user_source_say before any user_source has a null NowKey, and its records are
			// stored under the null key.
			ArrayList<HashMap<String,String>> tmp=mArrUserSay.get(NowKey);
			if(tmp==null)
			{
			   tmp=new ArrayList<HashMap<String,String>>();
			   mArrUserSay.put(NowKey, tmp);
		    }
			HashMap<String,String> tmpsay=new HashMap<String,String>() ;
			tmpsay.put("what", attributes.getValue("what"));
			tmpsay.put("time", attributes.getValue("time"));
			tmp.add(tmpsay);
		}
		super.startElement(uri, localName, qName, attributes);
	}
}
