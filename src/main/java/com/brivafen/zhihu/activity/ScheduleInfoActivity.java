/*
 * Shows one timetable as a grid. onCreate inflates the layout and keeps the application object,
 * then initView fills a list of label strings and binds it to the GridView through a
 * ScheduleInfoAdapter. The adapter gets the list as it stands, in the order added.
 */
package com.brivafen.zhihu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.YBApplication;
import com.brivafen.zhihu.adapter.ScheduleInfoAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：一份课程表的内容
 */
public class ScheduleInfoActivity extends Activity {
	private YBApplication app;
	private List<String> lists;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scheduleinfo);
		app = (YBApplication) getApplicationContext();
		initView();
	}

	private void initView() {
		GridView gv = (GridView) findViewById(R.id.scheduleinfo_gv);
		// The list starts null, so the first call creates it. A later call would append to the
		// existing entries rather than replace them.
		if (lists == null) {
			lists = new ArrayList<String>();
		}
		lists.add("时间");
		lists.add("周一");
		lists.add("周二");
		lists.add("周三");
		lists.add("周四");
		lists.add("周五");
		lists.add("周六");
		lists.add("周日");
		lists.add("周三");
		lists.add("周四");
		lists.add("周五");
		lists.add("周六");
		ScheduleInfoAdapter adapter = new ScheduleInfoAdapter(
				getApplicationContext(), lists);
		gv.setAdapter(adapter);
	}
}
