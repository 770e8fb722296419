/*
 * Lists the books the logged-in reader currently has out and renews the ones that are checked. On
 * create it loads the saved login from USER_info. For group "2" with a non-empty username,
 * setListView fetches the items list through ReaderService and fills parallel arrays indexed by
 * list position (links, renew form names and values, positions) plus a MyAdapter. Tapping a row
 * looks up that book with GetBookInfo, escapes the fields and opens BookInfo with them as extras.
 * The renew menu item walks MyAdapter.isSelected, calls BookService.renew for each checked row,
 * reloads the list and shows the collected titles and due dates.
 */
package com.evmenex.lib.borrow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evmenex.lib.jspclass.BookService;
import com.evmenex.lib.jspclass.GetBookInfo;
import com.evmenex.lib.jspclass.ReaderService;
import com.evmenex.lib.yuhe.HomeActivity;
import com.evmenex.lib.yuhe.R;
import com.evmenex.lib.yuhe.ThuLibClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Borrowed extends Activity {
	private static final String USER_INFO = "USER_info";
	private static final String USERNAME = "USERNAME";
	private static final String CERT_NUM = "CERT_NUM";
	private static final String PIN_NUM = "PIN_NUM";
	private static final String EMAIL = "EMAIL";
	private static final String GROUPID = "GROUPID";
	
	private String username;
	private String cert_num;
	private String PIN_num;
	private String email;
	private String group_id;
	
	/**
	 * Starts as an empty Vector, so renewBooks loops zero times until setListView replaces it with
	 * the fetched shelf.
	 */
	private Vector books = new Vector();
	/**
	 * These arrays run parallel, one slot per entry of books and all sized together in
	 * setListView; index i of each belongs to list row i.
	 */
	private String[] data;
	private String[] renewname;
	private String[] renewvalue;
	private String[] renewno;
	/**
	 * Path returned by readerinfo; renewBooks passes it to every renew call.
	 */
	private String userpath;
	private String[] bookaddress;
	private ListView lvBorrowedList;
	
	private String title;
	private String press;
	private String detail;
	private String reserveURL;
	private String reservation;
	
	private static final String TITLE = "TITLE";
	private static final String PRESS = "PRESS";
	private static final String DETAIL = "DETAIL";
	private static final String RESERVEURL = "RESERVEURL";
	private static final String RESERVATION = "RESERVATION";
	private static final String WHEREFROM = "WHEREFROM";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.borrowed);
		setTitle(R.string.BorrowInfo);
		// Must run before setIntent, which uses lvBorrowedList both to set the adapter and to
		// attach the click listener.
		getView();
		try {
			setIntent();
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, the error is only logged and the list may be left without rows.
			e.printStackTrace();
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, 0, 0, "\u9996\u9875").setIcon(android.R.drawable.star_big_on);
    	menu.add(0, 1, 0, "\u8fd4\u56de").setIcon(android.R.drawable.ic_menu_revert);
    	// Item ids 0 to 2 are the values onOptionsItemSelected switches on.
    	menu.add(0, 2, 0, "\u7eed\u501f\u6240\u9009").setIcon(android.R.drawable.ic_menu_edit);
    	return super.onCreateOptionsMenu(menu);
    }    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
    	switch (item.getItemId()) {
    	case 0:
    		Intent intent1 = new Intent(this, HomeActivity.class);
    		startActivity(intent1);
    		break;
    	case 1:
    		// Starts a new ReadersInfo instead of finishing this screen.
    		Intent intent2 = new Intent(this, ReadersInfo.class);
    		startActivity(intent2);
    		break;
    	case 2:
			try {
				renewBooks();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
    	}
    	return true;
    }
    
	public void getView() {
		lvBorrowedList = (ListView) findViewById(R.id.lvBorrowedList);
	}

	/**
	 * Loads the login, builds the list, then attaches the row listener. The listener is attached
	 * even when setListView loaded nothing.
	 */
	public void setIntent() throws UnsupportedEncodingException{
    	SharedPreferences settings = getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
    	username = settings.getString(USERNAME, "");
    	cert_num = settings.getString(CERT_NUM, "");
    	PIN_num = settings.getString(PIN_NUM, "");
    	email = settings.getString(EMAIL, "");
    	group_id = settings.getString(GROUPID, "");
		setListView();
		lvBorrowedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Rows and bookaddress are filled in the same loop order in setListView, so the
				// tapped position indexes the matching link.
				String bookurl = bookaddress[position];
			    GetBookInfo book = new GetBookInfo();
				book.analyzeInfo(bookurl);
				Vector v_book_t = book.getBookshelf();
				Hashtable book_ha;
				// Only the first entry of the detail lookup is used; an empty result means it failed.
				if (v_book_t.isEmpty())
					return;
				book_ha=(Hashtable) v_book_t.get(0);
				title=(String)book_ha.get("title");
				press=(String)book_ha.get("press");
				detail=(String)book_ha.get("detail");
				reserveURL=(String)book_ha.get("reserveURL");
				reservation=(String)book_ha.get("reservation");
				// escape HTML special characters, keeping the <br/> line breaks
				title = title.replaceAll("\"", "&quot;");
				title = title.replaceAll("<", "&lt;");
				title = title.replaceAll(">", "&gt;");
				press = press.replaceAll("\"", "&quot;");
				press = press.replaceAll("<", "&lt;");
				press = press.replaceAll(">", "&gt;");
				detail = detail.replaceAll("\"", "&quot;");
				// "<br/>" is parked as "||||" so the < and > escaping leaves it alone. For
				// example, "a<br/>b<c" becomes "a||||b<c", then "a||||b&lt;c", then
				// "a||||b&amp;lt;c", and finally "a<br/>b&amp;lt;c". Any "||||" already present in
				// the source also turns into "<br/>".
				detail = detail.replaceAll("<br/>", "||||");
				detail = detail.replaceAll("<", "&lt;");
				detail = detail.replaceAll(">", "&gt;");
				// This runs after &lt; and &gt; are produced, so those become &amp;lt; and
				// &amp;gt;; for example "<" ends up as "&amp;lt;".
				detail = detail.replaceAll("&", "&amp;");
				detail = detail.replaceAll("\\|\\|\\|\\|", "<br/>");
				// An "&nbsp;" in the source has been turned into "&amp;nbsp;" by the step above,
				// so it is matched in that form here.
				detail = detail.replaceAll("&amp;nbsp;", " ");
				// BookInfo reads these same keys; WHEREFROM is set to "Borrowed".
				Intent intent = new Intent(Borrowed.this, BookInfo.class);
		    	Bundle bundle = new Bundle();
		    	bundle.putString(TITLE, title);
				bundle.putString(PRESS,press);
				bundle.putString(DETAIL,detail);
				bundle.putString(RESERVEURL, reserveURL);
				bundle.putString(RESERVATION, reservation);
				bundle.putString(WHEREFROM, "Borrowed");
		    	intent.putExtras(bundle);
		    	startActivity(intent);
			}
		});
	}
	
	public void setListView() throws UnsupportedEncodingException {
		// Loads only for group "2" with a non-empty username. Otherwise no adapter is set, the
		// list stays empty, and the arrays keep their earlier contents or stay null.
		if(!(group_id==null)&&group_id.equals("2")&&!(username==null)&&!username.equals("")){
    		ReaderService readerbooks=new ReaderService();
    		// The username field holds the stored name URL-encoded once, so later renew calls receive
    		// the encoded value and a reload does not encode it again.
    		username=URLEncoder.encode(getSharedPreferences(USER_INFO, Context.MODE_PRIVATE).getString(USERNAME, ""), "UTF-8");
    		// The "items" argument selects the list of books currently on loan; the shelf is then
    		// read back with getBookshelf.
    		userpath=readerbooks.readerinfo(username,cert_num,PIN_num,"items");
    		books=readerbooks.getBookshelf();
    		
			List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
			// With an empty shelf the arrays are not resized, but the adapter below is still set
			// with an empty mData, which clears the rows.
			if (books.size() > 0) {
				data = new String[books.size()];
				bookaddress = new String[books.size()];
				renewname = new String[books.size()];
				renewvalue = new String[books.size()];
				renewno = new String[books.size()];
				for (int loop = 0; loop < books.size(); loop++) {
					Map<String, Object> map = new HashMap<String, Object>();
					Hashtable book = (Hashtable) books.get(loop);
					String title = (String) book.get("title");
					String expdate = (String) book.get("expdate");
					String indexno = (String) book.get("indexno");
					String link = (String) book.get("link");
					renewname[loop]=(String) book.get("renewname");
					renewvalue[loop]=(String) book.get("renewvalue");
					// Stores the row's own position as text, so row 2 holds "2". renewBooks parses
					// it to pick that entry from the renew response.
					renewno[loop]=Integer.toString(loop);
					
					URLEncoder.encode(link, "UTF-8");
					// escape HTML special characters
					title = title.replaceAll("\"", "&quot;");
					title = title.replaceAll("<", "&lt;");
					title = title.replaceAll(">", "&gt;");
					// Ampersand escaping runs last, so entities made just above get
					// double-escaped, for example "<" becomes "&amp;lt;".
					title = title.replaceAll("&", "&amp;");
					link = link.replaceAll("\"", "&quot;");
					link = link.replaceAll("<", "&lt;");
					link = link.replaceAll(">", "&gt;");
					
					data[loop] = title +"  "+expdate+"  "+indexno;
					map.put("title", title);
					map.put("info", expdate+"  "+indexno);
					mData.add(map);
					bookaddress[loop] = link;
				}
			}
		// A fresh adapter is built on every reload, including the one renewBooks triggers.
		MyAdapter myadapter = new MyAdapter(this, mData);
		lvBorrowedList.setAdapter(myadapter);
		myadapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * For each row whose MyAdapter.isSelected entry is true, sends one renew request and appends
	 * the title and due date of the response entry at that row's index. For example, if rows 0 and
	 * 2 are checked, it makes two renew calls and takes entry 0 from the first response and entry
	 * 2 from the second. It then reloads the list and shows the result, which is empty when no
	 * checked row matched.
	 */
	public void renewBooks() throws UnsupportedEncodingException{
		String result="";
		for (int loop = 0; loop < books.size(); loop++) {
			// isSelected needs an entry for every index below books.size().
			if (MyAdapter.isSelected.get(loop)) 
			{
				// Falls back to entry 0 when the row's renewno slot is null or empty.
				int bookno = 0;
				if(!(renewno[loop]==null)&&!renewno[loop].equals("")){
					bookno = Integer.parseInt(renewno[loop]);
				}
				
				BookService bookservice=new BookService();
				bookservice.renew(userpath,renewname[loop],renewvalue[loop],username,cert_num,PIN_num);
				// This local Vector hides the field; the field changes only when setListView
				// reloads.
				Vector books = bookservice.getBookshelf();
				if (books.size() > 0) {
					for (int loop1 = 0; loop1 < books.size(); loop1++) {
						// Only the entry at bookno is used; if the response is shorter than that,
						// nothing is added for this row.
						if(loop1==bookno){
							Hashtable book = (Hashtable) books.get(loop1);
							String title = (String) book.get("title");
							String expdate = (String) book.get("expdate");
							result+= title + expdate+'\n';
						}
					}
				}
			}
		}
		// Reloads before showing the dialog, so the list already carries the new due dates when
		// the result appears.
		setListView() ;
			new AlertDialog.Builder(Borrowed.this)
			.setTitle("\u7eed\u501f\u7ed3\u679c:")
			.setMessage(result)
			.setPositiveButton("\u786e\u5b9a",new android.content.DialogInterface.OnClickListener(){
				public void onClick(android.content.DialogInterface dialoginterface, int i){
				}
			})
			.show();
	}
	
	protected void onResume(){
		super.onResume();
		// renewBooks reads this list's boxes, also after Reserved has shown its own.
		if (lvBorrowedList.getAdapter() != null)
			((MyAdapter) lvBorrowedList.getAdapter()).select();
		// Same shared exit flag as in the other screens.
		if(ThuLibClient.mExiting){
			finish();
		}
	}
	
}
