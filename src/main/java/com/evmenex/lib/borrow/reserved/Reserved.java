/*
 * Lists the reader's current holds, opens a book's detail screen when a row is tapped, and cancels
 * the selected holds from the options menu. onCreate calls getView and then setIntent, which loads
 * the login fields from shared preferences, fills the list through setListView and installs the
 * tap handler. setListView fetches the holds from ReaderService and refills the parallel arrays
 * bookaddress, title and canceli along with the adapter rows. cancelBooks reads the per-row
 * selection from MyAdapter.isSelected by row index and refetches the list afterwards.
 */
package com.evmenex.lib.borrow.reserved;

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

import com.evmenex.lib.borrow.BookInfo;
import com.evmenex.lib.borrow.MyAdapter;
import com.evmenex.lib.borrow.ReadersInfo;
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

public class Reserved extends Activity {
	private static final String USER_INFO="USER_info";
	private static final String USERNAME="USERNAME";
	private static final String CERT_NUM="CERT_NUM";
	private static final String PIN_NUM="PIN_NUM";
	private static final String EMAIL="EMAIL";
	private static final String GROUPID="GROUPID";
	private ListView lvReservedList;
 	/**
 	 * Starts empty, so before any fetch the loop in cancelBooks does nothing and its error dialog
 	 * shows.
 	 */
 	private Vector books = new Vector();
    /**
     * Value returned by readerinfo for the holds request; it is passed back to cancelRes.
     */
    private String userpath;
	private String username;
	private String cert_num;
	private String PIN_num;
	private String email;
	private String group_id;
	private String[] data;
	private String[] bookaddress;
	private String[] title;
	private String detail;
	private String press;
	private String reserveURL;
	private String reservation;
	/**
	 * Per-hold values passed to cancelRes, indexed like books.
	 */
	private String[] canceli;
	/**
	 * Created on the first fill and reused on later refreshes, where only its data is replaced.
	 */
	private MyAdapter myadapter;
	private static final String PRESS="PRESS";
	private static final String DETAIL="DETAIL";
	private static final String RESERVEURL="RESERVEURL";
	private static final String RESERVATION="RESERVATION";
	private static final String TITLE="TITLE";
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reserved);
        setTitle(R.string.BorrowInfo);
        getView();
    	try {
			setIntent();
	    } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "首页").setIcon(android.R.drawable.star_big_on);
		menu.add(0, 1, 0, "返回").setIcon(android.R.drawable.ic_menu_revert);
		// Item 2 cancels the selected reservations.
		menu.add(0, 2, 0, "取消所选预约").setIcon(android.R.drawable.ic_menu_set_as);
		menu.add(0, 3, 0, "刷新").setIcon(android.R.drawable.ic_menu_rotate);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Items 2 and 3 both end in setListView: a cancel refetches after it succeeds, and refresh
	 * calls it directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case 0:{
			Intent intent = new Intent(Reserved.this,HomeActivity.class);
			startActivity(intent);
			}
			break;
		case 1:{
			Intent intent = new Intent(Reserved.this,ReadersInfo.class);
			startActivity(intent);
			}
			break;
		case 2:{
			try {
				this.cancelBooks();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			}
			break;
		case 3:{
			try {
				setListView();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			}
			break;
		}
		return true;
	}
	public void getView(){
		lvReservedList=(ListView)findViewById(R.id.lvReservedList);
		// Null tells setListView to create the adapter on its first fill.
		myadapter = null;
	}
	/**
	 * The credentials must be read before setListView, which checks group_id and username.
	 */
	public void setIntent() throws UnsupportedEncodingException{
		//传递图书信息	
		SharedPreferences settings = getSharedPreferences(Reserved.USER_INFO, Context.MODE_PRIVATE);
		username=settings.getString(Reserved.USERNAME, "");
        cert_num=settings.getString(Reserved.CERT_NUM, "");
        PIN_num=settings.getString(Reserved.PIN_NUM, "");
        email=settings.getString(Reserved.EMAIL, "");
        group_id=settings.getString(Reserved.GROUPID, "");
        setListView();
        lvReservedList.setOnItemClickListener(new AdapterView.OnItemClickListener(){		
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// position indexes bookaddress, which setListView fills in the same order as
				// books.
				String bookurl=bookaddress[position];
				GetBookInfo book= new GetBookInfo();
				book.analyzeInfo(bookurl);
				if(book.getBookshelf().isEmpty())
					return;
				Hashtable book_ha = (Hashtable)book.getBookshelf().get(0);
				String title=(String)book_ha.get("title");	
				String press=(String)book_ha.get("press");
				String detail=(String)book_ha.get("detail");
				String reserveURL=(String)book_ha.get("reserveURL");
				String reservation=(String)book_ha.get("reservation");	
				//添加转义字符
				title=title.replaceAll("\"", "&quot;");	
				title=title.replaceAll("<", "&lt;");
				title=title.replaceAll(">", "&gt;");
				press=press.replaceAll("\"", "&quot;");	
				press=press.replaceAll("<", "&lt;");
				press=press.replaceAll(">", "&gt;");				
				detail=detail.replaceAll("\"", "&quot;");	
				// "<br/>" is parked as "||||" so the angle-bracket escaping leaves line breaks
				// intact, and it is restored after the "&" pass.
				detail=detail.replaceAll("<br/>", "||||");
				detail=detail.replaceAll("<", "&lt;");
				detail=detail.replaceAll(">", "&gt;");
				detail=detail.replaceAll("&", "&amp;");
				detail=detail.replaceAll("\\|\\|\\|\\|", "<br/>");
				detail=detail.replaceAll("&amp;nbsp;", " ");	
				Intent intent=new Intent(Reserved.this,BookInfo.class);
				Bundle bundle=new Bundle();		
				bundle.putString(Reserved.TITLE, title);	
				bundle.putString(Reserved.PRESS, press);	
				bundle.putString(Reserved.DETAIL, detail);
				bundle.putString(Reserved.RESERVEURL,reserveURL);
				bundle.putString(Reserved.RESERVATION,reservation);
				intent.putExtras(bundle);
				startActivity(intent);	
			}	    
		});		
	}
	/**
	 * Does nothing unless group_id is "2" and username is non-empty. When the fetch returns no
	 * holds, the adapter gets an empty list and the arrays are left as they were.
	 */
	public void setListView() throws UnsupportedEncodingException{
		if(this.group_id!=null&&this.group_id.equals("2")){
			if(this.username!=null&&!this.username.equals("")){
				ReaderService readerbooks=new ReaderService();
				// The username field holds the stored name encoded once, however often the list is
				// refreshed.
				this.username=URLEncoder.encode(getSharedPreferences(Reserved.USER_INFO, Context.MODE_PRIVATE).getString(Reserved.USERNAME, ""),"UTF-8");		
				// "holds" selects the current-holds request; its return value is kept for
				// cancelRes.
				this.userpath=readerbooks.readerinfo(this.username,this.cert_num,this.PIN_num, "holds");
				this.books=readerbooks.getBookshelf();	
				List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();  
				if (books.size() > 0) {
					this.data=new String[books.size()];
					this.bookaddress=new String[books.size()];
					this.canceli=new String[books.size()];						
					this.title=new String[books.size()]; 
					for (int i = 0; i < books.size(); i++) {
						Map<String, Object> map = new HashMap<String, Object>(); 
						Hashtable book = (Hashtable)books.get(i);
						title[i]=(String)book.get("title");	
						String expdate=(String)book.get("expdate");	
						String indexno=(String)book.get("indexno");
						String link=(String)book.get("link");	
						canceli[i]=(String)book.get("canceli");	
						String location=(String)book.get("location");	
						//数据预处理，添加转义字符
						URLEncoder.encode(link, "UTF-8");
						title[i]=title[i].replaceAll("\"", "&quot;");	
						title[i]=title[i].replaceAll("<", "&lt;");
						title[i]=title[i].replaceAll(">", "&gt;");
						title[i]=title[i].replaceAll("&", "&amp;");
						link=link.replaceAll("\"", "&quot;");	
						link=link.replaceAll("<", "&lt;");
						link=link.replaceAll(">", "&gt;");
						data[i]=title[i]+"  "+expdate+"  "+indexno;							
						//添加显示文字
						map.put("title", title[i]); 
						map.put("info",expdate+"  "+location); 
						mData.add(map);
						// bookaddress, title and canceli share the index of books, which
						// cancelBooks and the row tap rely on.
						bookaddress[i]=link;
					}
			    }
				// Reusing the adapter keeps the per-row selection object that cancelBooks reads.
				if (myadapter == null) {
					myadapter = new MyAdapter(this, mData);
				}
				else{
					myadapter.setData(mData);
				}
				lvReservedList.setAdapter(myadapter);
				myadapter.notifyDataSetChanged();
			}
		} 
	}
	/**
	 * Walks the rows from last to first and calls cancelRes for each row whose isSelected entry is
	 * true, collecting titles for the success dialog. error stays true only when no row was
	 * selected, and then nothing is refetched. Example: with rows 0 and 2 of three selected, row 2
	 * is cancelled first, then row 0, and the message lists their titles in that order.
	 */
	public void cancelBooks() throws UnsupportedEncodingException{
		String result="";
		boolean error=true;
		for (int i = books.size()-1; i >=0; i--) {
			//检查各选项的状态	
			if(MyAdapter.isSelected.get(i)){
				//取消预约
				BookService bookservice=new BookService();
				// canceli[i] and title[i] come from the same fetch as books, so they match row i.
				bookservice.cancelRes(userpath,this.canceli[i],this.username,this.cert_num,this.PIN_num);
				result=result+title[i]+'\n';
				error=false;
			}			
		}	
		if(error){
			new AlertDialog.Builder(Reserved.this).setTitle("操作失败:").setMessage("请选择需要取消预约的书！")
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {
				}					
			}).show();		
		}
		else{
			try {
				// Refetches the holds before the dialog lists the cancelled titles.
				this.setListView();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			new AlertDialog.Builder(Reserved.this).setTitle("成功取消预约:").setMessage(result)
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {
				}					
			}).show();	
		
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// cancelBooks reads this list's boxes, also after Borrowed has shown its own.
		if (myadapter != null)
			myadapter.select();

		// Finishes the activity whenever it returns to the front while ThuLibClient.mExiting is
		// set.
		if (ThuLibClient.mExiting) {
			finish();
		}
	}
}
