/*
 * Collects a library search query and runs it off the UI thread. getView binds the spinners and
 * keyword box, and setIntent wires the buttons: an empty keyword shows an error dialog, otherwise
 * a blocking progress dialog appears and a worker thread runs run(). That thread calls
 * booksearch1, which maps the spinner choices to query codes and fills the shared searchbooks and
 * np fields, then posts to handler. The handler closes the dialog on the main thread and passes
 * searchbooks and np to SearchInfo, so both fields must be written before the message is sent.
 */
package com.evmenex.lib.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.evmenex.lib.jspclass.SearchBook;
import com.evmenex.lib.yuhe.HomeActivity;
import com.evmenex.lib.yuhe.R;
import com.evmenex.lib.yuhe.ThuLibClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchActivity extends Activity implements Runnable{
	// fields for UI
	private Spinner spFielde = null;
	private Spinner spitemNum = null;
	private Spinner spseqResult = null;
	private Spinner spArea = null;
	private Button bSearch = null;
	private Button bBack = null;
	private EditText edSearchWord = null;
	
	private ProgressDialog pd = null;
	private Thread thread = null;
	/**
	 * Filled by booksearch1 on the worker thread and serialized to SearchInfo by the handler; the
	 * same instance is re-initialised on every search.
	 */
	SearchBook searchbooks = new SearchBook();
	
	// fields for Serializable
	public static final String SER_KEY = "SearchBook";
	/**
	 * Both keys are read back by SearchInfo.getBundle; SER_NP carries np.
	 */
	public static final String SER_NP = "SearchBookNumPerPage";
	
	/**
	 * Results per page, parsed from the item-count spinner text in booksearch1.
	 */
	int np;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.searchactivity);	        
        setTitle(R.string.Search);
		getView();
		setIntent();
	}
	
	/*
	 * This method will get view
	 */
	public void getView(){
		spFielde = (Spinner)findViewById(R.id.fieldspinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.fields,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spFielde.setAdapter(adapter);
		
		spArea = (Spinner)findViewById(R.id.areaspinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.areas,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spArea.setAdapter(adapter);
		// Preselects the fifth area entry, which booksearch1 maps to scope code 5, the same code
		// used as the fallback.
		spArea.setSelection(4);
		
		spseqResult = (Spinner)findViewById(R.id.seqResultSpinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.seqResult,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spseqResult.setAdapter(adapter);
		
		spitemNum = (Spinner)findViewById(R.id.itemNumSpinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.itemNum,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spitemNum.setAdapter(adapter);
		
		edSearchWord = (EditText)findViewById(R.id.edSearchWord);
		edSearchWord.setSingleLine(true); //设置单行显示   
		edSearchWord.setMarqueeRepeatLimit(6); //设置跑马灯效果  
		
		bSearch = (Button)findViewById(R.id.bSearch);
		bBack = (Button)findViewById(R.id.bBack);
	}
	
	/*
	 * This method will set intent for all view methods above
	 */
	public void setIntent(){
		
		bSearch.setOnClickListener(
			new Button.OnClickListener(){
				public void onClick(View v){
					String strTempSearchWord = edSearchWord.getText().toString();
					// Only an exactly empty string is rejected; whitespace-only text still starts
					// a search.
					if (strTempSearchWord.equals("")){
						new AlertDialog.Builder(SearchActivity.this)
						.setTitle("错误")
						.setMessage("检索词不能为空，请返回重新输入!")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialoginterface, int i){
							}
						}).show();
					}else{
						// Indeterminate and not cancelable, so the user waits until handler
						// dismisses it.
						pd = ProgressDialog.show(SearchActivity.this, "正在查询" , "请稍后……", true,false);
						// The activity itself is the Runnable, so the new thread runs run() below.
						thread = new Thread(SearchActivity.this);
						thread.start();
					}
				}
			}
		);
		
		bBack.setOnClickListener(
			new Button.OnClickListener(){
				public void onClick(View v){
					Intent intent = new Intent(SearchActivity.this,HomeActivity.class);
					SearchActivity.this.startActivity(intent);
				}
			}		
		);	
	}
	
	public void booksearch1() throws UnsupportedEncodingException {
		
		String Bookfield; //检索字段
		String Sortorder; //排序方式
		String Searchscope; //检索范围
		
		int pos = 0; //补助变量
		// map the spinner selections to the query codes
		pos = spFielde.getSelectedItemPosition();
		Bookfield = "";
		// Positions outside 0 to 6 leave the field code empty.
		switch (pos) {
		case 0:	Bookfield = "t"; break;
		case 1: Bookfield = "X"; break;
		case 2: Bookfield = "a"; break;
		case 3: Bookfield = "d"; break;
		case 4: Bookfield = "c"; break;
		case 5: Bookfield = "g"; break;
		case 6: Bookfield = "i"; break;
		}
	
		pos = spseqResult.getSelectedItemPosition();
		Sortorder = "";
		switch (pos){
		case 0: Sortorder = "-"; break;
		case 1: Sortorder = "t"; break;
		case 2: Sortorder = "a"; break;
		case 3: Sortorder = "r"; break;
		case 4: Sortorder = "n"; break;
		}
		
		pos = spArea.getSelectedItemPosition();
		Searchscope = "";
		switch (pos){
		case 0: Searchscope = "1";break;
		case 1: Searchscope = "2";break;
		case 2: Searchscope = "3";break;
		case 3: Searchscope = "4";break;
		case 4: Searchscope = "5";break;
		}
		// Searchscope is empty here only when the position is outside 0 to 4, such as no
		// selection; those fall back to 5.
		if (Searchscope==null || Searchscope.equals(""))
			Searchscope = "5";
		
		// number of items per page
		String numperpage = spitemNum.getSelectedItem().toString();
		if (numperpage==null || numperpage.equals(""))
			numperpage = "10";	//default: 10 
	
		// The selected spinner text must be a decimal integer; for example the entry 20 gives np =
		// 20.
		np = Integer.parseInt(numperpage);
		
		String Bookkeyword = URLEncoder.encode(edSearchWord.getText().toString(), "UTF-8"); //检索关键字
		String Address = "http://203.0.113.10";
		// init receives the encoded keyword, so spaces arrive as + and non-ASCII characters as
		// UTF-8 percent escapes.
		searchbooks.init(Address,Bookfield,Bookkeyword,Searchscope,Sortorder);
	}
	
	@Override
	public void run() {
		try {
			booksearch1();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
        // Sent after booksearch1 returns or after it throws UnsupportedEncodingException, so the
        // progress dialog is dismissed in both cases.
        handler.sendEmptyMessage(0);
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch views and start activities; the message contents are ignored.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		    pd.dismiss();
			
			Intent intent = new Intent();  
            intent.setClass(SearchActivity.this, SearchInfo.class);           
            Bundle mBundle = new Bundle();  
            mBundle.putSerializable(SearchActivity.SER_KEY, searchbooks); 
            mBundle.putInt(SearchActivity.SER_NP, np);
            intent.putExtras(mBundle);  
            SearchActivity.this.startActivity(intent);				
		}
	};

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
