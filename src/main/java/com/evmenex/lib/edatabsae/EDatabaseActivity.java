/*
 * Logs in to a remote library metasearch service with credentials read from shared preferences,
 * shows the returned databases as checkboxes next to page-size and search-field spinners, and runs
 * a keyword search over the checked databases on a background thread. onCreate reads the
 * preferences, logs in, and fetches the database list and a session ID into static fields before
 * it builds the views and wires the buttons. The search button logs in again after a long idle
 * gap, shows a progress dialog and starts run(), which calls search(). search() leaves its results
 * in the public static fields baseinfos, records and np. The handler then dismisses the dialog and
 * either opens findActivity or shows an error.
 */
package com.evmenex.lib.edatabsae;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selladex.dbListHandler;
import com.selladex.findHandler;
import com.selladex.presentHandler;
import com.selladex.secIDHandler;
import com.evmenex.lib.yuhe.HomeActivity;
import com.evmenex.lib.yuhe.R;
import com.evmenex.lib.yuhe.ThuLibClient;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The activity is also the Runnable for the search thread: run() fills flag and then posts to
 * handler.
 */
public class EDatabaseActivity extends Activity implements Runnable {
	// Declare the private variables
	private Button bSearch, bBack;
	private EditText edSearchWord;
	private Spinner spSerchItem, spitemNum;
	private TextView tvText4;
	private TextView tvText1, tvText2, tvText3;

	/**
	 * Keys in the USER_info preference file; only CERT_NUM and PIN_NUM are read here.
	 */
	private static final String CERT_NUM = "CERT_NUM";
	private static final String PIN_NUM = "PIN_NUM";
	private static final String EMAIL = "EMAIL";
	private static final String GROUPID = "GROUPID";
	private static final String USERNAME = "USERNAME";
	private static final String USER_INFO = "USER_info";

	private ProgressDialog pd;
	private Thread thread;

	public static int seqDB, seqDetail;

	/**
	 * Session state shared by every static network helper; only token gets the explicit null
	 * initializer, and it changes only when a login response says success is true.
	 */
	public static String SessionID, username, password, token = null;
	/**
	 * Page size chosen in search(): 5, 10 or 20.
	 */
	public static int np;
	/**
	 * Parallel to dblist, so checkbox[i] stands for dblist.get(i).
	 */
	CheckBox[] checkbox;

	public static Vector<dbListHandler.dbList> dblist = null;
	public static Vector<findHandler.baseInfo> baseinfos = null;
	public static Vector<Vector<presentHandler.Record>> records = null;

	/**
	 * Written on the worker thread in run() and read on the UI thread in handleMessage after the
	 * message is posted.
	 */
	public boolean flag = false;

	/**
	 * Wall-clock milliseconds: set in onCreate and again on each search, to decide when to log in
	 * again.
	 */
	public static long oldtime, nowtime;

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread; it relies on pd having been shown by the search click before the thread started.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Dismissed first so the dialog closes on both the error and the success path.
			pd.dismiss();
			if (!flag) {
				new AlertDialog.Builder(EDatabaseActivity.this).setTitle("错误")
						.setMessage("查询失败，请稍后重试!").setPositiveButton("确定", null).show();
				return;
			}
			Intent intent = new Intent(EDatabaseActivity.this,
					findActivity.class);
			EDatabaseActivity.this.startActivity(intent);
		}
	};
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.EDatabase);
		Calendar calendar = Calendar.getInstance();
		// Taken here because getView logs in right away, so the ten-minute timer starts from this
		// login.
		oldtime = calendar.getTimeInMillis();

		try {
			getView();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Must follow getView, because it attaches listeners to bSearch and bBack, which getView
		// creates.
		setIntent();

	}
	public void getView() throws ParserConfigurationException, SAXException,
			IOException, InterruptedException {
		// 得到控件
		getPreference();
		getListData();
		int dbNum = dblist.size();

		ScrollView scrollview = new ScrollView(this); // 创建ScrollView对象
		LinearLayout layout = new LinearLayout(this);// 创建LinearLayout对象
		layout.setOrientation(LinearLayout.VERTICAL);// 设置LinearLayout的属性

		setContentView(scrollview);

		tvText1 = new TextView(this);
		tvText1.setText("数据库(可同时选择多个数据库；为保证检索速度，建议单库检索):");
		layout.addView(tvText1);
		// One checkbox per database in list order; search() and the click handler depend on this
		// index match.
		checkbox = new CheckBox[dbNum];

		for (int i = 0; i < dbNum; i++) {
			checkbox[i] = new CheckBox(this);
			checkbox[i].setText(dblist.get(i).abbr);
			layout.addView(checkbox[i]);
		}
		tvText2 = new TextView(this);
		tvText2.setText("每页显示记录条数:");
		layout.addView(tvText2);

		spitemNum = new Spinner(this);
		// Positions map in search() as 0 to 5, 1 to 10 and any other to 20 records per page.
		ArrayAdapter adapter = ArrayAdapter.createFromResource(this,
				R.array.itemNum, android.R.layout.simple_spinner_item);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spitemNum.setAdapter(adapter);
		layout.addView(spitemNum);

		tvText3 = new TextView(this);
		tvText3.setText("检索词(必填):");
		layout.addView(tvText3);

		edSearchWord = new EditText(this);
		edSearchWord.setSingleLine(true);
		edSearchWord.setMarqueeRepeatLimit(10);
		layout.addView(edSearchWord);

		tvText4 = new TextView(this);
		tvText4.setText("检索项:");
		layout.addView(tvText4);

		// Positions map in search() as 0 to WRD, 1 to WTI and any other to WAU.
		spSerchItem = new Spinner(this);
		adapter = ArrayAdapter.createFromResource(this, R.array.serchItem,
				android.R.layout.simple_spinner_item);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSerchItem.setAdapter(adapter);
		layout.addView(spSerchItem);

		bSearch = new Button(this);
		bSearch.setText("查询");
		layout.addView(bSearch);

		bBack = new Button(this);
		bBack.setText("返回");
		layout.addView(bBack);

		// A ScrollView takes a single child, so every widget goes into layout first.
		scrollview.addView(layout);
	}

	public void setIntent() {
		bSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Counts the checked databases, to refuse a search with none selected.
				int num = 0;
				for (int i = 0; i < dblist.size(); i++) {
					if (checkbox[i].isChecked()) {
						num += 1;
					}
				}
				if (num == 0) {
					new AlertDialog.Builder(EDatabaseActivity.this).setTitle("错误")
							.setMessage("请选择要查询的数据库!").setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialoginterface,
												int i) {

										}

									})
							.show();
				} else if (edSearchWord.getText().toString().equals("")) {
					new AlertDialog.Builder(EDatabaseActivity.this).setTitle("错误")
							.setMessage("检索词不能为空，请返回重新输入!").setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialoginterface,
												int i) {

										}
									}).show();
				} else {
					Calendar calendar = Calendar.getInstance();
					// The gap is cut to whole minutes before the test, so 654000 ms (10.9 minutes)
					// gives 10 and no new login; 11 full minutes are needed.
					nowtime = calendar.getTimeInMillis();
					// Log in again when more than ten minutes have passed
					if ((nowtime - oldtime) / (1000 * 60) > 10) {
						try {
							getTokenAndID();
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Reset on every search, so the gap is measured from the last search, not the
					// last login.
					oldtime = nowtime;
					// Indeterminate and not cancelable; only handler dismisses it.
					pd = ProgressDialog.show(EDatabaseActivity.this, "正在查询",
							"请稍后……", true, false);
					// A new thread per search, running this activity's run().
					thread = new Thread(EDatabaseActivity.this);
					thread.start();
				}

			}
		});
		bBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens HomeActivity without finishing this one.
				Intent intent = new Intent(EDatabaseActivity.this,
						HomeActivity.class);
				EDatabaseActivity.this.startActivity(intent);
			}
		});
	}
	/**
	 * Login GET over HTTPS with commons-httpclient, then the database list and a session ID, each
	 * fetched up to three times.
	 */
	public static void getListData() throws ParserConfigurationException,
			SAXException, IOException, InterruptedException {
		String url = "https://m.catalog.example:8443/thulibxhtml/metalib.do?action=login&username="
				+ URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
		Protocol https = Protocol.getProtocol("https");
		HttpClient client = new HttpClient();
		HostConfiguration hc = new HostConfiguration();
		HttpMethod request = null;
		// Set to an empty vector before any request, so a failure caught below leaves zero
		// checkboxes rather than the previous list.
		dblist = new Vector<dbListHandler.dbList>();
		try {
			URI uri = new URI(url, true);
			request = new GetMethod(uri.getEscapedPathQuery());
			// The host, port and https protocol come from hc, because the GetMethod is built from
			// the escaped path and query only.
			hc.setHost(uri.getHost(), uri.getPort(), https);
			int result = client.executeMethod(hc, request);
			// A non-200 status is only logged; the body is still read and parsed.
			if (result != HttpStatus.SC_OK) {
				System.err.println("Method failed: " + request.getStatusLine());
			}
			byte[] responseBody = request.getResponseBody();
			// getData returns "" for a missing tag, so a missing success tag counts as failure and
			// leaves token unchanged.
			if (getData(responseBody, "success").equals("true")) {
				token = getData(responseBody, "token");
			}

			dblist = getDBList(token, username);
			// One call plus up to two retries; the test reads dbListHandler.success, which the
			// latest parse set.
			for (int tries = 1; tries < 3 && !dbListHandler.success.equals("true"); tries++) {
				dblist = getDBList(token, username);
			}

			// Same three-try pattern, driven by secIDHandler.success.
			SessionID = getSessionID(token, username);
			for (int tries = 1; tries < 3 && !secIDHandler.success.equals("true"); tries++) {
				SessionID = getSessionID(token, username);
			}

		} catch (URIException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			System.err.println("Fatal protocol violation: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println("Fatal transport error: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Runs on every exit path, so the connection is released even after an exception.
			if (request != null) {
				request.releaseConnection();
			}
		}
	}
	/**
	 * The same login as getListData without the database list: it refreshes token and SessionID
	 * after an idle gap.
	 */
	public static void getTokenAndID() throws ParserConfigurationException,
			SAXException, IOException, InterruptedException {
		String url = "https://m.catalog.example:8443/thulibxhtml/metalib.do?action=login&username="
				+ URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
		Protocol https = Protocol.getProtocol("https");
		HttpClient client = new HttpClient();
		HostConfiguration hc = new HostConfiguration();

		HttpMethod request = null;
		try {
			URI uri = new URI(url, true);
			request = new GetMethod(uri.getEscapedPathQuery());
			hc.setHost(uri.getHost(), uri.getPort(), https);
			int result = client.executeMethod(hc, request);
			if (result != HttpStatus.SC_OK) {
				System.err.println("Method failed: " + request.getStatusLine());
			}
			byte[] responseBody = request.getResponseBody();
			if (getData(responseBody, "success").equals("true")) {
				token = getData(responseBody, "token");
			}

			SessionID = getSessionID(token, username);
			for (int tries = 1; tries < 3 && !secIDHandler.success.equals("true"); tries++) {
				SessionID = getSessionID(token, username);
			}
		} catch (URIException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			System.err.println("Fatal protocol violation: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println("Fatal transport error: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (request != null) {
				request.releaseConnection();
			}
		}
	}

	/**
	 * Scans the raw bytes: lpos tracks the last '<', and each '>' takes the text between them as a
	 * tag name; on an exact match it returns the bytes up to the next '<'. For
	 * "<success>true</success>" and tag "success": '>' at 8 gives len 8-0-1=7, so "success"; then
	 * '<' at 13 gives len 13-8-1=4 from index 9, so "true". A tag with attributes never matches,
	 * the first match wins, and the bytes are decoded with the platform default charset.
	 */
	public static String getData(byte[] responseBody, String tagName) {
		int lpos = 0, rpos, len;
		for (int i = 0; i < responseBody.length; i++) {
			if (responseBody[i] == '<') {
				lpos = i;
			} else if (responseBody[i] == '>') {
				rpos = i;
				len = rpos - lpos - 1;
				String tag = new String(responseBody, lpos + 1, len);
				if (tag.equals(tagName)) {
					lpos = i;
					for (i++; responseBody[i] != '<'; i++)
						;
					rpos = i;
					len = rpos - lpos - 1;
					String value = new String(responseBody, lpos + 1, len);
					return value;
				}
			}
		}
		return "";
	}

	/**
	 * Fetches the list with java.net.URL and parses it with SAX into dbListHandler; the caller's
	 * retry loop reads that handler's static success field.
	 */
	public static Vector<dbListHandler.dbList> getDBList(String token,
			String username) throws ParserConfigurationException, SAXException,
			IOException {
		String u = "https://m.catalog.example:8443/thulibxhtml/metalib.do?action=listdb"
				+ "&username=" + username + "&token=" + token;

		URL url = new URL(u);

		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		dbListHandler myExampleHandler = new dbListHandler();
		xr.setContentHandler(myExampleHandler);
		xr.parse(new InputSource(url.openStream()));

		return myExampleHandler.getParsedData();
	}

	/**
	 * Same request-and-parse pattern with action=getsession; the result is the session ID used by
	 * find and present.
	 */
	public static String getSessionID(String token, String username)
			throws ParserConfigurationException, SAXException, IOException {
		String u = "https://m.catalog.example:8443/thulibxhtml/metalib.do?action=getsession"
				+ "&username=" + username + "&token=" + token;

		URL url = new URL(u);

		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		secIDHandler myExampleHandler = new secIDHandler();
		xr.setContentHandler(myExampleHandler);
		xr.parse(new InputSource(url.openStream()));

		return myExampleHandler.getParsedData();
	}

	/**
	 * keyword arrives already URL-encoded from search(); findbase is the ';'-joined database ids.
	 */
	public static Vector<findHandler.baseInfo> getbaseInfo(String token,
			String username, String sess, String field, String findbase,
			String keyword) throws ParserConfigurationException, SAXException,
			IOException {
		String u = "https://m.catalog.example:8443/thulibxhtml/metalib.do?action=find"
				+ "&username="
				+ username
				+ "&token="
				+ token
				+ "&sess="
				+ sess
				+ "&field="
				+ field
				+ "&findbase=" + findbase + "&keyword=" + keyword;

		URL url = new URL(u);

		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		findHandler myExampleHandler = new findHandler();
		xr.setContentHandler(myExampleHandler);
		xr.parse(new InputSource(url.openStream()));

		return myExampleHandler.getParsedData();
	}

	public static Vector<presentHandler.Record> getpresentInfo(String token,
			String setno, String username, String sess)
			throws ParserConfigurationException, SAXException, IOException {
		// Asks for records 1 to 100 of one result set, named by setno.
		String u = "https://m.catalog.example:8443/thulibxhtml/metalib.do?action=present"
				+ "&username="
				+ username
				+ "&token="
				+ token
				+ "&setno="
				+ setno + "&sess=" + sess + "&start=1&end=100";

		URL url = new URL(u);

		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		presentHandler myExampleHandler = new presentHandler();
		xr.setContentHandler(myExampleHandler);
		xr.parse(new InputSource(url.openStream()));
		return myExampleHandler.getParsedData();
	}

	public void getPreference() {
		// Private preference file; a missing key yields "" for that credential.
		SharedPreferences settings = getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
		username = settings.getString(CERT_NUM, "");
		password = settings.getString(PIN_NUM, "");
	}

	public boolean search() throws ParserConfigurationException,
			SAXException, IOException, InterruptedException {
		int pos = spSerchItem.getSelectedItemPosition();
		String field;
		switch (pos) {
		case 0:
			field = "WRD";
			break;
		case 1:
			field = "WTI";
			break;
		default:
			field = "WAU";
		}
		// Page size from the second spinner, read later through the static np.
		int pos2 = spitemNum.getSelectedItemPosition();
		switch (pos2) {
		case 0:
			np = 5;
			break;
		case 1:
			np = 10;
			break;
		default:
			np = 20;
		}

		// Joins the checked ids; with ids A and B checked, findbase is "A;B". The click handler
		// requires one checked box, so findbase is non-null on that path.
		String findbase = null;
		for (int i = 0; i < dblist.size(); i++) {
			if (checkbox[i].isChecked()) {
				if (findbase == null) {
					findbase = dblist.get(i).id;
				} else {
					findbase += (";" + dblist.get(i).id);
				}
			}
		}
		String keyword = URLEncoder.encode(
				edSearchWord.getText().toString(),"UTF-8");
		// Cleared first, so an exception from getbaseInfo leaves null rather than results from an
		// earlier search.
		baseinfos = null;
		baseinfos = getbaseInfo(token, username, SessionID, field, findbase,
				keyword);

		for (int tries = 1; tries < 3 && !findHandler.success.equals("true"); tries++) {
			baseinfos = getbaseInfo(token, username, SessionID, field,
					findbase, keyword);
		}
		// After three tries without success, the search is reported as failed.
		if (!findHandler.success.equals("true"))
			return false;
		int len = baseinfos.size();
		// One inner vector per result set, in the same order as baseinfos.
		records = new Vector<Vector<presentHandler.Record>>(len);
		for (int i = 0; i < len; i++) {
			records.addElement(getpresentInfo(token,
					baseinfos.get(i).set_number, username, SessionID));
			for (int tries = 1; tries < 3 && !presentHandler.success.equals("true"); tries++) {
				// Earlier iterations left exactly i elements, so index i is the failed attempt;
				// removing it and appending the retry keeps records aligned with baseinfos.
				records.remove(i);
				records.addElement(getpresentInfo(token,
						baseinfos.get(i).set_number, username, SessionID));
			}
			// If any set still fails after three tries, the whole search fails, and records is
			// left partly filled.
			if (!presentHandler.success.equals("true"))
				return false;
		}
		return true;
	}

	public void run() {
		// Reset first, so a caught exception in search() shows the error dialog.
		flag = false;
		try {
			flag = search();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Also sent after the caught exceptions, so the progress dialog is dismissed on those
		// paths too.
		handler.sendEmptyMessage(0);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Closes this activity on resume once the app-wide exit flag is set.
		if (ThuLibClient.mExiting) {
			finish();
		}
	}
}
