/*
 * Scrapes a library catalogue search into a list of title entries. init builds the search URL and
 * the HTML filters, then fetches the page twice: once in BookNum for the total shown in the
 * header, and once in search, which walks the result list. analyzeList recurses into browse
 * headings and "next page" links, adding one Hashtable per title with "link", "book" and "pubdate"
 * keys until maxBooks entries are held. After init, bookNum holds the header count and bookrec
 * holds the number of collected entries.
 */
package com.evmenex.lib.jspclass;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.HasParentFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.tags.CompositeTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.util.NodeList;

public class SearchBook implements Serializable {

	private static final long serialVersionUID = -7060210544600464481L;
	private NodeFilter filter_link;
	private NodeFilter filter_page;
	private NodeFilter filter_bitem;
	private NodeFilter filter_info;
	private NodeFilter filter_item;
	private NodeFilter filter_info_lib;
	private NodeFilter filter_info_book;
	/**
	 * Each entry maps "link" to an absolute URL; list entries also have "book" and "pubdate",
	 * while a single-record result has only "link".
	 */
	private Vector<Hashtable> bookshelf ;
	private String sysaddress;
	private int bookNum;
	private int bookrec;
	private int maxBooks;
	private int maxBooks1;
	private boolean keepSearch;
	private String urll;
	
	public int getBookrec()
	{
		return bookrec;
	}
	
	public void init(String sysaddress1,String searchtype,String searchword,String searchscope,String sortdropdown)
	{
		this.sysaddress = sysaddress1;
		// The search parameters are concatenated as given, with no encoding applied here.
		urll = sysaddress1+"/search~S5*chx/?searchtype="+searchtype+"&searcharg="+searchword+"&searchscope="+searchscope+"&sortdropdown="+sortdropdown;
		filter_link=new TagNameFilter("a");
		filter_page=new TagNameFilter("td");
		filter_bitem=new TagNameFilter("td");
		filter_item=new TagNameFilter("span");
		filter_info=new TagNameFilter("table");
		// With the recursive flag set, this matches nodes that have any ancestor tr of class
		// "bibInfoEntry", not just a direct parent.
		filter_info_book=new HasParentFilter(new AndFilter(new TagNameFilter("tr"),new HasAttributeFilter("class","bibInfoEntry")),true);
		filter_info_lib=new HasAttributeFilter("class","bibItems");
		
		filter_page=new AndFilter(filter_page,new HasAttributeFilter("class","browsePager"));
		filter_bitem=new AndFilter(filter_bitem,new HasAttributeFilter("class","browseEntryData"));
		filter_item=new AndFilter(filter_item,new HasAttributeFilter("class","briefcitTitle"));

		// Wrapped in HasParentFilter, these match the anchors whose parent is the styled td or
		// span, not the cells themselves.
		filter_page=new HasParentFilter(filter_page);
		filter_bitem=new HasParentFilter(filter_bitem);
		filter_item=new HasParentFilter(filter_item);
		bookshelf = new Vector<Hashtable>();
		maxBooks=100;
		maxBooks1=20;
		keepSearch=true;
		// BookNum also assigns bookrec, but the size assignment below overwrites it with the
		// number of collected entries.
		bookNum = BookNum();
		search();
		bookrec = bookshelf.size();
	}

	public void setMaxBooks(int m, int n)
	{
		maxBooks=m;
		maxBooks1=n;
	}
	
	public Vector getBookshelf()
	{
		return bookshelf;
	}
	
	public int getBookNum() 
	{
		return bookNum;
	}
	
	/**
	 * Takes the digits of the last "browseHeaderEntries" cell, then those after the 共 marker in
	 * the last "browseHeaderData" cell, and keeps the larger value. A cell reading "(120 entries)"
	 * gives 120. A page with neither cell counts as 1 record.
	 */
	public int BookNum()
	{
		try
		{
			String temp="0";
			Parser parser_num=new Parser(urll);
			NodeList num_list = parser_num.parse(new TagNameFilter("td"));
			NodeList num_list1 = num_list.extractAllNodesThatMatch(new HasAttributeFilter("class","browseHeaderEntries"));
			NodeList num_list2 = num_list.extractAllNodesThatMatch(new HasAttributeFilter("class","browseHeaderData"));
			TableColumn m=null;
			int i;
			for(i=0;i<num_list1.size();i++)
			{
				m=(TableColumn)num_list1.elementAt(i);
				temp=m.toPlainTextString().replaceAll("\\D", "").trim();
			}
			if(temp.equals(""))
				temp="0";
			bookrec=Integer.parseInt(temp);
			for(i=0;i<num_list2.size();i++)
			{
				m=(TableColumn)num_list2.elementAt(i);
				temp=m.toPlainTextString();
				if(temp.indexOf("共")!=-1)
					temp=temp.substring(temp.indexOf("共"));
				temp=temp.replaceAll("\\D", "").trim();
			}
			if(temp.equals(""))
				temp="0";
			if (Integer.parseInt(temp)>bookrec)
				bookrec = Integer.parseInt(temp);
			if(num_list1.size()==0&&num_list2.size()==0)
				bookrec=1;
		}	
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bookrec;
	}
	
	public void search()
	{
		try
		{
			Parser parser_num=new Parser(urll);
			NodeList num_list = parser_num.parse(new TagNameFilter("td"));
			NodeList num_list1 = num_list.extractAllNodesThatMatch(new HasAttributeFilter("class","browseHeaderEntries"));
			NodeList num_list2 = num_list.extractAllNodesThatMatch(new HasAttributeFilter("class","browseHeaderData"));
			// With no header cells, the URL is taken to be a single record page and is stored as a
			// lone "link" entry.
			if(num_list1.size()==0&&num_list2.size()==0)
			{
				Hashtable<String,String> alink = new Hashtable<String,String>();
				alink.put("link", urll);
				bookshelf.add(alink);
			}
			else
			    analyzeList(urll);
		}	
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Recursion depth grows with each nested heading and page; once keepSearch turns false, every
	 * pending call returns at once.
	 */
	public void analyzeList(String urll)
	{
		if (keepSearch)
		{
			try
			{ 
				Parser parser=new Parser(urll);
				NodeList nodelist=parser.parse(filter_link);
				NodeList nodelist1;
				NodeList nodelist2;
				int i;
				nodelist1 = nodelist.extractAllNodesThatMatch(filter_page);
				nodelist2 = nodelist.extractAllNodesThatMatch(filter_bitem);
				if (nodelist2.size()==0)
					nodelist2 = nodelist.extractAllNodesThatMatch(filter_item);
				for (i=0;i<nodelist2.size();i++)
				{
					LinkTag lk1 =(LinkTag)nodelist2.elementAt(i);
					String temp=lk1.getAttribute("href");
					// An href containing "exact" leads to another result list, so the call
					// recurses instead of storing an entry.
					if(temp.indexOf("exact")==-1)
					{
						String temp1 = lk1.getLinkText();
						CompositeTag tempnode1=(CompositeTag)(nodelist2.elementAt(i).getParent());
						// The parent's second child is removed before its text is read. If what is
						// left starts with ":" or "/", that text minus the mark replaces the link
						// text as the title.
						tempnode1.removeChild(1);
						String temp2 = tempnode1.toPlainTextString();
						temp2=temp2.replaceAll("&nbsp;","").trim();
						if(temp2.startsWith(":"))
						{
							temp2=temp2.replaceFirst(":", "").trim();
							temp1=temp2;
						}
						if(temp2.startsWith("/"))
						{
							temp2=temp2.replaceFirst("/", "").trim();
							temp1=temp2;
						}
						CompositeTag tempnode = tempnode1;
						while(!tempnode.getTagName().equals("TD"))
							tempnode = (CompositeTag)tempnode.getParent();
						// The date is read from the sibling two steps after the enclosing TD cell.
						String pubdate = (tempnode.getNextSibling().getNextSibling()).toPlainTextString().trim();
						// The cap is checked before each add, so at most maxBooks entries are
						// stored.
						if (bookshelf.size()>=maxBooks)
						{
							keepSearch = false;
							break;
						}
						Hashtable<String,String> alink = new Hashtable<String,String>();
						alink.put("link", sysaddress+temp);
						alink.put("book", temp1);
						alink.put("pubdate", pubdate);
						bookshelf.add(alink);						
					}
					else
						analyzeList(sysaddress+temp);
				}
				for (int i1=0;i1<nodelist1.size();i1++)
				{
					// Only the pager link whose text is exactly 后一页 is followed; the host prefix
					// is added to its relative href.
					if (((LinkTag)nodelist1.elementAt(i1)).toPlainTextString().equals("后一页"))
					{
						String nextpage = "http://203.0.113.13"+((LinkTag)nodelist1.elementAt(i1)).getAttribute("href");
						analyzeList(nextpage);
						break;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
}
