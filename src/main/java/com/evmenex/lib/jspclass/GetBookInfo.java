/*
 * Scrapes one catalog record page into a single Hashtable with title, press, detail and
 * reservation, plus reserveURL when the record can be reserved. analyzeInfo reads the page twice.
 * The first pass collects tables and picks out the bibliographic-entry table and the bibItems
 * holdings table; the second pass looks for the reserve image. getBookshelf returns null before
 * the first call, and it returns an empty vector if parsing throws before the record is added.
 */
package com.evmenex.lib.jspclass;

import java.util.Hashtable;
import java.util.Vector;

import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.HasParentFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeList;

public class GetBookInfo {
	
	private Vector<Hashtable> bookshelf;
	private NodeFilter filter_info;
    private NodeFilter filter_info_book;
    private NodeFilter filter_info_lib;
    
	public void analyzeInfo(String urll) {
		try {
			filter_info = new TagNameFilter("table");
			// With recursion on, this matches any node that has a tr ancestor of class
			// bibInfoEntry, so it selects the table content nested inside that row.
			filter_info_book = new HasParentFilter(new AndFilter(
                    new TagNameFilter("tr"), new HasAttributeFilter("class",
                            "bibInfoEntry")), true);
			filter_info_lib = new HasAttributeFilter("class", "bibItems");
			bookshelf = new Vector<Hashtable>();
			Parser parser = new Parser(urll);
			NodeList nodelist = parser.parse(filter_info);
			// Both lists are searched recursively through the parsed tables and their descendants;
			// the first match of each is cast to TableTag below.
			NodeList nodelist1 = nodelist.extractAllNodesThatMatch(filter_info_book);
			NodeList nodelist2 = nodelist.extractAllNodesThatMatch(filter_info_lib);
			// These defaults ensure title, press and detail exist even when neither table matches.
			Hashtable<String, String> book_ha = new Hashtable<String, String>();
			book_ha.put("title", "");
			book_ha.put("press", "");
			book_ha.put("detail", "");
			// only the first matching table is read
			if(nodelist1.size()>0){
				TableRow[] tr = ((TableTag)nodelist1.elementAt(0)).getRows();
				for (int j=0;j<tr.length;j++){
					TableColumn[] td = tr[j].getColumns();
					// Rows are matched by the label text in the first cell, and the value comes
					// from the second cell with &nbsp; removed; a row without cells throws here
					// and the record is never added.
					if(td[0].toPlainTextString().trim().equals("题名")){
						String temp = td[1].toPlainTextString().replaceAll("&nbsp;","").trim();
						book_ha.put("title", temp);
						}
					if(td[0].toPlainTextString().trim().equals("出版发行")){
						book_ha.put("press", td[1].toPlainTextString().replaceAll("&nbsp;","").trim());
						}
				}
			}
			String detail = "";
			if(nodelist2.size()>0){
				TableRow[] tr = ((TableTag)nodelist2.elementAt(0)).getRows();
				// Starting at 1 skips the header row; each later row adds its first three cells,
				// so cells A, B, C become "A&nbsp;&nbsp;B&nbsp;&nbsp;C<br/>".
				for (int j=1;j<tr.length;j++){
					TableColumn[] td = tr[j].getColumns();
					detail = detail + td[0].toPlainTextString().replaceAll("&nbsp;", "").trim()
					+ "&nbsp;&nbsp;" + td[1].toPlainTextString().replaceAll("&nbsp;", "").trim()
					+ "&nbsp;&nbsp;" + td[2].toPlainTextString().replaceAll("&nbsp;", "").trim()
					+ "<br/>";
				}
			}
			book_ha.put("detail", detail);
			// A fresh Parser on the same URL reads the page again to search for the reserve image.
			Parser parser1 = new Parser(urll);
			nodelist = parser1.parse(new AndFilter(
					new TagNameFilter("img"),new HasAttributeFilter("alt","预约这本图书")));
			if(nodelist.size()>0){
				book_ha.put("reservation", "true");
				// The image's parent is cast to LinkTag, so the image must sit directly inside an
				// anchor for its href to become reserveURL.
				String reserveURL = ((LinkTag)nodelist.elementAt(0).getParent()).getAttribute("href");
				book_ha.put("reserveURL", reserveURL);
			}else{
				book_ha.put("reservation", "false");
			}
			bookshelf.add(book_ha);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Vector getBookshelf(){
		return this.bookshelf;
	}
}
