/*
 * A SAX handler that turns every element whose local name is "record" into a map of its eight
 * known attributes and appends that map to a list, in document order. The caller passes it to a
 * parser and reads the list through getMp once parsing has ended.
 */
package com.braleno.bus;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Records extends DefaultHandler{
	/**
	 * This list is never cleared by the handler, so reusing one instance for a second parse
	 * appends to the earlier records.
	 */
	private ArrayList<HashMap<String, String>> mp = new ArrayList<HashMap<String,String>>();
	public ArrayList<HashMap<String, String>> getMp() {
		return mp;
	}

	public void setMp(ArrayList<HashMap<String, String>> mp) {
		this.mp = mp;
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

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The local name is only filled in when the parser is namespace-aware, so the match
		// depends on how the parser was set up.
		if ("record".equals(localName)) {
			HashMap<String, String> tmp=new HashMap<String,String>();
				// getValue returns null for an absent attribute, so missing attributes become null
				// values under their keys.
				tmp.put("id",attributes.getValue("id"));
				tmp.put("userid",attributes.getValue("userid"));
				tmp.put("what_time", attributes.getValue("what_time"));
				tmp.put("what", attributes.getValue("what"));
				tmp.put("username", attributes.getValue("username"));
				tmp.put("sex",attributes.getValue("sex"));
				tmp.put("line_id", attributes.getValue("line_id"));
				tmp.put("pic_name",attributes.getValue("pic_name"));
				mp.add(tmp);
		}
		super.startElement(uri, localName, qName, attributes);
	}
}
