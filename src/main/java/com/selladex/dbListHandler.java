/*
 * Collects database entries from a SAX stream into a vector of dbList objects and keeps the text
 * of the success element. startDocument resets the state, and startElement raises a flag for the
 * opened element, beginning a new dbList at each database element. characters routes the text
 * gathered so far by the raised flags, and endElement lowers the flag and appends the finished
 * entry.
 */
package com.selladex;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class dbListHandler extends DefaultHandler{
	

	private boolean in_database = false;
	private boolean in_success = false;
	private boolean in_id = false;
	private boolean in_name = false;
	private boolean in_abbr = false;
	
	/**
	 * Static, so every instance shares it; each startDocument resets it to "false".
	 */
	public static String success;
	
	public Vector<dbList> databases;
	dbList database;
	
	String id;
	String name;
	String abbr;
	// the text of the element being read, which may come in several pieces
	private String text = "";
	
	
	public Vector<dbList> getParsedData() {
		return this.databases;
	}
	
	public boolean isSuccess(){
		// Only the exact text "true" counts, so surrounding whitespace gives false; success is
		// null until a parse has started.
		return success.equals("true");
	}
	
	// This is event handling methods
	public void startDocument() throws SAXException{
		this.databases = new Vector<dbList>();
		this.database = new dbList();

		success = "false";
	}

	public void endDocument() throws SAXException{

	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException{
		this.text = "";

		if (qName.equals("database")){
			this.in_database = true;
			// A fresh object per database element keeps entries from sharing fields.
			this.database = new dbList();
		}
		else if (qName.equals("success")){
			this.in_success = true;
		}
		else if (qName.equals("id")){
			this.in_id=true;
		}
		else if (qName.equals("name")){
			this.in_name=true;
		}
		else if (qName.equals("abbr")){
			this.in_abbr=true;
		}
	
	}

	public void endElement (String namespaceURI, String localName,
			String qName) throws SAXException{
			
		if (qName.equals("database")){
			this.in_database = false;	
			 this.databases.addElement(this.database);
		}
		else if (qName.equals("success")){
			in_success = false;
		}
		else if (qName.equals("id")){
			this.in_id=false;
		}
		else if (qName.equals("name")){
			this.in_name=false;
		}
		else if (qName.equals("abbr")){
			this.in_abbr=false;
		}
	}

	/**
	 * Text chunks are joined, so a value split across several calls is kept whole.
	 */
	public void characters (char ch[], int start, int length){
		// Because text is cleared only at each start tag, a name arriving as "Lib" then "rary" is
		// set to "Lib" and then to "Library".
		text += new String (ch, start, length);
		if (in_success){
			success = text;
		}
		else if (in_database && in_id){
            // id, name and abbr are stored only inside a database element; outside one they are
            // ignored.
            database.setid(text);
		}
		else if (in_database && in_name){
            database.setname(text);
		}
		else if (in_database && in_abbr){
            database.setabbr(text);
		}
	}
	


	public class dbList{
		public String id;
		public String name;
		public String abbr;

		public void setid(String id){
			this.id=id;
		}
		public void setname(String name){
			this.name=name;
		}
		public void setabbr(String abbr){
			this.abbr=abbr;
		}
	}
}
