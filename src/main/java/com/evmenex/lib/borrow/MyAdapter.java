package com.evmenex.lib.borrow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evmenex.lib.yuhe.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List adapter with a check box a row; isSelected maps each row position of the list last set or
 * selected to its box's state.
 */
public class MyAdapter extends BaseAdapter {
	/**
	 * Shared by every adapter and replaced wholesale by select(), so it only reflects the adapter
	 * that called select() last.
	 */
	public static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	/**
	 * This adapter's own checks. They start false for every row and are reset whenever the data is
	 * replaced.
	 */
	private HashMap<Integer, Boolean> selected = new HashMap<Integer, Boolean>();
	private LayoutInflater inflater;
	private List<Map<String, Object>> mData;

	public MyAdapter(Context context, List<Map<String, Object>> data) {
		inflater = LayoutInflater.from(context);
		setData(data);
	}

	public void setData(List<Map<String, Object>> data) {
		mData = data;
		selected.clear();
		// getView unboxes selected.get(position), so every position below data.size() needs an
		// entry. A missing one would throw on unboxing.
		for (int i = 0; i < data.size(); i++) {
			selected.put(i, false);
		}
		select();
	}

	/** Makes this list's boxes the ones isSelected shows, as when its screen is in front again. */
	public void select() {
		// Assigns the map itself, not a copy, so later clicks in this list show in isSelected
		// until another adapter calls select().
		isSelected = selected;
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mylistview, null);
		}
		CheckBox box = (CheckBox) convertView.findViewById(R.id.view_btn);
		((TextView) convertView.findViewById(R.id.title)).setText((String) mData.get(position).get("title"));
		((TextView) convertView.findViewById(R.id.info)).setText((String) mData.get(position).get("info"));
		box.setOnClickListener(null);
		// A recycled convertView still shows the previous row's box, so its state is always reset
		// from the map.
		box.setChecked(selected.get(position));
		box.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The box has already toggled itself, so flipping the stored value keeps map and
				// box in step.
				selected.put(position, !selected.get(position));
			}
		});
		return convertView;
	}
}
