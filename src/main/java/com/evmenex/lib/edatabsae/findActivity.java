/*
 * Lists every database in EDatabaseActivity.baseinfos with the number of documents the search
 * found there, under a header giving the total across all of them. Tapping a row stores its
 * position in the shared EDatabaseActivity.seqDB and opens presentActivity, which pages through
 * that database's records. The activity finishes on resume once ThuLibClient.mExiting is set.
 */
package com.evmenex.lib.edatabsae;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evmenex.lib.yuhe.R;
import com.evmenex.lib.yuhe.ThuLibClient;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class findActivity extends Activity {
	
	TextView tvText1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.EDatabase);
		getView();
		setIntent();
	}
	
	public void getView()
	{
		try {
			this.showFindInfo();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	public void setIntent()
	{
		
	}
	
	public void showFindInfo() throws ParserConfigurationException, SAXException, IOException{
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		setContentView(ll);
		int len = EDatabaseActivity.baseinfos.size();
		ListView lvPresentBookList = new ListView(this);
		String[] data = new String[len];
		int num = 0;
		// no_of_documents is held as a string and must parse as an int, or parseInt throws
		// NumberFormatException; the running sum feeds the header, e.g. counts 3 and 20 give a
		// total of 23.
		for(int i = 0; i < len;i++){
			String num_str = EDatabaseActivity.baseinfos.get(i).no_of_documents;
			int num_doc = Integer.parseInt(num_str);
			data[i] = "在" + EDatabaseActivity.baseinfos.get(i).full_name +"中找到" + num_doc + "条记录。"; 
			num += num_doc;
		}

		lvPresentBookList.setAdapter(new ArrayAdapter<String>(findActivity.this, android.R.layout.test_list_item, data));

		lvPresentBookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The row position is the baseinfos index, and presentActivity uses the same index
				// into records, since data was built in baseinfos order.
				EDatabaseActivity.seqDB = position;
				Intent i = new Intent(findActivity.this, presentActivity.class);
				
				findActivity.this.startActivity(i);
			}
		});
		
		// The header is added before the list, so it sits above it in the vertical layout.
		tvText1 = new TextView(this);
		tvText1.setText("检索结果,共" + num + "条记录:");
		ll.addView(tvText1);
		ll.addView(lvPresentBookList);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if( ThuLibClient.mExiting){
			finish();
		}
	}	
}
