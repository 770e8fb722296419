/*
 * Shows the holdings detail of one book and lets the reader reserve it. onCreate binds three text
 * views, then setIntent fills them from the title, press, detail, reservation URL and reservable
 * flag carried in the launching Intent's extras, alongside the saved login read from the USER_info
 * preferences. The options menu either opens HomeActivity or calls ordering, which asks
 * Reservation for a form value for the reservation URL, submits it and reports the outcome in a
 * dialog. On resume the screen finishes itself when ThuLibClient.mExiting is set.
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
import android.widget.TextView;

import com.evmenex.lib.jspclass.Reservation;
import com.evmenex.lib.yuhe.HomeActivity;
import com.evmenex.lib.yuhe.R;
import com.evmenex.lib.yuhe.ThuLibClient;

public class BookInfo extends Activity{
	
	/**
	 * These preference file and key names are the same strings Borrowed and ReadersInfo use; if
	 * one copy changes alone, this screen reads the empty defaults instead of the stored login.
	 */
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
	
	private TextView tvBookInLib;
	private TextView tvPublisher;
	private TextView tvAuthor;
	private String title;
	private String press;
	private String detail;
	private String reserveURL;
	private String reservation;
	private String from;
	
	/**
	 * Extra keys must match the ones Borrowed puts into the Bundle before starting this activity,
	 * or getBundle reads null for them.
	 */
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
        setContentView(R.layout.bookinfo);
        setTitle("\u9986\u85cf\u8be6\u60c5");
        getView();
        setIntent();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 0 and 1 are the values onOptionsItemSelected switches on.
    	menu.add(0, 0, 0, "\u9996\u9875").setIcon(android.R.drawable.star_big_on);
    	menu.add(0, 1, 0, "\u9884\u7ea6").setIcon(android.R.drawable.ic_menu_edit);
    	return super.onCreateOptionsMenu(menu);
    }    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Returns true for every item, so the event counts as handled even for an id outside 0 and
    	// 1.
    	super.onOptionsItemSelected(item);
    	switch (item.getItemId()) {
    	case 0:
    		Intent intent1 = new Intent(this, HomeActivity.class);
    		startActivity(intent1);
    		break;
    	case 1:
    		ordering();
    		break;
    	}
    	return true;
    }
    
    public void getView(){
    	tvBookInLib = (TextView)findViewById(R.id.tvBookInLib);
    	tvPublisher = (TextView)findViewById(R.id.tvPublisher);
    	tvAuthor = (TextView)findViewById(R.id.tvAuthor);
    }

    /**
     * Overloads Activity.setIntent(Intent) rather than replacing it. It reads the fields through
     * getBundle and writes them into the TextViews, so getView must run first or the views are
     * null.
     */
    public void setIntent(){
    	getBundle();
    	// The title goes into the view bound to tvAuthor and the press into tvPublisher.
    	tvAuthor.setText(title);
    	tvPublisher.setText(press);
    	// detail must be non-null here. Borrowed keeps "<br/>" as its line marker, so "A<br/>B" is
    	// shown as two lines.
    	String detailNew = detail.replaceAll("<br/>", "\n");
    	// Only the exact string "true" picks the first suffix; "false", any other text or an empty
    	// string picks the second. reservation must be non-null.
    	if (reservation.equals("true")){
    		tvBookInLib.setText(detailNew + "\n\u8be5\u4e66\u53ef\u9884\u7ea6");
    	}
    	else{
    		tvBookInLib.setText(detailNew + "\n\u8be5\u4e66\u4e0d\u53ef\u9884\u7ea6");
    	}
    }
    
    /**
     * Builds a Reservation with the saved login and asks getRadio for a value from reserveURL. An
     * empty value skips submission and goes straight to the failure dialog. Otherwise isSucc
     * submits with that value, and only a returned "success" counts as success; any other message
     * shows the same failure text as the empty case.
     */
    public void ordering(){
    	Reservation resbook = new Reservation();
    	resbook.setUserInfo(username,cert_num,PIN_num);
    	String val = resbook.getRadio(reserveURL);
    	if(!val.equals("")){
    		String msg = resbook.isSucc(reserveURL,val);
    		if(msg.equals("success")){	
    			new AlertDialog.Builder(BookInfo.this)
    			.setTitle("\u9884\u7ea6\u6210\u529f")
    			.setMessage(title + "\u5df2\u7ecf\u9884\u7ea6\u6210\u529f!")
    			.setPositiveButton("\u786e\u5b9a",new android.content.DialogInterface.OnClickListener(){
    				// The button has no action beyond closing the dialog.
    				public void onClick(android.content.DialogInterface dialoginterface, int i){
    				}
    			})
    			.show();
    		}else {
    			new AlertDialog.Builder(BookInfo.this)
    			.setTitle("\u9884\u7ea6\u5931\u8d25")
    			.setMessage("\u9884\u7ea6\u5931\u8d25, \u53ef\u80fd\u539f\u56e0\u4e3a\u60a8\u5df2\u8d85\u8fc7\u6700\u5927\u9884\u7ea6\u6570\u91cf\u3001\u6709\u8fc7\u671f\u56fe\u4e66\u672a\u5f52\u8fd8\u6216\u8fbe\u5230\u6700\u5927\u501f\u4e66\u6570\u7b49; \u5982\u4ecd\u6709\u95ee\u9898\u8bf7\u5411\u9986\u5458\u5bfb\u6c42\u5e2e\u52a9.")
    			.setPositiveButton("\u786e\u5b9a",new android.content.DialogInterface.OnClickListener(){
    				public void onClick(android.content.DialogInterface dialoginterface, int i){
    				}
    			})
    			.show();
    		}
    	}
    	else{
			new AlertDialog.Builder(BookInfo.this)
			.setTitle("\u9884\u7ea6\u5931\u8d25")
			.setMessage("\u9884\u7ea6\u5931\u8d25, \u53ef\u80fd\u539f\u56e0\u4e3a\u60a8\u5df2\u8d85\u8fc7\u6700\u5927\u9884\u7ea6\u6570\u91cf\u3001\u6709\u8fc7\u671f\u56fe\u4e66\u672a\u5f52\u8fd8\u6216\u8fbe\u5230\u6700\u5927\u501f\u4e66\u6570\u7b49; \u5982\u4ecd\u6709\u95ee\u9898\u8bf7\u5411\u9986\u5458\u5bfb\u6c42\u5e2e\u52a9.")
			.setPositiveButton("\u786e\u5b9a",new android.content.DialogInterface.OnClickListener(){
				public void onClick(android.content.DialogInterface dialoginterface, int i){
				}
			})
			.show();
		}    
	}
    
    /**
     * getExtras() is dereferenced directly, so this activity must be started with a Bundle, as
     * Borrowed does. Missing login keys fall back to "".
     */
    public void getBundle(){
    	title = this.getIntent().getExtras().getString(TITLE);
    	press = this.getIntent().getExtras().getString(PRESS);
    	detail = this.getIntent().getExtras().getString(DETAIL);
    	reserveURL = this.getIntent().getExtras().getString(RESERVEURL);
    	reservation = this.getIntent().getExtras().getString(RESERVATION);
    	from = this.getIntent().getExtras().getString(WHEREFROM);
    	
    	SharedPreferences settings = getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
    	username = settings.getString(USERNAME, "");
    	cert_num = settings.getString(CERT_NUM, "");
    	PIN_num = settings.getString(PIN_NUM, "");
    	email = settings.getString(EMAIL, "");
    	group_id = settings.getString(GROUPID, "");
    }
    
	/**
	 * mExiting is a static flag shared across activities; each one finishes on resume, so the back
	 * stack unwinds screen by screen once it is set.
	 */
	protected void onResume(){
		super.onResume();
		if(ThuLibClient.mExiting){
			finish();
		}
	}
}
