/*
 * Activity that only inflates the acitvity_scanbracle layout in onCreate and holds no other state
 * or behaviour.
 */
package com.brivafen.zhihu.activity;

import android.app.Activity;
import android.os.Bundle;

import com.brivafen.zhihu.R;

public class ScanBracle extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitvity_scanbracle);
	}
	public void findview(){
		 
	}
}
