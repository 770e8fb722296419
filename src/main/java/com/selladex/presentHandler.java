/*
 * Turns a SAX stream of records into Record objects holding title, date, publisher, url, summary
 * and a list of authors, along with the success and reason texts. Each datafield's first attribute
 * picks which field its subfields fill, and a subfield's first attribute singles out the publisher
 * inside a 773 datafield. startElement raises the flags and begins a Record at each record
 * element. characters writes the buffered text according to the flags, and endElement clears a
 * datafield's flags and appends each finished Record.
 */
package com.selladex;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class presentHandler extends DefaultHandler{
	
	private boolean in_success = false;
	private boolean in_reason = false;
	private boolean in_record = false;
	private boolean in_datafield = false;
	private boolean in_subfield = false;
	private boolean isAt=false;
	private boolean in_title = false;
	private boolean in_date = false;
	private boolean in_publisher = false;
	private boolean in_url = false;
	private boolean in_summary = false;
	private boolean in_author = false;
	private boolean in_pressinfo = false;
	
	/**
	 * Static, so shared across instances and reset on every startDocument.
	 */
	public static String success;
	public static String reason;
	
	public Vector<Record> records;
	private Record record;
	private Vector<String> authors;

	private String title;
	private String date;
	private String publisher;
	private String url;
	private String summary;
	// the text of the element being read, which may come in several pieces
	private String text = "";
	
	public Vector<Record> getParsedData() {
		return this.records;
	}
	
	public boolean isSuccess(){
		return success.equals("true");
	}
	public boolean hasReason(){
		if (reason!=null){
			return true;
		}
		else return false;
	}
	
	// This is event handling methods
		public void startDocument() throws SAXException{
			this.records = new Vector<Record>();
			this.record = new Record();
			this.authors = new Vector<String>();

			success = "false";
			reason = null;
		}

		public void endDocument() throws SAXException{

		}

		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException{
			this.text = "";
			atts.getValue(0);
			
				
			if (qName.equals("success")){
				this.in_success = true;
			}
			if (qName.equals("reason")){
				this.in_reason=true;
			}
			else if (qName.equals("record")){
				this.in_record=true;
				// Each record element gets its own Record, authors list included.
				this.record = new Record();
			}
			else if (qName.equals("datafield")){
				this.in_datafield=true;
				// The first attribute's value alone chooses the field; any other value leaves the
				// field flags down, so its subfields are ignored.
				if (atts.getValue(0).equals("245")){
					this.in_title=true;
				}
				else if(atts.getValue(0).equals("100")||atts.getValue(0).equals("700")){
					this.in_author=true;
				}
				else if(atts.getValue(0).equals("773")){
					this.in_pressinfo=true;
				}
				else if(atts.getValue(0).equals("YR ")){
					this.in_date=true;
				}
				else if(atts.getValue(0).equals("856")){
					this.in_url=true;
				}
				else if(atts.getValue(0).equals("520")){
					this.in_summary=true;
				}			
			}
			else if (qName.equals("subfield")){
				this.in_subfield=true;
				// Publisher text comes only from subfield t of a 773 datafield; every other
				// subfield lowers the flag.
				if (this.in_pressinfo&&atts.getValue(0).equals("t")){
					this.in_publisher=true;
				}
				else{
					this.in_publisher=false;
				}				
			}
		
		}

		public void endElement (String namespaceURI, String localName,
				String qName) throws SAXException{
				
			if (qName.equals("success")){
				in_success = false;
			}
			if (qName.equals("reason")){
				in_reason=false;
			}
			else if (qName.equals("record")){
				this.in_record = false;
				this.records.addElement(this.record);
			}
			else if (qName.equals("datafield")){
				this.in_datafield = false;
				// Clearing all field flags here keeps one datafield's choice from spilling into
				// the next.
				this.in_title = false;
				this.in_date = false;
				this.in_publisher = false;
				this.in_url = false;
				this.in_author = false;
				this.in_pressinfo=false;
				this.in_summary=false;
				
			}
			else if (qName.equals("subfield")){	
				this.in_subfield=false;
			}
		}

		public void characters (char ch[], int start, int length){
			String temp = new String (ch, start, length);
			text += temp;
			if (in_success){
				success = text;
			}
			if (in_reason){
				reason = text;
			}
			else if (in_subfield && this.in_author){
				// a later piece of a name replaces the entry made from its first pieces
				if (!text.equals(temp))
					this.record.authors.removeElementAt(this.record.authors.size() - 1);
	            // For chunks "Smi" then "th", the first adds "Smi"; the second finds text longer
	            // than the chunk, removes that entry and adds "Smith". Each subfield of an author
	            // datafield still gets its own entry, because text restarts at every subfield
	            // start.
	            this.record.addauthors(text);
			}
			else if (in_subfield && this.in_title){
	            this.record.settitle(text);
			}
			else if (in_subfield && this.in_date){
	            this.record.setdate(text);
			}
			else if (in_subfield && this.in_publisher){
	            this.record.setpublisher(text);
			}
			else if (in_subfield && this.in_summary){
	            this.record.setsummary(text);
			}
			else if (in_subfield && this.in_url){	
				// the url text arrives in pieces around "&"; join them back together
				if (isAt){
					// The url is built from the single chunk, not the buffered text: for "a?x=1",
					// "&", "y=2" the url becomes "a?x=1", then "a?x=1&", then "a?x=1&y=2"; a chunk
					// not next to "&" replaces the url outright.
					isAt=false;
					temp=record.url+temp;
				}
				if (temp.equals("&")){
					isAt=true;
					temp=record.url+temp;
				}
	            this.record.seturl(temp);
			}
		}
		
		public class Record{
			public String title;
			public String date;
			public String publisher;
			public String url;
			public String summary;

			public Vector<String> authors=new Vector<String>();

			public void settitle(String title){
				this.title=title;
			}
			public void setdate(String date){
				this.date=date;
			}
			public void setpublisher(String publisher){
				this.publisher=publisher;
			}
			public void seturl(String url){
				this.url=url;
			}


			public void setsummary(String summary){
				this.summary=summary;
			}
			public void addauthors(String author){
				authors.addElement(author);
			}
			public String toAuthors(){
				// Joins authors with ";", so ["A","B"] gives "A;B"; with no authors the result is
				// null.
				String aString=null;
				if (authors.size()!=0){
					if (authors.get(0)!=null)
						aString=authors.get(0);

						for (int i=1;i<authors.size();i++){
							aString = aString+";"+authors.get(i);
						}
					return aString;
				}
				else{
					return null;
				}
			}
		}
}
