/*
 * Shows the reader menu whose three rows open Borrowed, Reserved and History. setIntent reads the
 * saved login from USER_info and fills the list only when group "2" and a non-empty username are
 * stored; otherwise the list has no adapter and no rows to tap. The options menu opens
 * ThuLibClient or HomeActivity, and onResume finishes the screen when ThuLibClient.mExiting is
 * set.
 */
package com.evmenex.lib.borrow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evmenex.lib.borrow.history.History;
import com.evmenex.lib.borrow.reserved.Reserved;
import com.evmenex.lib.yuhe.HomeActivity;
import com.evmenex.lib.yuhe.R;
import com.evmenex.lib.yuhe.ThuLibClient;

public class ReadersInfo extends Activity {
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
	private ListView lvReadersInfo;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readersinfo);
		setTitle(R.string.BorrowInfo);
		getView();
		// Must follow getView, since setIntent sets the adapter and listener on lvReadersInfo.
		setIntent();
		setView();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, 0, 0, "\u6ce8\u9500").setIcon(android.R.drawable.ic_dialog_map);
    	menu.add(0, 1, 0, "\u9996\u9875").setIcon(android.R.drawable.star_big_on);
    	return super.onCreateOptionsMenu(menu);
    }   
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	super.onOptionsItemSelected(item);
    	switch (item.getItemId()) {
    	case 0:
    		// Item 0 starts ThuLibClient; item 1 opens HomeActivity.
    		Intent intent1 = new Intent(this, ThuLibClient.class);
    		startActivity(intent1);
    		break;
    	case 1:
    		Intent intent2 = new Intent(this, HomeActivity.class);
    		startActivity(intent2);
    		break;
    	}
    	return true;
    }
	
	public void getView() {
	    lvReadersInfo = (ListView)findViewById(R.id.lvReadersInfo);
	}

	public void setIntent() {
    	SharedPreferences settings = getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
    	username = settings.getString(USERNAME, "");
    	cert_num = settings.getString(CERT_NUM, "");
    	PIN_num = settings.getString(PIN_NUM, "");
    	email = settings.getString(EMAIL, "");
    	group_id = settings.getString(GROUPID, "");
    	
    	// Same guard as Borrowed.setListView: the rows appear only for group "2" with a stored
    	// username.
    	if(!(group_id==null)&&group_id.equals("2")&&!(username==null)&&!(username.equals(""))){
    		String[] data = { "\u5728\u501f\u9986\u85cf","\u5df2\u9884\u7ea6\u9986\u85cf","\u501f\u9605\u5386\u53f2"  };
    		lvReadersInfo.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,data));
		}
    	
    	// Positions 0, 1 and 2 follow the order of the data array above. The listener is attached
    	// even when no adapter was set, in which case there are no rows to click.
    	lvReadersInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				switch(position){
				case 0:
					Intent intent1 = new Intent(ReadersInfo.this, Borrowed.class);
					startActivity(intent1);
					break;
				case 1: 
					Intent intent2 = new Intent(ReadersInfo.this, Reserved.class);
					startActivity(intent2);
					break;
				case 2:
					Intent intent3 = new Intent(ReadersInfo.this, History.class);
					startActivity(intent3);
					break;
				}
			}
		});	
	}
	
	public void setView(){
		
	}
	
	/**
	 * Finishes this screen on resume when the shared ThuLibClient.mExiting flag is set.
	 */
	protected void onResume(){
		super.onResume();
		if(ThuLibClient.mExiting){
			finish();
		}
	}
}
