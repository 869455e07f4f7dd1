/*
 * Hosts four tab fragments that are created once in onCreate and swapped into main_container by
 * index: 0 for class, 1 for the address list, 2 for the growth center and 3 for settings. Each tab
 * click replaces the container's fragment, and tab 0 is shown on start.
 */
package com.brivafen.zhihu.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.fragment.AddressListFragment;
import com.brivafen.zhihu.fragment.ClassFragment;
import com.brivafen.zhihu.fragment.GrowthCenterFragment;
import com.brivafen.zhihu.fragment.SettingFragment;

/**
 * 学校主页：底部四个标签切换班级、通讯录、成长中心和设置
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Array positions must match the indexes used in onClick; show() must only receive 0 to 3.
	 */
	private Fragment[] fragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		fragments = new Fragment[] { new ClassFragment(), new AddressListFragment(),
				new GrowthCenterFragment(), new SettingFragment() };
		findViewById(R.id.main_class).setOnClickListener(this);
		findViewById(R.id.main_address_list).setOnClickListener(this);
		findViewById(R.id.main_growth_center).setOnClickListener(this);
		findViewById(R.id.main_setting).setOnClickListener(this);
		show(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_class:
			show(0);
			break;
		case R.id.main_address_list:
			show(1);
			break;
		case R.id.main_growth_center:
			show(2);
			break;
		case R.id.main_setting:
			show(3);
			break;
		}
	}

	private void show(int index) {
		// replace removes whichever fragment is in the container and adds the chosen one. The same
		// instances are reused on every switch, so values held in their fields outlive a tab
		// change.
		getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragments[index])
				.commit();
	}
}
