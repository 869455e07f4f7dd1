/*
 * Entry screen offering three choices: the login button opens LoginActivity, the register button
 * opens RegisterActivity, and the text view opens the agreement page.
 */
package com.brivafen.zhihu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivafen.zhihu.R;

public class login_one extends Activity {
	Button btn_login_01;
	Button btn_reg_01 ;
	Activity ac;
	TextView tv_login_1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as a field so the click listeners can use it as the context for their intents.
		ac = this;
		setContentView(R.layout.activity_login_one);
		findview();
	}
	
	
	public void findview(){
		 btn_login_01 = (Button) findViewById(R.id.btn_login_01);
		 btn_reg_01 = (Button) findViewById(R.id.btn_reg_01);
		 tv_login_1= (TextView) findViewById(R.id.tv_login_1);
		 // Opens the agreement screen, which shows the bundled HTML page.
		 tv_login_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ac,agreement.class);
				login_one.this.startActivity(intent);
			}
		});
		 btn_login_01.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ac,LoginActivity.class);
				login_one.this.startActivity(intent);
			}
		});
		 btn_reg_01.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ac,RegisterActivity.class);
					login_one.this.startActivity(intent);
				}
			});
	}
}
