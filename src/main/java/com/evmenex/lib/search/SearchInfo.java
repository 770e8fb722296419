/*
 * Shows one page of search results at a time and opens a detail screen for a tapped book. onCreate
 * must run getBundle before setIntent, because setIntent reads the SearchBook and the page size np
 * it delivers. setIntent copies the result list and counts, sets curp to 1, registers the list and
 * paging listeners, and draws the first page. Jump, next and previous each save the current page
 * in preCurp, change curp and call changPage, which rolls back to preCurp on an invalid page and
 * otherwise rebuilds the list adapter, status text and button states.
 */
package com.evmenex.lib.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.evmenex.lib.jspclass.GetBookInfo;
import com.evmenex.lib.jspclass.SearchBook;
import com.evmenex.lib.yuhe.HomeActivity;
import com.evmenex.lib.yuhe.R;
import com.evmenex.lib.yuhe.ThuLibClient;

import java.util.Hashtable;
import java.util.Vector;

public class SearchInfo extends Activity{
	private SearchBook searchbooks = new SearchBook();
	/**
	 * Result rows from the SearchBook; each element is a Hashtable read with the keys book, link
	 * and pubdate.
	 */
	private Vector books;
	/**
	 * Number of rows held in books; all paging arithmetic uses this count.
	 */
	private int booksNum;
	/**
	 * Total matches reported by the search; zero selects the alternate status message.
	 */
	private int allBooksNum;
	String[] data;
	private String bookname;	
	private String pubdate;
	/**
	 * Link of each row on the current page, indexed like data so a list position finds its link.
	 */
	String[] bookaddress;
	
	private int np;
	/**
	 * Current 1-based page number.
	 */
	private int curp;

	// fields for UI
	private ListView lvBookList = null;
	private Button bJump = null;
	private Button bPrev = null;
	private Button bNext = null;
	private TextView tvText = null;
	private EditText edPage = null;
	/**
	 * Rows on the current page: np, except on a shorter last page.
	 */
	private int curBookNum;
	
	// fields for Serializable
	private static final String TITLE = "TITLE";
	private static final String PRESS = "PRESS";
	private static final String DETAIL = "DETAIL";
	private static final String RESERVEURL = "RESERVEURL";
	private static final String RESERVATION = "RESERVATION";
    
    /**
     * Page shown before the latest navigation, restored by changPage when the requested page is
     * invalid.
     */
    private int preCurp = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.searchinfo);
        setTitle(R.string.Search);
        getBundle();
		getView();
		setIntent();
	}
	
	//建立选项菜单
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(0,0,0,"首页").setIcon(android.R.drawable.star_big_on);
	    menu.add(0,1,0,"返回").setIcon(android.R.drawable.ic_menu_revert);
	    return super.onCreateOptionsMenu(menu);
	}
	
    public boolean onOptionsItemSelected(MenuItem item) { 
        super.onOptionsItemSelected(item); 
        Intent intent = null;
        // Item ids 0 and 1 match those added in onCreateOptionsMenu; true is returned for every
        // item, marking the selection handled.
        switch (item.getItemId()) { 
            case 0: 
                intent = new Intent(this, HomeActivity.class);
                this.startActivity(intent);
                break;    
            case 1:
                intent = new Intent(this, SearchActivity.class);
                this.startActivity(intent);
                break;                
        } 
        return true; 
    } 	
	
	// set intent for getting Extra data
	public void getBundle() {
		Intent intent = getIntent();
		searchbooks = (SearchBook)intent.getSerializableExtra(SearchActivity.SER_KEY);
		Bundle extras = intent.getExtras();
		// getInt returns 0 when the key is absent.
		np = extras.getInt(SearchActivity.SER_NP);
	}
	
	// set intent for getting View
	public void getView() {
		lvBookList = (ListView)findViewById(R.id.lvBookList);
		bJump = (Button)findViewById(R.id.bJump);
		bPrev = (Button)findViewById(R.id.bPrev);
		bNext = (Button)findViewById(R.id.bNext);
		tvText = (TextView)findViewById(R.id.tvText);
		edPage = (EditText)findViewById(R.id.edPage);
	}	
		
	// 显示当前页的书籍列表
	public void changPage() {
		// Valid pages run from 1 to ceil(booksNum/np), and page 1 always. For example, 23 records
		// at 10 per page allow pages 1 to 3.
		if (curp<1 || curp>Math.max(1, Math.ceil((float)booksNum/np))){
			new AlertDialog.Builder(SearchInfo.this)
			.setTitle("错误")
			.setMessage("页数超出指定范围")
			.setPositiveButton("确定",
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialoginterface, int i){
					
				}
			}).show();

			// Restores the previous page and returns before the list, text or buttons change, so
			// the old page stays on screen.
			curp = preCurp;
			return;
		}
		
		// Only the last page can be short; for example 23 rows at 10 per page on page 3 gives 30 >
		// 23, so 23 - 20 = 3 rows.
		if (np*curp>booksNum) {
			curBookNum = booksNum-np*(curp-1);
		} else {
			curBookNum = np;
		}
		
		data = new String[curBookNum];
		bookaddress = new String[curBookNum];
		
		for (int j=0;j<curBookNum;j++){
	        // Row j of page curp is element np*(curp-1)+j, so page 3 at 10 per page reads elements
	        // 20 to 22.
	        Hashtable alink = (Hashtable)books.get(np*(curp-1)+j);
	        bookname = (String)alink.get("book");
	        bookaddress[j] = (String)alink.get("link"); // fetch the book and its address
	        pubdate = (String)alink.get("pubdate");
	        bookname = bookname.replaceAll("\"", "&quot;");
	        bookname = bookname.replaceAll("<", "&lt;");
	        bookname = bookname.replaceAll(">", "&gt;");
	        bookname = bookname.replaceAll("&", "&amp;");
	        // The publication date is appended directly to the name with no separator.
	        data[j] = bookname + pubdate;
		}
		
        lvBookList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.test_list_item,data));	
        
        if (allBooksNum == 0){
        	tvText.setText("未找到符合查询条件的馆藏!. 显示相近的" + booksNum + "条记录.分"+ (int)Math.ceil((float)booksNum/np) +" 页显示. 当前第"+ curp + "页.");
        } else {
            tvText.setText("共查询到"+allBooksNum+"条记录. 显示"+booksNum+"条记录.分" + (int)Math.ceil((float)booksNum/np) + " 页显示. 当前第" + curp + "页.");
        }
        
        // disable next button
        if (curp==(booksNum-1)/np+1) {
        	// (booksNum-1)/np+1 is the last page: 23 rows at 10 per page give 22/10+1 = 3; with no
        	// rows, -1/10 truncates to 0, so page 1 is also the last.
        	bNext.setClickable(false);
        } else {
            bNext.setClickable(true);
        }
        
        // disable prev button
        if (curp==1) {
        	bPrev.setClickable(false);
        } else {
            bPrev.setClickable(true);
        }
	}
	
	// list onItemClickListener
	public void setBookList() {
		lvBookList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position is the row within the current page, which matches the indexes of data and
				// bookaddress.
				String bookurl = bookaddress[position];
				GetBookInfo book = new GetBookInfo();
				book.analyzeInfo(bookurl);
				// Only the first entry of the fetched bookshelf is used; none means the fetch failed.
				if (book.getBookshelf().isEmpty())
					return;
				Hashtable book_ha = (Hashtable)book.getBookshelf().get(0);
				String title = (String)book_ha.get("title");
				String press = (String)book_ha.get("press");
				String detail = (String)book_ha.get("detail");
				String reserveURL = (String)book_ha.get("reserveURL");
				String reservation = (String)book_ha.get("reservation");
				
		        title = title.replaceAll("\"", "&quot;");
		        title = title.replaceAll("<", "&lt;");
		        title = title.replaceAll(">", "&gt;");
		        
		        press = press.replaceAll("\"", "&quot;");
		        press = press.replaceAll("<", "&lt;");
		        press = press.replaceAll(">", "&gt;");
		        
		        detail = detail.replaceAll("\"", "&quot;");
		        // Tags of the form <br/> are swapped for a |||| placeholder so the angle-bracket
		        // escaping below leaves them intact, then restored afterwards.
		        detail = detail.replaceAll("<br/>", "||||");
		        detail = detail.replaceAll("<", "&lt;");
		        detail = detail.replaceAll(">", "&gt;");
				detail = detail.replaceAll("&", "&amp;");
				detail = detail.replaceAll("\\|\\|\\|\\|", "<br/>");
				// The & escaping above turns each &nbsp; into &amp;nbsp;, which this step replaces
				// with a plain space.
				detail = detail.replaceAll("&amp;nbsp;", " ");

            	Intent intent = new Intent();  
            	intent.setClass(SearchInfo.this, BookInfo.class);           
            	Bundle mBundle = new Bundle();  
            	// Passed under this class's key constants; reserveURL and reservation are
            	// forwarded without any escaping.
            	mBundle.putString(SearchInfo.TITLE, title); 
            	mBundle.putString(SearchInfo.PRESS, press);
            	mBundle.putString(SearchInfo.DETAIL, detail);
            	mBundle.putString(SearchInfo.RESERVEURL, reserveURL);
            	mBundle.putString(SearchInfo.RESERVATION, reservation);
            	intent.putExtras(mBundle);  
            	SearchInfo.this.startActivity(intent);
			}
		});
	}
	
	// jump method
	public void setJump() {
		bJump.setOnClickListener(
			new Button.OnClickListener(){
				public void onClick(View v) {
					String curpp = edPage.getText().toString();
					// An empty field shows an error with no button and leaves the current page
					// unchanged.
					if (curpp.equals("")) {
						new AlertDialog.Builder(SearchInfo.this)
						.setTitle("错误")
						.setMessage("请输入页码!")
						.show();
					} else {
			            // Saved before parsing so changPage can roll back to this page.
			            preCurp = curp;
						// Text that is not a number, or too large for one, counts as out of range.
						try {
							curp = Integer.parseInt(curpp);
						} catch (NumberFormatException e) {
							curp = 0;
						}
						changPage();
					}
				}
			}
		);		
	}

	// next method
	public void setNext() {
		bNext.setOnClickListener(
			new Button.OnClickListener(){
				public void onClick(View v) {
		            preCurp = curp;
					// Moves forward one page; changPage rejects a page past the last and restores
					// preCurp.
					curp++;
					changPage();
				}
			}
		);		
	}
	
	// prev method
	public void setPrev() {
		bPrev.setOnClickListener(
			new Button.OnClickListener(){
				public void onClick(View v) {
		            preCurp = curp;
					// Going below page 1 is rejected by changPage and rolled back.
					curp--;
					changPage();
				}
			}
		);		
	}	
	
	public void setIntent(){		
		
		books = searchbooks.getBookshelf();
        booksNum = searchbooks.getBookrec();
        allBooksNum = searchbooks.getBookNum(); // 图书总数
		
		// Must be set before changPage, which validates and renders this page.
		curp = 1;
				
		setBookList(); // Book list listener
		
		setJump();
		setNext();
		setPrev();
		
		// initial changPage
		changPage();
		
        // Rewrites the status text that changPage just set, with the page fixed at 1 and a space
        // before the page word.
        if (allBooksNum == 0){
        	tvText.setText("未找到符合查询条件的馆藏!. 显示相近的" + booksNum + "条记录.分"+ (int)Math.ceil((float)booksNum/np) +" 页显示. 当前第"+ 1 + " 页.");
        } else {
            tvText.setText("共查询到"+allBooksNum+"条记录. 显示"+booksNum+"条记录.分" + (int)Math.ceil((float)booksNum/np) + " 页显示. 当前第" + 1 + " 页.");
        }
	}
	
	/*
	 * exit solution
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// While the app is exiting, returning to this screen closes it instead of showing it.
		if(ThuLibClient.mExiting) {
			finish();
		}
	}	
}
