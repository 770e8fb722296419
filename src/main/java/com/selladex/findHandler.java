/*
 * Parses a find response with SAX, keeping the success and reason texts and collecting one
 * baseInfo per base_info element. startDocument empties the list and resets the shared success and
 * reason values. startElement clears the text buffer, raises a flag for the opened element and
 * starts a new baseInfo at each base_info element. characters hands the buffered text to the field
 * named by the raised flag, and endElement lowers the flag and appends the finished baseInfo. The
 * results are read through getParsedData, isSuccess and hasReason after parsing.
 */
package com.selladex;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class findHandler extends DefaultHandler{

	private boolean in_success = false;
	private boolean in_reason = false;
	private boolean in_group_number = false;
	private boolean in_base_info = false;
	private boolean in_base_001 = false;
	private boolean in_full_name = false;
	private boolean in_set_number = false;
	private boolean in_find_status = false;
	private boolean in_no_of_documents = false;
	
	/**
	 * Both are static, so they are shared by all instances and overwritten by every parse.
	 */
	public static String success;
	public static String reason;

	public Vector<baseInfo> baseinfos;
	private baseInfo baseinfo;

	private String find_status;
	private String full_name;
	private String base_001;
	private String set_number;
	private String group_number;
	private String no_of_documents;
	// the text of the element being read, which may come in several pieces
	private String text = "";
	

	
    public Vector<baseInfo> getParsedData() {
        return this.baseinfos;
    }
    
	public boolean isSuccess(){
		// True only for the exact text "true"; success is null before any parse starts.
		return success.equals("true");
	}
	public boolean hasReason(){
		// An empty reason element delivers no characters, so reason stays null and this returns
		// false.
		if (reason!=null){
			return true;
		}
		else return false;
	}
	
	// This is event handling methods
	public void startDocument() throws SAXException{
		this.baseinfos = new Vector<baseInfo>();
		this.baseinfo = new baseInfo();
		
		success = "false";
		reason = null;
	}

	public void endDocument() throws SAXException{

	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException{
		this.text = "";

		if (qName.equals("group_number")){
			this.in_group_number = true;
		}
		else if (qName.equals("success")){
			this.in_success = true;
		}
		else if (qName.equals("reason")){
			this.in_reason=true;
		}
		else if (qName.equals("base_info")){
			this.in_base_info=true;
			// A new object per base_info lets each listed entry keep its own values.
			this.baseinfo = new baseInfo();
		}
		else if (qName.equals("base_001")){
			this.in_base_001=true;
		}
		else if (qName.equals("full_name")){
			this.in_full_name=true;
		}
		else if (qName.equals("set_number")){
			this.in_set_number=true;
		}
		else if (qName.equals("find_status")){
			this.in_find_status=true;
		}
		else if (qName.equals("no_of_documents")){
			this.in_no_of_documents=true;
		}
	}

	public void endElement (String namespaceURI, String localName,
			String qName) throws SAXException{
			
		if (qName.equals("group_number")){
			in_group_number = false;
		}
		else if (qName.equals("success")){
			in_success = false;
		}
		else if (qName.equals("reason")){
			in_reason=false;
		}
		else if (qName.equals("base_info")){
			this.in_base_info=false;
			// Appends the object built since the matching start tag; the next base_info start
			// replaces the reference rather than reusing it.
			this.baseinfos.addElement(this.baseinfo);
		}
		else if (qName.equals("base_001")){
			this.in_base_001=false;
		}
		else if (qName.equals("full_name")){

			this.in_full_name=false;
		}
		else if (qName.equals("set_number")){
			this.in_set_number=false;
		}
		else if (qName.equals("find_status")){
			this.in_find_status=false;
		}
		else if (qName.equals("no_of_documents")){
			this.in_no_of_documents=false;
		}
	}

	public void characters (char ch[], int start, int length){
		text += new String (ch, start, length);
		// The success check stands apart from the chain below, so success is written whatever the
		// other flags are.
		if (in_success){
			success = text;
		}
		// Within the chain, reason comes first, then group_number, then the base_info fields,
		// which need in_base_info, so such elements outside a base_info are skipped.
		if (in_reason){
			reason = text;
		}
		else if (in_group_number){
            this.baseinfo.setgroup_number(text);
		}
		else if (in_base_info && this.in_base_001){
            this.baseinfo.setbase_001(text);
		}
		else if (in_base_info && this.in_full_name){
            this.baseinfo.setfull_name(text);
		}
		else if (in_base_info && this.in_set_number){
            this.baseinfo.setset_number(text);
		}
		else if (in_base_info && this.in_find_status){
            this.baseinfo.setfind_status(text);
		}
		else if (in_base_info && this.in_no_of_documents){
            this.baseinfo.setno_of_documents(text);
		}
	}
	public class baseInfo{
		public String base_001;
		public String full_name;
		public String set_number;
		public String find_status;
		public String no_of_documents;

		public void setbase_001(String base_001){
			this.base_001=base_001;
		}

		public void setfull_name(String full_name){
			this.full_name=full_name;
		}

		public void setset_number(String set_number){
			this.set_number=set_number;
		}

		public void setfind_status(String find_status){
			this.find_status=find_status;
		}


		public void setno_of_documents(String no_of_documents){
			this.no_of_documents=no_of_documents;
		}
		public void setgroup_number(String group_number){
		}
	}
}
