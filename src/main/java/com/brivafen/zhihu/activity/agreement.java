/*
 * Shows a screen whose web view displays an HTML page bundled in the app's assets folder.
 */
package com.brivafen.zhihu.activity;

import android.app.Activity;
import android.webkit.WebView;

import com.brivafen.zhihu.R;

public class agreement extends Activity {
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		findview();
	};

	public void findview() {
		WebView wv_01 = (WebView) findViewById(R.id.wv_01);
		wv_01.loadUrl(" file:///android_asset/index.html ");

	}
}
