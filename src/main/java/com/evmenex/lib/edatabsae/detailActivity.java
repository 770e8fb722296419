/*
 * Shows one record from the shared static results in EDatabaseActivity as a scrolling column of
 * labelled text lines. The record is records.get(seqDB).get(seqDetail), where both indices are set
 * by the list screens before this activity starts. Only non-null fields get a line, and a url
 * becomes a clickable link. The activity finishes itself on resume once ThuLibClient.mExiting is
 * set.
 */
package com.evmenex.lib.edatabsae;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evmenex.lib.yuhe.R;
import com.evmenex.lib.yuhe.ThuLibClient;

public class detailActivity extends Activity {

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
		// Both static indices must already be in range for records; nothing here checks them, so a
		// stale or unset index throws from get.
		this.showDetailInfo(EDatabaseActivity.seqDB, EDatabaseActivity.seqDetail);
	}
	
	public void setIntent()
	{
		
	}
	
	public void showDetailInfo(int i, int j){
		ScrollView scrollview = new ScrollView(this);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		// The empty scroll view is set as content first, and the filled column is attached only at
		// the end, so every field appears together.
		setContentView(scrollview);
		if (EDatabaseActivity.records.get(i).get(j).title != null)
		{
			TextView tvText2 = new TextView(this);
			tvText2.setText("标题:" + EDatabaseActivity.records.get(i).get(j).title);
			ll.addView(tvText2);
		}
		// toAuthors() is called twice, once for the null test and once for the text, so it should
		// return the same value both times.
		if (EDatabaseActivity.records.get(i).get(j).toAuthors() != null)
		{
			TextView tvText3 = new TextView(this);
			tvText3.setText("作者:" + EDatabaseActivity.records.get(i).get(j).toAuthors());
			ll.addView(tvText3);
		}
		if (EDatabaseActivity.records.get(i).get(j).date != null)
		{
			TextView tvText4 = new TextView(this);
			tvText4.setText("日期:" + EDatabaseActivity.records.get(i).get(j).date);
			ll.addView(tvText4);
		}
		if (EDatabaseActivity.records.get(i).get(j).publisher != null)
		{
			TextView tvText5 = new TextView(this);
			tvText5.setText("出版刊: " + EDatabaseActivity.records.get(i).get(j).publisher);
			ll.addView(tvText5);
		}
		if (EDatabaseActivity.records.get(i).get(j).summary != null)
		{
			TextView tvText6 = new TextView(this);
			tvText6.setText("摘要: " + EDatabaseActivity.records.get(i).get(j).summary);
			ll.addView(tvText6);
		}        
        if (EDatabaseActivity.records.get(i).get(j).url != null)
        {
        	TextView tvText7 = new TextView(this);
        	tvText7.setText("全文或原记录链接:");
        	ll.addView(tvText7);
        	
        	TextView tvText8 = new TextView(this);
        	tvText8.setText(EDatabaseActivity.records.get(i).get(j).url);
        	// The auto-link mask turns web addresses in the text into link spans, and
        	// LinkMovementMethod makes taps on those spans open the link; without it the spans
        	// would not respond to touch.
        	tvText8.setAutoLinkMask(Linkify.WEB_URLS);
        	tvText8.setMovementMethod(LinkMovementMethod.getInstance());
        	ll.addView(tvText8);
        }
        scrollview.addView(ll);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checking the shared exit flag on every resume lets each activity in the stack close
		// itself when it comes back to the front.
		if( ThuLibClient.mExiting){
			finish();
		}
	}	
}
