/*
 * Logs a patron in and scrapes one account list into bookshelf, with type choosing checked-out
 * items, holds or reading history. readerinfo keeps the credentials in fields and logs in with a
 * GET. It then swaps the last segment of the login request's path for type and fetches that list
 * on the same client, so the session cookies carry over. It reads the patFunc table rows with a
 * column layout chosen by type. The list URL it returns is the base onto which the renewsome and
 * updateholdssome queries are appended, in the same form BookService builds.
 */
package com.evmenex.lib.jspclass;

import android.net.Uri;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.lexer.Page;
import org.htmlparser.tags.InputTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeList;

public class ReaderService {
	/**
	 * Rebuilt on every readerinfo call and holds one Hashtable per accepted row.
	 */
	private Vector<Hashtable> bookshelf;
	/**
	 * The raw, unencoded credentials from the last readerinfo call.
	 */
	private String name;
	private String code;
	private String pin;

	public String readerinfo(String username, String idnum, String pinnum,
			String type) {
		this.name = username;
		this.code = idnum;
		this.pin = pinnum;
		String path = "";
		// These encoded values are reused in the record links below, so links carry the encoded
		// code and pin while username stays as given.
		idnum = Uri.encode(idnum);
		pinnum = Uri.encode(pinnum);
		String urll = "http://203.0.113.10/patroninfo*chx" + "?name="
				+ username + "&code=" + idnum + "&pin=" + pinnum;
		bookshelf = new Vector<Hashtable>();
		try {
			HttpClient myclient = new HttpClient();
			myclient.getParams().setCookiePolicy("compatibility");
			GetMethod myGet = new GetMethod(urll);
			int statusCode = myclient.executeMethod(myGet);
			if (statusCode != HttpStatus.SC_OK) {
				System.out.println("statusCode=" + statusCode);
				myGet.releaseConnection();
				// A failed login returns the empty path and leaves bookshelf empty.
				return path;
			}
			path = myGet.getPath();
			// For example, path "/a/b/top" with type "holds" becomes "/a/b/holds" before the host
			// is prefixed.
			path = path.substring(0, path.lastIndexOf("/") + 1) + type;
			path = "http://203.0.113.10" + path;
			myGet.releaseConnection();
			GetMethod myGet1 = new GetMethod(path);
			statusCode = myclient.executeMethod(myGet1);
			if (statusCode != HttpStatus.SC_OK) {
				System.out.println("statusCode=" + statusCode);
				myGet1.releaseConnection();
				// A failed list request still returns the list URL, with bookshelf empty.
				return path;
			}
			Page mypage = new Page(myGet1.getResponseBodyAsStream(), "UTF-8");
			Lexer mylexer = new Lexer(mypage);
			Parser parser = new Parser();
			parser.setLexer(mylexer);
			NodeFilter filter = new TagNameFilter("table");
			NodeFilter filter1 = new AndFilter(filter, new HasAttributeFilter(
					"class", "patFunc"));
			NodeList nodelist = parser.parse(filter1);
			for (int i = 0; i < nodelist.size(); i++) {
				if (nodelist.elementAt(i) instanceof TableTag) {
					TableRow[] tr = ((TableTag) nodelist.elementAt(i))
							.getRows();
					for (int j = 0; j < tr.length; j++) {
						// type picks the column layout; any other value parses the page but adds
						// no rows, while the URL is still returned.
						if (!tr[j].hasHeader() && type.equals("items")) {
							Hashtable<String, String> book = new Hashtable<String, String>();
							TableColumn[] td = tr[j].getColumns();
							String temp;
							if (td.length > 1) {
								// The first cell's first child must be the renew InputTag; its
								// name and value form the renew link. Any other first child throws
								// ClassCastException, and the catch ends the parse with the rows
								// gathered so far.
								NodeList inputnode = td[0].getChildren();
								String renewname = ((InputTag) inputnode
										.elementAt(0)).getAttribute("name");
								book.put("renewname", renewname);
								String renewvalue = ((InputTag) inputnode
										.elementAt(0)).getAttribute("value");
								book.put("renewvalue", renewvalue);
								String renewlink = path + "?renewsome=TRUE&"
										+ renewname + "=" + renewvalue;
								book.put("renewlink", renewlink);
							}
							if (td.length > 1) {
								temp = td[1].toPlainTextString().trim();
								temp = temp.replaceAll("&nbsp;", "");
								book.put("title", temp);
								// The title cell's first child is cast to LinkTag, and the record
								// link gets the same login query appended.
								String link = ((LinkTag) td[1].getFirstChild())
										.getLink();
								link = "http://203.0.113.10" + link + "?name="
										+ username + "&code=" + idnum + "&pin="
										+ pinnum;
								book.put("link", link);
							}
							// In item rows, cell 4 is stored as expdate and cell 5 as indexno.
							if (td.length > 4) {
								temp = td[4].toPlainTextString().trim();
								temp = temp.replaceAll("&nbsp;", "");
								book.put("expdate", temp);
							}
							if (td.length > 5) {
								temp = td[5].toPlainTextString().trim();
								temp = temp.replaceAll("&nbsp;", "");
								book.put("indexno", temp);
							}
							if (td.length > 1) {
								bookshelf.add(book);
							}
						} else if (!tr[j].hasHeader() && type.equals("holds")) {
							Hashtable<String, String> book = new Hashtable<String, String>();
							TableColumn[] td = tr[j].getColumns();
							String temp;
							if (td.length > 1) {
								NodeList inputnode = td[0].getChildren();
								// Holds read the first cell's second child, at index 1; its name
								// becomes canceli, and the cancel link sets that name to 1.
								temp = ((InputTag) inputnode.elementAt(1))
										.getAttribute("name");
								book.put("canceli", temp);
								String cancelink = path
										+ "?updateholdssome=TRUE&" + temp
										+ "=1";
								book.put("cancelink", cancelink);
							}
							if (td.length > 1) {
								temp = td[1].toPlainTextString().trim();
								temp = temp.replaceAll("&nbsp;", "");
								book.put("title", temp);
								NodeList list1 = td[1].getChildren();
								// In hold rows the record link is the title cell's second child
								// rather than its first.
								String link = ((LinkTag) list1.elementAt(1))
										.getLink();
								link = "http://203.0.113.10" + link + "?name="
										+ username + "&code=" + idnum + "&pin="
										+ pinnum;
								book.put("link", link);
							}
							// In hold rows, cell 3 is stored as expdate and cell 4 as location.
							if (td.length > 3) {
								temp = td[3].toPlainTextString().trim();
								temp = temp.replaceAll("&nbsp;", "");
								book.put("expdate", temp);
							}
							if (td.length > 4) {
								temp = td[4].toPlainTextString().trim();
								temp = temp.replaceAll("&nbsp;", "");
								book.put("location", temp);
							}
							if (td.length > 1) {
								bookshelf.add(book);
							}
						} else if (!tr[j].hasHeader()
								&& type.equals("readinghistory")) {
							Hashtable<String, String> book = new Hashtable<String, String>();
							TableColumn[] td = tr[j].getColumns();
							String temp;
							// Reading-history rows carry no checkbox, so only title, link and the
							// cell-3 borrowdate are kept.
							if (td.length > 1) {
								temp = td[1].toPlainTextString().trim();
								temp = temp.replaceAll("&nbsp;", "");
								book.put("title", temp);
								String link = ((LinkTag) td[1].getFirstChild())
										.getLink();
								link = "http://203.0.113.10" + link + "?name="
										+ username + "&code=" + idnum + "&pin="
										+ pinnum;
								book.put("link", link);
							}
							if (td.length > 3) {
								temp = td[3].toPlainTextString().trim();
								temp = temp.replaceAll("&nbsp;", "");
								book.put("borrowdate", temp);
							}
							if (td.length > 1) {
								bookshelf.add(book);
							}
						}
					}
				}
			}
			myGet1.releaseConnection();
			return path;
		} catch (Exception e) {
			// On an exception the returned path is either empty or the list URL, depending on how
			// far the method got, and bookshelf keeps the rows added before the failure.
			e.printStackTrace();
		}
		return path;
	}

	public Vector getBookshelf() {
		return this.bookshelf;
	}
}
