/*
 * Performs patron account actions on the library catalog: cancelling all holds, cancelling one
 * hold, renewing all items and renewing one item. Each action checks the userpath prefix and then
 * logs in with a GET that carries the name, code and pin. It then issues the action GET against
 * userpath on the same HttpClient, so the login session's cookies go with the second request. The
 * two renew methods hand the response page to anlyzeResult, which rebuilds bookshelf from the
 * patFunc table rows. getBookshelf therefore shows the result of the latest renew; the cancel
 * methods leave bookshelf untouched.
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
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeList;

public class BookService {

	/**
	 * Replaced by a new vector on every anlyzeResult call; it starts empty, so getBookshelf
	 * returns an empty vector before any renew.
	 */
	private Vector<Hashtable> bookshelf = new Vector<Hashtable>();
	private NodeFilter filter_info;
	private NodeFilter filter_info_book;
	private NodeFilter filter_info_lib;

	public void cancelAllRes(String userpath, String username, String idnum,
			String pin) {
		try {
			// Throws IllegalArgumentException before any request unless userpath has the catalog
			// prefix; the catch below only prints it, so the caller gets no error signal.
			checkCatalogPath(userpath);
			// idnum and pin are URI-encoded, while username is appended exactly as given.
			String loginurl = "http://203.0.113.10/patroninfo~S5*chx?name="
					+ username + "&code=" + Uri.encode(idnum) + "&pin=" + Uri.encode(pin);
			HttpClient myclient = new HttpClient();
			// The "compatibility" cookie policy lets this client accept the session cookies set at
			// login and send them with the action request that follows.
			myclient.getParams().setCookiePolicy("compatibility");
			GetMethod myGet = new GetMethod(loginurl);
			int statusCode = myclient.executeMethod(myGet);
			// A non-200 login is only logged; the method still goes on to send the action request.
			if (statusCode != HttpStatus.SC_OK) {
				System.out.println("statusCode=" + statusCode);
				myGet.releaseConnection();
			}
			myGet.releaseConnection();
			String cancelink = userpath + "?cancelall";
			GetMethod myGet1 = new GetMethod(cancelink);
			myclient.executeMethod(myGet1);
			myGet1.releaseConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelRes(String userpath, String canceli, String username,
			String idnum, String pin) {
		try {
			checkCatalogPath(userpath);
			String loginurl = "http://203.0.113.10/patroninfo~S5*chx?name="
					+ username + "&code=" + Uri.encode(idnum) + "&pin=" + Uri.encode(pin);
			HttpClient myclient = new HttpClient();
			myclient.getParams().setCookiePolicy("compatibility");
			GetMethod myGet = new GetMethod(loginurl);
			int statusCode = myclient.executeMethod(myGet);
			if (statusCode != HttpStatus.SC_OK) {
				System.out.println("statusCode=" + statusCode);
				myGet.releaseConnection();
			}
			myGet.releaseConnection();
			// canceli is the hold's checkbox name, and "=1" marks it selected; for example,
			// canceli "cancelX" gives userpath + "?updateholdssome=TRUE&cancelX=1".
			String cancelink = userpath + "?updateholdssome=TRUE&" + canceli
					+ "=1";
			GetMethod myGet1 = new GetMethod(cancelink);
			myclient.executeMethod(myGet1);
			myGet1.releaseConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void renewAll(String userpath, String username, String idnum,
			String pin) {
		try {
			checkCatalogPath(userpath);
			String loginurl = "http://203.0.113.10/patroninfo~S5*chx?name="
					+ username + "&code=" + Uri.encode(idnum) + "&pin=" + Uri.encode(pin);
			HttpClient myclient = new HttpClient();
			myclient.getParams().setCookiePolicy("compatibility");
			GetMethod myGet = new GetMethod(loginurl);
			int statusCode = myclient.executeMethod(myGet);
			if (statusCode != HttpStatus.SC_OK) {
				System.out.println("statusCode=" + statusCode);
				myGet.releaseConnection();
			}
			myGet.releaseConnection();
			String renewlink = userpath + "?renewall";
			GetMethod myGet1 = new GetMethod(renewlink);
			myclient.executeMethod(myGet1);
			// The renew response is decoded as UTF-8 and parsed, so bookshelf reflects the item
			// list the server shows after renewing.
			Page mypage = new Page(myGet1.getResponseBodyAsStream(), "UTF-8");
			anlyzeResult(mypage);
			myGet1.releaseConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void renew(String userpath, String renewname, String renewvalue,
			String username, String idnum, String pin) {
		try {
			checkCatalogPath(userpath);
			String loginurl = "http://203.0.113.10/patroninfo~S5*chx?name="
					+ username + "&code=" + Uri.encode(idnum) + "&pin=" + Uri.encode(pin);
			HttpClient myclient = new HttpClient();
			myclient.getParams().setCookiePolicy("compatibility");
			GetMethod myGet = new GetMethod(loginurl);
			int statusCode = myclient.executeMethod(myGet);
			if (statusCode != HttpStatus.SC_OK) {
				System.out.println("statusCode=" + statusCode);
				myGet.releaseConnection();
			}
			myGet.releaseConnection();
			// For example, renewname "renew0" with renewvalue "i1" gives userpath +
			// "?renewsome=TRUE&renew0=i1".
			String renewlink = userpath + "?renewsome=TRUE&" + renewname + "="
					+ renewvalue;
			GetMethod myGet1 = new GetMethod(renewlink);
			myclient.executeMethod(myGet1);
			Page mypage = new Page(myGet1.getResponseBodyAsStream(), "UTF-8");
			anlyzeResult(mypage);
			myGet1.releaseConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns every non-header row of the patFunc tables into a Hashtable; how many cells a row has
	 * decides which keys it gets. The returned string is never assigned beyond its initial value,
	 * whether parsing succeeds or throws.
	 */
	public String anlyzeResult(Page mypage) {
		bookshelf = new Vector<Hashtable>();
		String errormessage = "";
		try {
			Lexer mylexer = new Lexer(mypage);
			Parser parser = new Parser();
			parser.setLexer(mylexer);
			NodeFilter filter = new TagNameFilter("table");
			NodeFilter filter1 = new AndFilter(filter,
					new HasAttributeFilter("class", "patFunc"));
			// Only table tags whose class attribute equals patFunc are collected.
			NodeList nodelist = parser.parse(filter1);
			for (int i = 0; i < nodelist.size(); i++) {
				if (nodelist.elementAt(i) instanceof TableTag) {
					TableRow[] tr = ((TableTag) nodelist.elementAt(i))
							.getRows();
					for (int j = 0; j < tr.length; j++) {
						if (!tr[j].hasHeader()) {
							Hashtable<String, String> book = new Hashtable<String, String>();
							TableColumn[] td = tr[j].getColumns();
							String temp;
							// For example, a six-cell row yields title from cell 1, expdate from
							// cell 4 and indexno from cell 5, while a five-cell row yields only
							// expdate.
							if (td.length > 5) {
								temp = td[1].toPlainTextString().trim();
								temp = temp.replaceAll("&nbsp;", "");
								book.put("title", temp);
							}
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
							// Rows with zero or one cell are dropped; rows with two to four cells
							// are added as empty Hashtables.
							if (td.length > 1) {
								bookshelf.add(book);
							}
						}
					}
				}
			}
			return errormessage;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return errormessage;
	}

	/**
	 * Returns the field itself, not a copy; a later renew assigns a new vector, so references
	 * taken earlier keep the old list.
	 */
	public Vector getBookshelf() {
		return this.bookshelf;
	}

	/**
	 * Checks only that userpath is non-null and starts with the catalog prefix; nothing after the
	 * prefix is inspected.
	 */
	private static void checkCatalogPath(String userpath) {
		if (userpath == null || !userpath.startsWith("http://203.0.113.10/")) {
			throw new IllegalArgumentException("userpath is not a catalog path");
		}
	}
}
