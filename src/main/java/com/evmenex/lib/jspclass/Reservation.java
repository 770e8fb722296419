/*
 * Picks and places a hold on a library copy for the user set by setUserInfo by posting that user's
 * name, code and pin to a site path and scraping the HTML reply. getRadio posts to a given path,
 * reads the "bibItems" table and returns the radio value of the copy with the fewest holds,
 * breaking ties by the earliest date. isSucc posts that radio value back to a second path and
 * reports "success" or "failed" from the shape of the reply page. Neither call keeps a session:
 * each builds its own HttpClient, and only the three credential fields are shared between them.
 */
package com.evmenex.lib.jspclass;

import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.HasParentFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.lexer.Page;
import org.htmlparser.tags.InputTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeList;

public class Reservation {

	
	/**
	 * Sent with every request. setUserInfo must run first: a null name makes toUnicode throw,
	 * which the catch blocks turn into an empty or "failed" result.
	 */
	private String name;
	private String code;
	private String pin;
	private String searchWord;

	public void setUserInfo(String userName,String userCode,String password)
	{
		this.name=userName;
		this.code=userCode;
		this.pin=password;
	}
	
	public void setBookInfo(String bookInfo)
	{
		this.searchWord=bookInfo;
	}
	
	/**
	 * Writes each UTF-16 char as its hex code point in braces, unpadded, so "AB" becomes
	 * "{u41}{u42}"; a surrogate pair becomes two separate groups.
	 */
	private String toUnicode(String s)
	{
		String ans="";
		for(int i=0;i<s.length();i++)
		{
			int ucode=s.charAt(i);
			ans=ans+"{u"+Integer.toHexString(ucode)+"}";
		}
		
		return ans;
	}
	
	@SuppressWarnings("deprecation")
	public String getRadio(String Link)
	{
		String ans = "";
		try
		{
			HttpClient myclient = new HttpClient();
			myclient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
			String linkurl=Link;
			// Literal braces in the path are percent-encoded as %7B and %7D before the host is
			// prefixed.
			linkurl=linkurl.replaceAll("\\{", "%7B");
			linkurl=linkurl.replaceAll("\\}", "%7D");
			linkurl="http://203.0.113.13"+linkurl;
			PostMethod myPost = new PostMethod(linkurl);
			
			NameValuePair[] data = new NameValuePair[3];
			data[0] = new NameValuePair("name", toUnicode(name));
			data[1] = new NameValuePair("code", code);
			data[2] = new NameValuePair("pin", pin);
			
			myPost.setRequestBody(data);
			int statusCode = myclient.executeMethod(myPost);
			//判断连接是否成功
			if (statusCode == HttpStatus.SC_OK)
			{
						Parser parser = new Parser();
						Page myPage=new Page(myPost.getResponseBodyAsStream(),"UTF-8");
						Lexer myLexer=new Lexer(myPage);
						parser.setLexer(myLexer);
						NodeFilter filter=new TagNameFilter("table");
						// Only tables whose class is "bibItems" are parsed; every such table on
						// the page feeds one shared best pick.
						NodeFilter filter1=new AndFilter(filter,new HasAttributeFilter("class","bibItems"));
						NodeList nodelist=parser.parse(filter1);
						String val="";
						int mres=0;
						Date mtime = null;
						for (int i=0;i<nodelist.size();i++)
						{
							TableRow[] tr=((TableTag)nodelist.elementAt(i)).getRows();
							for(int j=0;j<tr.length;j++)
							{
								// A row is a candidate only if it is not a header row and its
								// first cell holds an input tag.
								if(!tr[j].hasHeader())
								{
									TableColumn[] td=tr[j].getColumns();
									int k;
									boolean analyze=false;
									// The break leaves k at the input tag's index, which the lines
									// that read the radio value below reuse.
									for(k=0;k<td[0].getChildCount();k++)
									{
										if(td[0].getChild(k) instanceof InputTag)
										{
											analyze=true;
											break;
										}
									}
									if(analyze)
									{
										// Expects the fourth cell to read like "date + n". CJK
										// ideographs and "&nbsp;" are stripped first so the date
										// parser sees only digits and separators.
										String temp=td[3].toPlainTextString().replaceAll("&nbsp;", "").trim();
										temp=temp.replaceAll("[\\p{InCJK_UNIFIED_IDEOGRAPHS}]+", "");
										int reserved = 0;
										Date deadLine = null;
										// Without a "+" the count stays 0, so a copy showing only
										// a date beats any copy that has holds.
										if (temp.indexOf("+")!=-1)
										{
											reserved=Integer.parseInt(temp.substring(temp.indexOf("+")+1).trim());
											// getDateInstance uses the default locale's medium
											// style; a ParseException ends the whole call through
											// the catch.
											deadLine=DateFormat.getDateInstance().parse(temp.substring(0,temp.indexOf("+")).trim());
										}
										else
											deadLine=DateFormat.getDateInstance().parse(temp);
										
										// The first candidate always seeds the pick. Later rows
										// replace it on fewer holds, or on equal holds and an
										// earlier date: for rows (2, d1), (0, d2), (0, d3 before
										// d2), the third wins.
										if (val.equals(""))
										{
											mres = reserved;
											mtime = deadLine;
											InputTag inp=(InputTag)td[0].getChild(k);
											val=inp.getAttribute("value");
										}
										else if(reserved<mres||(reserved==mres&&mtime.after(deadLine)))
										{
											mres = reserved;
											mtime = deadLine;
											InputTag inp=(InputTag)td[0].getChild(k);
											val=inp.getAttribute("value");
										}
									}
								}
							}
						}
						ans=val;
						myPost.releaseConnection();
						return ans;
			}
			myPost.releaseConnection();
        }
        catch (Exception e)
        {
                e.printStackTrace();
        }
		return ans;
	}
	
	@SuppressWarnings("deprecation")
	public String isSucc(String href,String val)
	{
		String ans="failed";
		try
		{
			HttpClient myclient = new HttpClient();
			myclient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
			String linkurl=href;
			linkurl=linkurl.replaceAll("\\{", "%7B");
			linkurl=linkurl.replaceAll("\\}", "%7D");
			linkurl="http://203.0.113.13"+linkurl;
			PostMethod newPost = new PostMethod(linkurl);
			
			NameValuePair[] mydata = new NameValuePair[4];
			mydata[0] = new NameValuePair("radio", val);
			mydata[1] = new NameValuePair("name", toUnicode(name));
			mydata[2] = new NameValuePair("code", code);
			mydata[3] = new NameValuePair("pin", pin);
			
			newPost.setRequestBody(mydata);
	    	int statusCode = myclient.executeMethod(newPost);
	    	//判断连接是否成功
	    	if (statusCode == HttpStatus.SC_OK)
			{
	    		
	    		Page myPage=new Page(newPost.getResponseBodyAsStream(),"UTF-8");
	    		Lexer myLexer=new Lexer(myPage);
	    		Parser parser=new Parser();
	    		parser.setLexer(myLexer);
	    		NodeFilter ansfilter=new TagNameFilter("td");
	    		NodeFilter parfilter=new TagNameFilter("tr");
	    		NodeFilter pparfilter=new TagNameFilter("table");
	    		// These filters match a td whose parent is a tr whose parent is a table of class
	    		// "textFix"; only the first such cell is inspected.
	    		NodeFilter pparfilter1=new AndFilter(pparfilter,new HasAttributeFilter("class","textFix"));
	    		NodeFilter parfilter1=new AndFilter(parfilter,new HasParentFilter(pparfilter1));
	    		NodeFilter ansfilter1=new AndFilter(ansfilter,new HasParentFilter(parfilter1));
	    		NodeList anslist=parser.parse(ansfilter1);
	    		TableColumn td=(TableColumn)anslist.elementAt(0);
	    		// A nested table inside that cell is the only sign of success; plain text there
	    		// leaves "failed".
	    		for(int i=0;i<td.getChildCount();i++)
	    		{
	    			if(td.getChild(i) instanceof TableTag)
	    			{
	    				ans="success";
	    				break;
	    			}
	    		}
	    		newPost.releaseConnection();
	    		return ans;
			}
	    	newPost.releaseConnection();
	    	// Non-200 statuses are printed to stdout before returning.
	    	System.out.println("statusCode="+statusCode);
	    	ans="failed";
        }
        catch (Exception e)
        {
                e.printStackTrace();
        }
        
        return ans;
	}
	
}
