/*
 * Acts as a SAX handler that collects the bus arrivals of a BusInfo reply. startElement reads the
 * select_site and gaoshi attributes of BusInfo, turns the Location, Time, Distance and busid
 * attributes of each busnow element into a busnow object, and keeps the message of an Error
 * element. The other callbacks only delegate, so element text is ignored. The getters are read
 * after parsing, and the string getters return an empty string where an attribute was missing.
 */
package com.braleno.bus;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class busnowHandler extends DefaultHandler {

	/**
	 * No field is ever reset, so reusing one handler for a second parse appends to this list.
	 */
	private ArrayList<busnow> mBusList = new ArrayList<busnow>(); // 用该变量保存xml解析后的所有busnow元素
	private String mSearchSite = "";
	private String mError = "";
	private String mGaoshi=null;
	
	
	
	public String getmError() {
		return mError == null ?"":mError;
	}

	public ArrayList<busnow> getBusList() {
		return mBusList;
	}

	public String getmSearchSite() {
		return mSearchSite == null ?"":mSearchSite;
	}

	public String getGaoshi(){
		return this.mGaoshi==null?"":mGaoshi;
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// Matching is on localName, so the parsers that use this handler are namespace-aware.
		if ("BusInfo".equals(localName)) {
			mSearchSite = attributes.getValue("select_site");
			mGaoshi=attributes.getValue("gaoshi");
		} else if ("busnow".equals(localName)) {
			if(mBusList.size()==0){
				mBusList.add(new busnow(attributes.getValue("Location"),
						attributes.getValue("Time"), attributes
								.getValue("Distance"), attributes
								.getValue("busid")));
			}else{
				// skip entries that repeat the first bus's id
				String id= attributes.getValue("busid");
				// Only the first entry's id is compared. For busid values A, B, A, B the list ends
				// as A, B, B.
				if(!mBusList.get(0).getId().equals(id)){		
					   mBusList.add(new busnow(attributes.getValue("Location"),
							attributes.getValue("Time"), attributes
									.getValue("Distance"), id));
				}
			}
			} 
			else if ("Error".equals(localName)) {
			mError = attributes.getValue("message");
		} 

		super.startElement(uri, localName, qName, attributes);
	}

	public void endDocument() throws SAXException {
		super.endDocument();
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		super.endElement(uri, localName, qName);
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {

		super.characters(ch, start, length);
	}

}
