/*
 * Shows the home screen and makes each of its four buttons start one section's screen. onCreate
 * looks the buttons up, then attaches a listener to each through open. Whenever the screen returns
 * to the front, it finishes itself if the shared static ThuLibClient.mExiting flag is set, so an
 * exit begun on the login screen closes this screen too.
 */
package com.evmenex.lib.yuhe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evmenex.lib.borrow.ReadersInfo;
import com.evmenex.lib.edatabsae.EDatabaseActivity;
import com.evmenex.lib.search.SearchActivity;

/**
 * Home screen after login: one button a section.
 */
public class HomeActivity extends Activity {
	private Button bSearch, bBorrowInfo, bEDatabase, bHelp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homeactivity);
		setTitle(R.string.app_name);
		// This call must come before setIntent, which calls setOnClickListener on these fields and
		// would fail while they are null.
		getView();
		setIntent();
	}

	public void getView() {
		bSearch = (Button) findViewById(R.id.bSearch);
		bBorrowInfo = (Button) findViewById(R.id.bBorrowInfo);
		bEDatabase = (Button) findViewById(R.id.bEDatabase);
		bHelp = (Button) findViewById(R.id.bHelp);
	}

	public void setIntent() {
		open(bSearch, SearchActivity.class);
		open(bBorrowInfo, ReadersInfo.class);
		open(bEDatabase, EDatabaseActivity.class);
		open(bHelp, HelpActivity.class);
	}

	/**
	 * screen is final so that the anonymous listener can capture it; each click starts a new
	 * screen of that class.
	 */
	private void open(Button button, final Class<?> screen) {
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, screen));
			}
		});
	}

	protected void onResume() {
		super.onResume();
		if (ThuLibClient.mExiting)
			finish();
	}
}
