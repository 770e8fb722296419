package com.selladex;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads the session_id text and the static success flag from a response.
 */
public class secIDHandler extends DefaultHandler{
	
	private boolean in_success = false;
	private boolean in_session_id = false;
	
	/**
	 * Static and shared by all instances; isSuccess throws NullPointerException until a parse has
	 * run.
	 */
	public static String success;
	private String session_id;
	// the text of the element being read, which may come in several pieces
	private String text = "";
	
    public String getParsedData() {
        return this.session_id;
    }
    
	public boolean isSuccess(){
		return success.equals("true");
	}
	
	// This is event handling methods
	public void startDocument() throws SAXException{
		success = "false";
	}

	public void endDocument() throws SAXException{

	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException{
		this.text = "";

		if (qName.equals("session_id")){
			this.in_session_id = true;
		}
		else if (qName.equals("success")){
			this.in_success = true;
		}
	}

	public void endElement (String namespaceURI, String localName,
			String qName) throws SAXException{
			
		if (qName.equals("session_id")){
			in_session_id = false;
		}
		else if (qName.equals("success")){
			in_success = false;
		}
	}

	/**
	 * Text chunks are joined, so a value split across calls is kept whole.
	 */
	public void characters (char ch[], int start, int length){
		text += new String (ch, start, length);
		if (in_success){
			success = text;
		}
		else if (in_session_id){
			session_id = text;
		}
	}
}
