/*
 * Login screen that fills the account fields from saved preferences, checks the credentials
 * against the library server, and opens HomeActivity on success. getView reads the two checkbox
 * flags, and setIntent then restores the saved account and may log in at once. Logining starts a
 * worker thread whose run makes two HTTP requests and reports back through the handler on the UI
 * thread. The handler dismisses the progress dialog, shows the result and saves preferences. The
 * account fields are static so other screens share them, and the exit flag plus an instance
 * counter let every open login screen finish in turn.
 */
package com.evmenex.lib.yuhe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.htmlparser.util.ParserException;

public class ThuLibClient extends Activity implements Runnable {
	/**
	 * Shared with other screens; filled from preferences by getBundle or from the fields by
	 * Logining.
	 */
	static String username;
	static String cert_num;
	static String PIN_num;
	static String email;
	static String group_id;
	public static boolean mExiting = false;
	/**
	 * Incremented in each onCreate and decremented only in onResume while exiting; auto-login runs
	 * only when it is 1.
	 */
	private static int ThuLibClientActivityNum = 0;
	private static final String EMAIL = "EMAIL";
	private static final String GROUPID = "GROUPID";
	private static final String USERNAME = "USERNAME";
	private static final String CERT_NUM = "CERT_NUM";
	private static final String PIN_NUM = "PIN_NUM";
	private static final String USER_INFO = "USER_info";
	private static final String CBLOGIN = "CBLOGIN";
	private static final String CBPASSWORD = "CBPASSWORD";
	private Button bLogin, bExit;
	private CheckBox cbLogin, cbPassword;
	private EditText edAccount, edPassword;
	private ProgressDialog pd = null;
	private Thread thread;
	/**
	 * Written by the worker thread in run and read by the handler, which runs only after run has
	 * finished writing it.
	 */
	private boolean isSuccess;
	private boolean Login;
	private boolean Password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setTitle(R.string.Login);
		ThuLibClientActivityNum++;
		getView();
		setIntent();
	}

	public void getBundle() {
		SharedPreferences settings = getSharedPreferences(USER_INFO,
				Context.MODE_PRIVATE);
		username = settings.getString(USERNAME, "");
		cert_num = settings.getString(CERT_NUM, "");
		PIN_num = settings.getString(PIN_NUM, "");
		email = settings.getString(EMAIL, "");
		group_id = settings.getString(GROUPID, "");
	}

	/**
	 * Stores both checkbox states, so the next onCreate can restore them through getView.
	 */
	public void saveBundle() {
		if (cbLogin.isChecked()) {
			Login = true;
		} else
			Login = false;
		if (cbPassword.isChecked()) {
			Password = true;
		} else
			Password = false;
		SharedPreferences settings = getSharedPreferences(USER_INFO,
				Context.MODE_PRIVATE);
		// the account screens read the PIN from here while logged in; else it is kept only if remembered
		settings.edit().putString(USERNAME, username).putString(CERT_NUM,
				cert_num).putString(PIN_NUM, Password || isSuccess ? PIN_num : "").putString(EMAIL, email)
				.putString(GROUPID, group_id).putBoolean(CBLOGIN, Login)
				.putBoolean(CBPASSWORD, Password).commit();
	}

	/**
	 * Must run before setIntent, which branches on the Login and Password flags read here.
	 */
	public void getView() {
		edAccount = (EditText) findViewById(R.id.edAccount);
		edPassword = (EditText) findViewById(R.id.edPassword);
		bLogin = (Button) findViewById(R.id.bLogin);
		bExit = (Button) findViewById(R.id.bExit);
		cbPassword = (CheckBox) findViewById(R.id.cbPassword);
		cbLogin = (CheckBox) findViewById(R.id.cbLogin);
		SharedPreferences settings = getSharedPreferences(USER_INFO,
				Context.MODE_PRIVATE);
		Login = settings.getBoolean(CBLOGIN, false);
		Password = settings.getBoolean(CBPASSWORD, false);
	}

	/**
	 * Auto-login implies a remembered password, so that branch ticks both boxes; the listeners
	 * below keep that rule when the user clicks.
	 */
	public void setIntent() {
		if (Login) {
			getBundle();
			cbLogin.setChecked(true);
			cbPassword.setChecked(true);
			edAccount.setText(cert_num);
			edPassword.setText(PIN_num);
			// A login screen created later in the same run fills the fields but does not log in by
			// itself.
			if (ThuLibClientActivityNum == 1)
				Logining();
		} else {
			if (Password) {
				getBundle();
				cbPassword.setChecked(true);
				edAccount.setText(cert_num);
				edPassword.setText(PIN_num);
			}
		}
		cbLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cbLogin.isChecked()) {
					cbPassword.setChecked(true);
				}
			}

		});
		cbPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!cbPassword.isChecked()) {
					cbLogin.setChecked(false);
				}
			}

		});
		bLogin.setOnClickListener(new View.OnClickListener() {
			// click the “Login”‘ button
			@Override
			public void onClick(View v) {
				Logining();
			}

		});
		bExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With isSuccess false, saveBundle keeps the typed PIN only if "remember password"
				// is ticked.
				cert_num = edAccount.getText().toString();
				PIN_num = edPassword.getText().toString();
				username = "guest";
				email = "";
				group_id = "2";
				isSuccess = false;
				saveBundle();
				mExiting = true;
				// Calling onResume directly runs its exit branch, so this screen finishes at once.
				onResume();
			}
		});
	}

	/**
	 * Returns true when both the login URL and the sibling items page answer 200; the page bodies
	 * are not examined.
	 */
	public boolean isValidUser(String user, String Password)
			throws ParserException, HttpException, IOException {
		boolean flag = true;
		String urll = "http://166.111.120.13/patroninfo*chx?&code=%s&pin=%s";
		// Both values are URL-encoded so characters such as & or spaces in the PIN cannot break
		// the query string.
		urll = String.format(urll, URLEncoder.encode(user, "UTF-8"),
				URLEncoder.encode(Password, "UTF-8"));
		HttpClient myclient = new HttpClient();

		// 创建并使用Get提交方式。
		// 设定Cookies传递方式为兼容方式
		myclient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		GetMethod myGet = new GetMethod(urll);
		int statusCode = myclient.executeMethod(myGet);
		if (statusCode != HttpStatus.SC_OK) {
			System.out.println("statusCode=" + statusCode);
			myGet.releaseConnection();
			flag = false;
		} else {
			// the items page lies next to the page the login redirected to
			String path = myGet.getPath();
			// Keeps everything up to the last slash, e.g. "/a/b/top" becomes "/a/b/" and then
			// "/a/b/items".
			path = path.substring(0, path.lastIndexOf("/") + 1);
			path = path + "items";
			path = "http://166.111.120.13" + path;
			myGet.releaseConnection();
			GetMethod myGet1 = new GetMethod(path);
			statusCode = myclient.executeMethod(myGet1);
			if (statusCode != HttpStatus.SC_OK) {
				System.out.println("statusCode=" + statusCode);
				flag = false;
			}
			myGet1.releaseConnection();
		}
		return flag;
	}

	/**
	 * Resets the profile fields to guest values before each attempt; the progress dialog cannot be
	 * cancelled, so it stays up until the handler dismisses it.
	 */
	public void Logining() {
		cert_num = edAccount.getText().toString();
		PIN_num = edPassword.getText().toString();
		username = "guest";
		email = "";
		group_id = "2";
		pd = ProgressDialog.show(this, "正在登入", "Loginning……", true, false);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		isSuccess = false;
		// The handler reads this value to choose between the wrong-credentials and
		// server-unreachable messages.
		int what = 1; // 1 until the server has answered
		try {
			isSuccess = isValidUser(cert_num, PIN_num);
			what = 0;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ParserException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Sent on every path, including exceptions, so the progress dialog is always dismissed.
		handler.sendEmptyMessage(what);
	}

	// Login with handler
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
			if (isSuccess) {
				// If login successfully,(isSuccess=true), then...
				Intent intent = new Intent(ThuLibClient.this,
						HomeActivity.class);
				startActivity(intent);
			} else {
				new AlertDialog.Builder(ThuLibClient.this).setTitle("错误")
						.setMessage(msg.what == 0 ? "用户不存在或者密码输入错误" : "无法连接服务器，请稍后重试").setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}

								}).show();
			}
			// Runs after every attempt, so the PIN is stored whenever the login succeeded, even if
			// it is not remembered.
			saveBundle();
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * While exiting, each resumed login screen decrements the counter and finishes, and the last
	 * one also clears the flag. E.g. with two screens the count goes 2→1, then 1→0 with mExiting
	 * reset.
	 */
	protected void onResume() {
		super.onResume();
		if (ThuLibClientActivityNum == 1 && mExiting) {
			ThuLibClientActivityNum--;
			mExiting = false;
			finish();
		} else if (ThuLibClientActivityNum > 1 && mExiting) {
			ThuLibClientActivityNum--;
			finish();
		}
	}

}
