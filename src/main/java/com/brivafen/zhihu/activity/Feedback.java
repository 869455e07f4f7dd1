/*
 * Collects free-text feedback and posts it to the server together with the app's version code and
 * the Android release. Clicking submit reads the package info into currentVersionCode, copies the
 * text into content, checks its length, and then calls doPost. doPost reads both of those fields
 * and the stored user from ChildDao, so it depends on the click handler having set them first.
 */
package com.brivafen.zhihu.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.YBApplication;
import com.brivafen.zhihu.db.ChildDao;
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class Feedback extends Activity  {

	Activity ac;
	YBApplication app;
	TextView tv_fb_sumbit;
	EditText ed_fb_01;
	/**
	 * Text captured at click time. The box is cleared before the request, so doPost reads this
	 * field and not the EditText.
	 */
	String content;
	ChildDao cDao;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		ac=this;
		app=(YBApplication)getApplicationContext();
		cDao=ChildDao.getInstance(app);
		findview();
	}
	public void findview(){
		tv_fb_sumbit=(TextView) findViewById(R.id.tv_fb_sumbit);
		ed_fb_01=(EditText)findViewById(R.id.ed_fb_01);
		tv_fb_sumbit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					  PackageManager manager = getPackageManager();
			      PackageInfo info;
					try {
						info = manager.getPackageInfo(getPackageName(), 0);
						 String appVersion = info.versionName;
					      // Kept in a field because doPost sends it as clientVer.
					      currentVersionCode = info.versionCode;
					      System.out.println(currentVersionCode + " " + appVersion);
					      content=ed_fb_01.getText().toString();
					      // At least 10 characters are required; 9 characters get a toast and the
					      // text stays in the box.
					      if(content.length()>=10){
					    	  // Cleared before the request is sent, so the box is empty even if
					    	  // the post later fails.
					    	  ed_fb_01.setText("");
					    	  doPost();
					      }else{
					    	  Toast.makeText(ac, "内容少于10字,请重新填写", 1000).show();
					      }
					      
					      
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					 
			}
		});
	}
	/**
	 * Closes the screen. It is separate from the submit listener despite its name.
	 */
	public void onClick(View v) {
		finish();
	}
	
	private int currentVersionCode;
	private void doPost() {
		User u = cDao.queryUserById();
		// With no stored user there are no uid and sign to send, so the request is skipped.
		if (u == null) {
			ToastUtil.makeText(app, "账号错误请重新登录");
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", u.getUid());
		params.put("sign", u.getSign());
		params.put("content", content);
		params.put("client", 1);
		params.put("osVer", android.os.Build.VERSION.RELEASE);
		params.put("clientVer", currentVersionCode);
		params.put("appId", 2);
		HnHttp.getInstance().doPost("member/setSuggest", params, new CallBack<String>() {
		@Override
		public void onSuccess(String t) {
			System.out.println(t);
			try {
			ResultData data = new ResultData(t);
			if (data != null) {
				switch (data.getResult()) {
				case 0:
					Toast.makeText(ac, "您的意见已提交", 1000).show();
					break;
				default:
						ToastUtil.makeText(app, "数据请求失败," + data.getMessage());
					break;
				}
			}
				} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onFailure(String msg) {
			ToastUtil.makeText(app, msg);
			}
		});
	}
	
}
