/*
 * Pages through the records of the database chosen by EDatabaseActivity.seqDB, showing np titles
 * per page, with np copied from EDatabaseActivity.np. setIntent reads the record count and the
 * reported total, wires up the list and the jump, next and previous buttons, and then draws page
 * 1. Each button saves the current page in preCurp, changes curp and calls changPage. changPage
 * either redraws the list and status line or shows an error and restores preCurp. Tapping a title
 * stores its absolute record index in seqDetail and opens detailActivity.
 */
package com.evmenex.lib.edatabsae;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evmenex.lib.jspclass.SearchBook;
import com.evmenex.lib.yuhe.R;
import com.evmenex.lib.yuhe.ThuLibClient;

import java.util.Vector;

public class presentActivity extends Activity {
	
	private static final String TITLE = "TITLE";
	private static final String PRESS = "PRESS";
	private static final String RESERVEURL = "RESERVEURL";
	private static final String DETAIL = "DETAIL";
	private static final String RESERVATION = "RESERVATION";

	/**
	 * Number of records actually held for this database, which can differ from allBooksNum, the
	 * total reported by the search.
	 */
	private int booksNum;

	private ListView lvBookList;
	private Button bJump, bPrev, bNext;
	private TextView tvText;
	private EditText edPage;
    String[] bookaddress;
    String[] data;

	private SearchBook searchbooks = new SearchBook();
	private Vector books;
	private String bookname;
	private String pubdate;

	private int curBookNum;
	private int allBooksNum;
	/**
	 * curp is the 1-based current page, and preCurp is the page restored when a requested page is
	 * out of range.
	 */
	private int curp;
	private int preCurp = 1;
	private int np;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presentactivity);
		setTitle(R.string.EDatabase);
		// getBundle must run before setIntent, since np is the divisor in changPage.
		getBundle();
		getView();
		setIntent();
	}
	
	public void getBundle(){
		np = EDatabaseActivity.np;
	}
	public void getView()
	{
		lvBookList = (ListView) findViewById(R.id.lvBookList);
		bJump = (Button) findViewById(R.id.bJump);
		bPrev = (Button) findViewById(R.id.bPrev);
		bNext = (Button) findViewById(R.id.bNext);

		tvText = (TextView) findViewById(R.id.tvText);

		edPage = (EditText) findViewById(R.id.edPage);
	}

	public void changPage(){
		// Valid pages run from 1 to ceil(booksNum / np), and page 1 always; with 23 records and
		// np = 10 that is 1..3. np must not be zero.
		if(curp < 1 || curp > Math.max(1, Math.ceil((float) booksNum / np))){
        	AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(
        		"错误").setMessage("页数超出指定范围").setPositiveButton("确定",
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialogInterface, int i) {

        					}
        				});
        	b.show();
            
        	curp = preCurp;
		} else {
			// The last page holds only the remainder: with 23 records, np = 10 and curp = 3, 10*3
			// = 30 > 23, so 23 - 20 = 3 titles are shown.
			if (np * curp > booksNum)
                curBookNum = booksNum - np * (curp - 1);
			else curBookNum = np;
			
			data = new String[curBookNum];
			for(int j = 0; j < curBookNum; j++){
				// np*(curp-1)+j maps a row on the page to a record index, so page 3 with np = 10
				// starts at record 20.
				data[j] = EDatabaseActivity.records.get(EDatabaseActivity.seqDB).get(np*(curp - 1) + j).title;
			}
		    
			lvBookList.setAdapter(new ArrayAdapter<String>(presentActivity.this, android.R.layout.test_list_item, data));
			
			// A reported total of zero means the search found no matching holdings, so the records
			// shown are labelled as near matches.
			if(allBooksNum == 0)
			    tvText.setText("未找到符合查询条件的馆藏!"
        			+ ". 显示相近的" + booksNum + "条记录." + "分"
        			+ (int) Math.ceil((float) booksNum / np) + " 页显示."
        			+ " 当前第" + curp + "页.");
			else tvText.setText("共查询到" + allBooksNum + "条记录"
                    + ". 显示" + booksNum + "条记录." + "分"
                    + (int) Math.ceil((float) booksNum / np) + " 页显示."
                    + " 当前第" + curp + "页.");
		    // (booksNum - 1)/np + 1 is the last page: 22/10 + 1 = 3 for 23 records; with no
		    // records Java's integer division gives 0 + 1 = 1, so page 1 is both first and last.
		    if (curp == (booksNum - 1)/np + 1)
		            this.bNext.setClickable(false);  
		        else this.bNext.setClickable(true);
		    if (curp == 1)
			        this.bPrev.setClickable(false);  
			    else this.bPrev.setClickable(true);
		}
	
	}

	public void setBookList(){
		
		this.lvBookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
                // position counts only within the page, so the page offset is added: position 2 on
                // page 3 with np = 10 gives record 22.
                EDatabaseActivity.seqDetail = np * (curp - 1) + position;
				
				Intent i = new Intent(presentActivity.this, detailActivity.class);
				startActivity(i);
			}
		});
	    
	}

	public void setJump() {
		this.bJump.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String curpp = edPage.getText().toString();
		        // An empty field shows an error and leaves the page unchanged; other text that is not
		        // a number, or too large for one, counts as out of range.
		        if(curpp.equals("")){
		        	AlertDialog.Builder b = new AlertDialog.Builder(presentActivity.this).setTitle(
					"错误").setMessage("请输入页码!");
					b.show();
		        }else{
				    preCurp = curp;
				    try {
				        curp = Integer.parseInt(curpp);
				    } catch (NumberFormatException e) {
				        curp = 0;
				    }
				    changPage();
		        }
			}
		});

	}

	public void setNext() {
		this.bNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A step past either end is caught by changPage, which shows the error and
				// restores preCurp.
				preCurp = curp;
				curp = curp + 1;
				changPage();
			}
		});

	}

	public void setPrev() {
		this.bPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				preCurp = curp;
				curp = curp - 1;
				changPage();
			}
		});

	}
	
	public void setIntent()
	{
        // allBooksNum comes from the reported document count string and must parse as an int, or
        // parseInt throws NumberFormatException.
        booksNum = EDatabaseActivity.records.get(EDatabaseActivity.seqDB).size();
        String num_str = EDatabaseActivity.baseinfos.get(EDatabaseActivity.seqDB).no_of_documents;
        allBooksNum = Integer.parseInt(num_str);
		curp = 1;
		// Listeners are attached before the first changPage, so page 1 is drawn with every control
		// already wired and its next and previous state already set.
		this.setBookList();
	    this.setJump();
	    this.setNext();
	    this.setPrev();
	    
	    changPage();
	    // This rewrites the status line for page 1 in the same form that changPage uses on later
	    // page changes.
	    if(allBooksNum == 0)
		    tvText.setText("未找到符合查询条件的馆藏!"
    			+ ". 显示相近的" + booksNum + "条记录." + "分"
    			+ (int) Math.ceil((float) booksNum / np) + " 页显示."
    			+ " 当前第" + 1 + " 页.");
		else tvText.setText("共查询到" + allBooksNum + "条记录"
                + ". 显示" + booksNum + "条记录." + "分"
                + (int) Math.ceil((float) booksNum / np) + " 页显示."
                + " 当前第" + 1 + " 页.");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Finishing on resume when the shared exit flag is set closes this screen as it returns to
		// the front.
		if( ThuLibClient.mExiting){
			finish();
		}
	}
}
