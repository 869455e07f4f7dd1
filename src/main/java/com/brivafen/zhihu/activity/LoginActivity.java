/*
 * Signs a user in with account and password, stores what the server returns, and opens the
 * bracelet main screen. On success, the JSON result sets uid and sign on the application object,
 * rebuilds the SHName table from the parallel children arrays, and replaces the single User row
 * held by BraceletDao. If a user is already stored when the screen opens, it shows a toast and
 * closes. Registration hands the new account name back through onActivityResult. hxLogin logs into
 * the chat server through EMChatManager and then routes to the bracelet index screen, after
 * MainActivity when names are stored.
 */
package com.brivafen.zhihu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.YBApplication;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.domain.SHName;
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.CommonUtils;
import com.brivafen.zhihu.util.JsonToList;
import com.brivafen.zhihu.util.ToastUtil;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面
 * 
 */
public class LoginActivity extends Activity {
	private EditText etUsername;
	private EditText etPassword;
	private String myUsername;
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String LOGIN_NAME = "login";
	private ProgressDialog dialog;
	private YBApplication application;
	private BraceletDao dao;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		application=(YBApplication)getApplicationContext();
		dao=BraceletDao.getInstance(application);
		initView();
	}

	private void initView() {
		etUsername = (EditText) findViewById(R.id.login_username);
		etPassword = (EditText) findViewById(R.id.login_password);
		tv_login_two_01=(TextView) findViewById(R.id.tv_login_two_01);
		// finish() only marks the activity for closing. The rest of initView still runs, so the
		// listener is attached anyway.
		User u=dao.queryUserById();
		if(u!=null)
		{
			ToastUtil.makeText(getApplicationContext(), "账号异常");
			finish();
		}
		tv_login_two_01.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myUsername=etUsername.getText().toString();
				String password=etPassword.getText().toString();
				if(!TextUtils.isEmpty(myUsername)&&!TextUtils.isEmpty(password))
				{
					doLogin(myUsername,password);
				}
				else{
					ToastUtil.makeText(getApplicationContext(), "账号密码不能为空");
				}
			}
		});
	}
	public void onRegister(View v){
		Intent intent=new Intent(this,RegisterActivity.class);
		// Request code 101 is passed here, but onActivityResult tests the result code instead.
		startActivityForResult(intent, 101);
	}

	TextView tv_login_two_01;

	private void doLogin(final String username,final String password) {
		Map<String, Object> map=new HashMap<String, Object>();
		map.put("account", username);
		map.put("password", password);
		map.put("deviceToken","xxxx");
		dialog = new ProgressDialog(this);
		dialog.setCancelable(true);
		dialog.setMessage("登录中.....");
		dialog.show();
		HnHttp.getInstance().doPost("member/login", map,
				new CallBack<String>() {
					@Override
					public void onSuccess(String t) {
						System.out.println("success: " + t);
						try {
							ResultData data = new ResultData(t);
							switch (data.getResult()) {
							case 0:
								// 登录成功
								JSONObject object = data.getJSONObject();
								application.setUid(object.getInt("uid"));
								application.setSign(object.getString("sign"));
								List<String> classList = new ArrayList<String>();
								classList = JsonToList.getListStringForDatas(
										object.toString(), "class", "id");
								List<String> stringList2 = JsonToList
										.getListStringForDatas(
												object.toString(),
												"children", "major");
								List<String> stringList3 = JsonToList
										.getListStringForDatas(
												object.toString(),
												"children", "name");
								List<String> stringList4 = JsonToList
										.getListStringForDatas(
												object.toString(),
												"children", "id");
								// The name table is rebuilt only when the major and name lists are
								// non-empty and the same length. For example, two majors and two
								// names give two SHName rows; in any other case the existing rows
								// stay.
								if (stringList2 != null && stringList3 != null
										&& stringList2.size() > 0
										&& stringList3.size() > 0
										&& stringList2.size() == stringList3
												.size()) {
									// 重建名称列表
									dao.delAllName();
									for (int i = 0; i < stringList2.size(); i++) {
										SHName n = new SHName();
										// An empty major becomes id 0. A non-numeric value throws
										// NumberFormatException, which escapes the JSONException
										// handler.
										n.setId(Integer
												.parseInt(TextUtils
														.isEmpty(stringList2
																.get(i)) ? "0"
																: stringList2
																		.get(i)));
										n.setName(stringList3.get(i));
										n.setSid(Integer
												.parseInt(TextUtils
														.isEmpty(stringList4
																.get(i)) ? "0"
																: stringList4
																		.get(i)));
										System.out.println("add "
												+ stringList3.get(i));
										dao.addName(n);
									}
								}

								User u = new User();
								u.setUid(object.getInt("uid"));
								u.setSign(object.getString("sign"));
								// The whole response JSON is kept on the user so that later
								// screens can read it back.
								u.setDatas(object.toString());
								u.setUsername(username);
								u.setPassword(password);
								// Only one user is kept: an existing row is deleted before the new
								// one is added.
								if (dao.queryUserById() == null) {
									dao.addUser(u);
								} else {
									dao.delUser();
									dao.addUser(u);
								}
								// The dialog closes only after all database writes have finished.
								if(dialog!=null)
								dialog.cancel();
								shouHuan2();
								
							
								break;
							default:
								ToastUtil.makeText(
										getApplicationContext(),
										data.getMessage());
								if(dialog!=null)
								dialog.cancel();
								break;
							}

						} catch (JSONException e) {
							e.printStackTrace();
							if(dialog!=null)
							dialog.cancel();
							ToastUtil.makeText(getApplicationContext() ,
									"数据解析失败");
						}

					}

					@Override
					public void onFailure(String msg) {
						if(dialog!=null)
						dialog.cancel();
						ToastUtil.makeText(
								getApplicationContext(),
								"登录失败了 " + msg);
					}
				});
	}
	/**
	 * 登录环信
	 * 
	 * 
	 */
	private void hxLogin(final String username,final String password) {
		// 调用sdk登陆方法登陆聊天服务器
		EMChatManager.getInstance().login(username, password, new EMCallBack() {

			@Override
			public void onSuccess() {
				// The SDK reports back through EMCallBack, and the work is moved onto the UI
				// thread with runOnUiThread before it touches the dialog or starts activities.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(dialog!=null)
						dialog.cancel();
						ToastUtil.makeText(getApplicationContext(), "登录成功");
						User u = dao.queryUserById();
						List<SHName> list = dao.queryAllSHName();
						// Both branches are followed by shouHuan, so BraceleIndexActivity is
						// always started. When names exist, MainActivity is started just before
						// it.
						if (list.size() > 0) {
							yuanBao();
						} else {
							finish();
						}
						shouHuan();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(final int code, final String message) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(dialog!=null)
						dialog.cancel();
						ToastUtil.makeText(getApplicationContext(), "登录失败："
								+ message);
					}
				});
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RegisterActivity has to set result code 101 and return an intent carrying username; data
		// is read without a null check.
		if (resultCode == 101)
		{
			// 填入注册返回的账号
			System.out.println("101 " + data.getStringExtra("username"));
			etUsername.setText(data.getStringExtra("username"));
		}
	}
	/**
	 * Values passed to CommonUtils.setInfor by shouHuan2 on every successful login.
	 */
	String config="config";
	String sound="1";
	String gps="1";
	String vibrate="1";
	Boolean flag=true;
	String showcontent="1";
	private void shouHuan() {
		Intent intent = new Intent(this, BraceleIndexActivity.class);
		startActivity(intent);
		finish();
	}
	private void shouHuan2() {
		// These fixed values are written before the main screen opens, so every login passes the
		// same settings.
		CommonUtils.setInfor(getApplicationContext(), config, sound, gps, vibrate, flag, showcontent);
		Intent intent = new Intent(this, 
				BraceleMainActivity.class);
		startActivity(intent);
		finish();
	}

	private void yuanBao() {
		// 进入主页面
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

}
