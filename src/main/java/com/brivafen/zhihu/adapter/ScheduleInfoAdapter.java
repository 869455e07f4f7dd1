/*
 * Schedule grid adapter: each string in the list becomes one item_scheduleinfo cell, in list
 * order, with count and items read straight from the list.
 */
package com.brivafen.zhihu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivafen.zhihu.R;

import java.util.List;

/**
 * 课程表的格子，每格一段文字
 */
public class ScheduleInfoAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The list is kept as given, not copied. Changes made to it by the caller show up after
	 * notifyDataSetChanged.
	 */
	private List<String> lists;

	public ScheduleInfoAdapter(Context context, List<String> lists) {
		this.context = context;
		this.lists = lists;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public String getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids move when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_scheduleinfo, null);
		}
		// Views are recycled, but the text is set every time, so a reused cell never keeps an old
		// entry.
		TextView tv = (TextView) convertView.findViewById(R.id.item_scheduleinfo_tv);
		tv.setText(lists.get(position));
		return convertView;
	}
}
