/*
 * Shows a fixed list of help notes as the whole screen, and closes itself on resume once the
 * shared ThuLibClient exit flag has been set.
 */
package com.evmenex.lib.yuhe;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class HelpActivity extends Activity {

	ListView listview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.Help);
		getView();
		setIntent();
	}

	public void getView() {
		listview = new ListView(this);
		String[] data = { "新用户请注册。", "个人借阅信息查询,需以校内用户身份登录。",
				"未注册用户可通过体验方式访问部分数据库资源。", "要获取完整的电子资源/数据库资源，需登录。",
				"TWIMS系统支持电子资源跨库检索，为保证检索速度，最多可以同时选择5个数据库。" };
		listview.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, data));
		setContentView(listview);
	}

	public void setIntent() {
	}

	protected void onResume() {
		super.onResume();
		// The flag is set by the login screen's exit button, so this screen closes too when the
		// app is exiting.
		if (ThuLibClient.mExiting)
			finish();
	}
}
