/*
 * Binds a bracelet to the logged-in user's account. The bracelet ID ("major") comes from the
 * intent extras and is shown on screen, and the user types a password. Pressing submit sends the
 * user's uid and sign with the ID and password to the bind endpoint. Server code 0 shows a toast
 * and closes the screen; any other code shows the server's message. The back key and onClick both
 * open BraceleMainActivity and close this screen.
 */
package com.brivafen.zhihu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import org.json.JSONObject;

/**
 * 连接手环，手环绑定
 * 
 */
public class TwoBind extends Activity {
	Activity ac;
	private YBApplication app;
	ChildDao dao;

	EditText edpassword;

	RelativeLayout rl_tb_passwords;

	TextView tv_two_bind_major, tv_tb_submit;
	String major, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (YBApplication) this.getApplicationContext();
		dao = ChildDao.getInstance(app);
		ac = this;
		setContentView(R.layout.activity_bind);
		// 接收变量
		Bundle bns = getIntent().getExtras();
		// Without extras, findview is never called, so the submit button has no listener and
		// nothing can be sent.
		if (bns != null) {
			major = bns.getString("major");
			System.out.println("当前手环ID" + major);
			findview();
		}

	}

	/**
	 * Goes back to the bracelet main screen and closes this one, in the same way as the back key.
	 */
	public void onClick(View v) {
		Intent intent = new Intent(TwoBind.this, BraceleMainActivity.class);
		startActivity(intent);
		finish();
	}

	// 初始化
	public void findview() {
		tv_two_bind_major = (TextView) findViewById(R.id.tv_two_bind_major);
		tv_two_bind_major.setText(major);
		rl_tb_passwords = (RelativeLayout) findViewById(R.id.rl_tb_passwords);
		edpassword = (EditText) findViewById(R.id.ed_tb_password);
		tv_tb_submit = (TextView) findViewById(R.id.tv_tb_submit);
		tv_tb_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				password = edpassword.getText().toString();
				// Only a non-empty password leads to a request; an empty field shows a prompt and
				// sends nothing.
				if (password != null && password.length() > 0) {
					submit();
				} else {
					ToastUtil.makeText(
							TwoBind.this.getApplicationContext(),
							"请输入密码");
				}
			}

		});
	}

	// 提交
	public void submit() {
		// The stored user supplies the uid and sign that go with the bind request.
		User u = dao.queryUserById();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", u.getUid());
		params.put("sign", u.getSign());
		params.put("major", major);
		params.put("password", password);
		HnHttp.getInstance().doPost("bracelet/bind", params,
				new CallBack<String>() {

					@Override
					public void onSuccess(String t) {
						System.out.println("success: " + t);
						try {
							ResultData data = new ResultData(t);
							// Code 0 means the bind worked; its payload is only printed before the
							// screen closes. The toast uses the application context, so it stays
							// visible after finish.
							switch (data.getResult()) {
							case 0: {

								JSONObject object = data.getJSONObject();
								System.out.println(object.toString());
								ToastUtil.makeText(
										TwoBind.this
												.getApplicationContext(),
										"绑定成功,返回首页");
								TwoBind.this.finish();

								break;
							}
							default:
								ToastUtil.makeText(
										TwoBind.this
												.getApplicationContext(),
										data.getMessage());
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtil.makeText(
									TwoBind.this.getApplicationContext(),
									"数据解析失败");
						}
					}

					@Override
					public void onFailure(String msg) {
						ToastUtil.makeText(
								TwoBind.this.getApplicationContext(),
								"小孩添加失败 " + msg);
					}
				});

	}

	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下键盘上返回按钮
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(TwoBind.this,
					BraceleMainActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
