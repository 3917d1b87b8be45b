/*
 * Builds a list of per-user maps from a user-location XML document as a SAX parser streams it.
 * Each matching element becomes a map whose text fields are copied from its attributes and whose
 * "loc" is a GeoPoint. Callers read the result through getmNear once parsing ends. The list is
 * never cleared, so a second parse with the same handler appends to the first results.
 */
package com.braleno.bus;

import com.baidu.mapapi.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that adds one map to mNear for each "userinfo" element. mUserByPoint is only stored
 * and exposed through its accessors.
 */
public class NearUserHandler extends DefaultHandler {
	private HashMap<GeoPoint, HashMap<String, String>> mUserByPoint = new HashMap<GeoPoint, HashMap<String, String>>();
	private ArrayList<HashMap<String,Object>> mNear = new ArrayList<HashMap<String,Object>>();
	public ArrayList<HashMap<String, Object>> getmNear() {
		return mNear;
	}

	/**
	 * Replacing the list lets a caller choose which list the next parse fills.
	 */
	public void setmNear(ArrayList<HashMap<String, Object>> mNear) {
		this.mNear = mNear;
	}

	public HashMap<GeoPoint, HashMap<String, String>> getUserByPoint() {
		return mUserByPoint;
	}

	public void setUserByPoint(
			HashMap<GeoPoint, HashMap<String, String>> userByPoint) {
		mUserByPoint = userByPoint;
	}

	/**
	 * These overrides only call the superclass and add no behaviour.
	 */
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

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Elements without both "lng" and "lat" are skipped. The check uses localName, which the
		// namespace-aware parsers fill in.
		if ("userinfo".equals(localName) && attributes.getValue("lng") != null && attributes.getValue("lat") != null) {
			// Degrees become integer microdegrees, so a latitude of 31.5 gives 31500000, with the
			// cast dropping any remaining fraction. A non-numeric value makes parseDouble throw,
			// which ends the parse.
			GeoPoint po = new GeoPoint((int) (Double.parseDouble(attributes.getValue("lat")) * 1E6),
					(int) (Double.parseDouble(attributes.getValue("lng")) * 1E6));
			HashMap<String, Object> mp = new HashMap<String, Object>();
			// An attribute that is absent is stored as null.
			mp.put("username", attributes.getValue("username"));
			mp.put("userid", attributes.getValue("userid"));
			mp.put("time", attributes.getValue("time"));
			mp.put("sex", attributes.getValue("sex"));
			mp.put("pic_name", attributes.getValue("pic_name"));
			mp.put("friend",attributes.getValue("friend"));
			mp.put("loc",po);
			this.mNear.add(mp);
		}
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
	}
}
