/*
 * Shows a reader's borrowing history as a paged list of five records a page, and opens a detail
 * screen for a tapped record. onCreate runs getBundle, then getView, then setIntent. getBundle
 * loads the stored login fields from shared preferences and fetches the history through
 * ReaderService. setIntent counts the records, installs the tap and paging listeners and draws
 * page 1. Next, Prev and Jump all share curp and preCurp: each stores the old page in preCurp,
 * sets curp and calls changPage, which either redraws the list or restores preCurp.
 */
package com.evmenex.lib.borrow.history;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evmenex.lib.borrow.BookInfo;
import com.evmenex.lib.borrow.ReadersInfo;
import com.evmenex.lib.jspclass.GetBookInfo;
import com.evmenex.lib.jspclass.ReaderService;
import com.evmenex.lib.yuhe.HomeActivity;
import com.evmenex.lib.yuhe.R;
import com.evmenex.lib.yuhe.ThuLibClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

public class History extends Activity {
    private static final String USER_INFO="USER_info";
    private static final String USERNAME="USERNAME";
    private static final String CERT_NUM="CERT_NUM";
    private static final String PIN_NUM="PIN_NUM";
    private static final String EMAIL="EMAIL";
    private static final String GROUPID="GROUPID";
	private String username;
	private String cert_num;
	private String PIN_num;
	private String email;
	private String group_id;
	private int allBooksNum;
	private Vector books;//借阅历史
	/**
	 * Record count, set once in setIntent; it is zero when books is null.
	 */
	private int booksNum;
	private String title;
	private String borrowdate;
	private ListView lvBookList;
	private Button bJump;
	private Button bPrev;
	private Button bNext;
	private TextView tvText;
	private EditText edPage;
	private int curp;//当前页
	/**
	 * Page that changPage falls back to when it rejects curp; it starts at 1.
	 */
	private int preCurp=1;
	/**
	 * Records per page, set to 5 in getBundle and used by every page calculation.
	 */
	private int np;
	/**
	 * Number of rows on the page being drawn, from 1 to np, or 0 when there are no records.
	 */
	private int curBookNum;
	/**
	 * Row texts for the current page; link holds the matching detail URLs at the same index.
	 */
	String data[];
	String link[];
	private static final String PRESS="PRESS";
	private static final String DETAIL="DETAIL";
	private static final String RESERVEURL="RESERVEURL";
	private static final String RESERVATION="RESERVATION";
	private static final String TITLE="TITLE";
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.history);
        setTitle("借阅历史");
        getBundle();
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
		return super.onCreateOptionsMenu(menu);
	}	
	/**
	 * Item 0 opens HomeActivity and item 1 opens ReadersInfo; both start a new activity without
	 * finishing this one, and every selection is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){			
		case 0:{
				Intent intent = new Intent(History.this,HomeActivity.class);
				startActivity(intent);
			   }
			   break;
		case 1:{
				Intent intent = new Intent(History.this,ReadersInfo.class);
				startActivity(intent);
			   }
			   break;
		}
		return true;
	}	
	/**
	 * The credentials must be read before getHistoryBooks runs, because it checks group_id and
	 * username and sends username, cert_num and PIN_num.
	 */
	public void getBundle(){
        SharedPreferences settings = getSharedPreferences(History.USER_INFO, Context.MODE_PRIVATE);
        username=settings.getString(History.USERNAME, "");
        cert_num=settings.getString(History.CERT_NUM, "");
        PIN_num=settings.getString(History.PIN_NUM, "");
        email=settings.getString(History.EMAIL, "");
        group_id=settings.getString(History.GROUPID, "");
        books=this.getHistoryBooks();
        np=5;
	}
	public void getView(){
		lvBookList=(ListView)findViewById(R.id.lvBookList);
		bJump=(Button)findViewById(R.id.bJump);
		bPrev=(Button)findViewById(R.id.bPrev);
		bNext=(Button)findViewById(R.id.bNext);
		tvText=(TextView)findViewById(R.id.tvText);
		edPage=(EditText)findViewById(R.id.edPage);
	}
	/**
	 * Draws page curp from books and sets the status text and button states; callers set preCurp
	 * and curp before calling. Example with 12 records and np 5: page 3 gives 5*3=15>12, so
	 * curBookNum is 12-10=2 and the rows come from indexes 10 and 11.
	 */
	public void changPage() throws UnsupportedEncodingException{
		// Rejects any page below 1 or above the page count and restores the previous page; with
		// zero records page 1 still shows, as an empty list.
		if(this.curp<1||this.curp>Math.max(1,Math.ceil((float)booksNum/np))){
			new AlertDialog.Builder(History.this).setTitle("错误").setMessage("页数超出指定范围")
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {
				}					
			}).show();	
			curp=preCurp;
		}
		else{	
			if(np*curp>booksNum){
				curBookNum=booksNum-np*(curp-1);
			}
			else{
				curBookNum=np;
			}
			data=new String[curBookNum];
			link=new String[curBookNum];
			for(int i=0;i<curBookNum;i++){
				// The index into the whole history is the page start np*(curp-1) plus the row
				// offset.
				Hashtable book = (Hashtable)books.get(np*(curp-1)+i);
				title=(String)book.get("title");		
				borrowdate=(String)book.get("borrowdate");		
				link[i]=(String)book.get("link");	
				//数据预处理，添加转义字符
				URLEncoder.encode(link[i], "UTF-8");
				title=title.replaceAll("\"", "&quot;");	
				title=title.replaceAll("<", "&lt;");
				title=title.replaceAll(">", "&gt;");
				// Runs after the other replacements, so the "&" they insert becomes "&amp;" as
				// well; "<" ends up as "&amp;lt;".
				title=title.replaceAll("&", "&amp;");
				link[i]=link[i].replaceAll("\"", "&quot;");	
				link[i]=link[i].replaceAll("<", "&lt;");
				link[i]=link[i].replaceAll(">", "&gt;");
				// The row text joins the title and the borrow date with no separator between them.
				data[i]=title+borrowdate;	
			}
			lvBookList.setAdapter(new ArrayAdapter<String>(History.this, android.R.layout.test_list_item, data));
			if(booksNum==0){
				// With zero records, both the record count and the page count shown are 0.
				tvText.setText("未找到符合查询条件的馆藏!. 显示相近的"+booksNum+"条记录."+"分"+(int)Math.ceil((float)booksNum/np)+" 页显示."+"当前第"+curp+"页.");
			}
			else{
				tvText.setText("共查询到"+booksNum+"条记录. 显示"+booksNum+"条记录."+"分"+(int)Math.ceil((float)booksNum/np)+" 页显示."+"当前第"+curp+"页.");
			}
			// (booksNum-1)/np+1 is the last page in integer math, e.g. 12 records give 11/5+1=3;
			// with zero records -1/5 truncates to 0, so page 1 counts as last.
			if(curp==(booksNum-1)/np+1){
				bNext.setClickable(false);
			}
			else{
				bNext.setClickable(true);
			}
			if(curp==1){
				bPrev.setClickable(false);
			}
			else{
				bPrev.setClickable(true);
			}	
		}
	}
	/**
	 * Installs the row tap handler once. It reads link[] at tap time, so it follows whichever page
	 * changPage drew last.
	 */
	public void setBookList(){
		lvBookList.setOnItemClickListener(new AdapterView.OnItemClickListener(){		
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// position is the row on the current page, which matches link[] because link is
				// rebuilt on every page change.
				String bookurl=link[position];
				GetBookInfo book= new GetBookInfo();
				book.analyzeInfo(bookurl);
				// Only the first entry returned by the detail lookup is used; none means it failed.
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
				title=title.replaceAll("&", "&amp;");
				press=press.replaceAll("\"", "&quot;");	
				press=press.replaceAll("<", "&lt;");
				press=press.replaceAll(">", "&gt;");
				press=press.replaceAll("&", "&amp;");				
				detail=detail.replaceAll("\"", "&quot;");
				// "<br/>" is parked as "||||" so the angle-bracket escaping leaves line breaks
				// intact, and it is put back after the "&" pass.
				detail=detail.replaceAll("<br/>", "||||");
				detail=detail.replaceAll("<", "&lt;");
				detail=detail.replaceAll(">", "&gt;");
				detail=detail.replaceAll("&", "&amp;");
				detail=detail.replaceAll("\\|\\|\\|\\|", "<br/>");
				// Undoes the double escaping of "&nbsp;" that the "&" pass causes, turning it into
				// a plain space.
				detail=detail.replaceAll("&amp;nbsp;", " ");			
				// Hands the escaped fields to BookInfo under the key constants declared above.
				Intent intent=new Intent(History.this,BookInfo.class);
				Bundle bundle=new Bundle();		
				bundle.putString(History.TITLE, title);	
				bundle.putString(History.PRESS, press);	
				bundle.putString(History.DETAIL, detail);
				bundle.putString(History.RESERVEURL,reserveURL);
				bundle.putString(History.RESERVATION,reservation);
				intent.putExtras(bundle);
				startActivity(intent);	
			}	    
		});			
	}
	/**
	 * Empty input only shows an error dialog and leaves curp alone; any other input goes through
	 * the range check in changPage.
	 */
	public void setJump(){
		bJump.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				String curpp=edPage.getText().toString();
				if(curpp.equals("")){
					new AlertDialog.Builder(History.this).setTitle("错误").setMessage("请输入页码!")
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {				
						public void onClick(DialogInterface dialog, int which) {}					
					}).show();	
				}
				else{
					preCurp=curp;
					// Input that is not a number, or too large for one, counts as out of range.
					try {
						curp=Integer.parseInt(curpp);
					} catch (NumberFormatException e) {
						curp=0;
					}
					try {
						changPage();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * Moves one page forward; past the last page, changPage shows its error and restores preCurp.
	 */
	public void setNext(){
		bNext.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				preCurp=curp;
				curp=curp+1;
				try {
					changPage();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Moves one page back; from page 1 this tries page 0, which changPage rejects.
	 */
	public void setPrev(){
		bPrev.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				preCurp=curp;
				curp=curp-1;
				try {
					changPage();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Must run after getBundle and getView, because it needs books and the views. The listeners
	 * are attached before the first changPage draws page 1.
	 */
	public void setIntent() throws UnsupportedEncodingException{		
		if(this.books==null){
			booksNum=0;
		}
		else{
			booksNum=this.books.size();
		}	
		curp=1;
		setBookList();
		setJump();
		setNext();
		setPrev();
		// The status text is set again with the page number fixed at 1.
		changPage();
		if(booksNum==0){
			tvText.setText("未找到符合查询条件的馆藏!. 显示相近的"+booksNum+"条记录."+"分"+(int)Math.ceil((float)booksNum/np)+" 页显示." +"当前第1 页.");
		}
		else{
			tvText.setText("共查询到"+booksNum+"条记录. 显示"+booksNum+"条记录."+"分"+(int)Math.ceil((float)booksNum/np)+" 页显示." +"当前第1 页.");
		}
	}
	/**
	 * Assigns books as well as returning it. For group "2" with an empty username it leaves books
	 * unchanged. For any other group it sets books to null, which setIntent treats as zero
	 * records.
	 */
	public Vector getHistoryBooks(){
		if(this.group_id!=null&&this.group_id.equals("2")){
			if(username!=null&&!username.equals("")){
				ReaderService readerbooks=new ReaderService();
				// "readinghistory" selects the reading-history request; the records are then taken
				// from the service's bookshelf.
				readerbooks.readerinfo(this.username,this.cert_num,this.PIN_num, "readinghistory");
				this.books=readerbooks.getBookshelf();					
			}		
		}
		else{
			this.books=null;
		}
		return this.books;
	}
	@Override
	protected void onResume() {
		super.onResume();

		// Finishes the activity whenever it returns to the front while ThuLibClient.mExiting is
		// set.
		if (ThuLibClient.mExiting) {
			finish();
		}
	}
}
