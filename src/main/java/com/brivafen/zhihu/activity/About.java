/*
 * Shows the installed app's version name as the screen message, and closes the screen through
 * onClick.
 */
package com.brivafen.zhihu.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivafen.zhihu.R;

/**
 * 关于：应用名称和版本号
 */
public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		try {
			// Flag 0 asks for no extra package details; only versionName is read. If the lookup
			// fails, the message view keeps whatever text the layout gave it.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.message)).setText("版本 " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Has the public void onClick(View) shape that an android:onClick layout attribute needs; any
	 * view bound to it just finishes the activity.
	 */
	public void onClick(View v) {
		finish();
	}
}
