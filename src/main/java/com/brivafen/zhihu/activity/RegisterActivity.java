/*
 * First step of registration: the user enters a phone number, requests an SMS code with
 * onValidate, types the code and taps next, which packs account, code and codeId into a User and
 * opens RegisterActivity2. onValidate posts to common/getTelphoneCode, keeps the returned code and
 * codeId, and starts a Timer whose task sends a what == 1 message each second to handler. The
 * handler counts 60 down on btValidate and then restores it. onRegister posts straight to
 * member/register, refreshes the stored names and user, and opens the main screen. onDestroy stops
 * any running timer.
 */
package com.brivafen.zhihu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证手机号页面
 *
 */
public class RegisterActivity extends Activity {
	
	private EditText etName;// 用户名
	private EditText etPassword;// 用户密码
	TextView tv_reg_next;
	private Button btValidate;// 验证码按钮
	private EditText etValidate;// 验证码
	private ProgressDialog dialog;
	private YBApplication app;
	private String code;// 验证码
	/**
	 * 0 means no code id has been received yet; onValidate adds it to the request only when it is
	 * nonzero.
	 */
	private int codeId;// 验证码ID
	private Timer timer;
	private BraceletDao dao;
	/**
	 * 重新计数
	 */
	Handler handler = new Handler() {
		// A new code request while counting does not reset this value, so the replacing timer
		// carries on from where the old one stopped.
		private int counter = 60;

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				counter--;
				// After 60 ticks, the first coming one second after the request, the button is
				// made clickable again and the timer is cancelled and set to null, so onDestroy
				// and the next request find none.
				if (counter <= 0) {
					counter = 60;
					btValidate.setClickable(true);
					btValidate.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.btn_bind_bg));
					btValidate.setText("重新发送");
					timer.cancel();
					timer.purge();
					timer = null;
				} else {
					// The button stays clickable until the first tick, about one second after the
					// reply.
					if (btValidate.isClickable()) {
						btValidate.setClickable(false);
					}
					btValidate.setText("已发送" + counter);
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		app = (YBApplication) getApplicationContext();
		dao = BraceletDao.getInstance(app);
		initView();
	}

	private void initView() {
		etName = (EditText) findViewById(R.id.register_username);
		etValidate = (EditText) findViewById(R.id.register_validate);
		btValidate = (Button) findViewById(R.id.register_validate_bt);
		tv_reg_next = (TextView) findViewById(R.id.tv_reg_next);
		tv_reg_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String strvalidate=etValidate.getText().toString();
				 // Any 1 to 6 characters are accepted; the code is not compared with the stored
				 // one here but passed on for RegisterActivity2 to send as telphoneCode.
				 if (strvalidate.length()>6 || strvalidate.length()==0){
					 ToastUtil.makeText(getApplicationContext(), "请输入正确的验证码");
				 }else{
					 User user=new User();
					 user.setValdate(strvalidate);
					 user.setAccount(etName.getText().toString());
					 // Stored as text, giving "0" when no code was fetched.
					 user.setCodeid(String.valueOf(codeId));
					 Intent intent=new Intent(RegisterActivity.this,RegisterActivity2.class);
					 // RegisterActivity2 reads this extra back with getSerializable, so User has
					 // to stay Serializable.
					 intent.putExtra("user", user);
					 startActivity(intent);
				 }
			}
		});
	}

	public void onBack(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the Timer thread would keep sending messages to the handler after the
		// activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * 获取验证码
	 */
	public void onValidate(View v) {
		String username = etName.getText().toString();
		// The empty check comes first so that CommonUtils.isMobile only sees a non-empty number.
		if (TextUtils.isEmpty(username)) {
			ToastUtil.makeText(getApplicationContext(), "手机号码不能为空");
			return;
		}else if (!CommonUtils.isMobile(username)){
			ToastUtil.makeText(getApplicationContext(), "请输入正确的手机格式");
			return;
		}else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("telphone", username);
			// The first request has no codeId; later ones send the id taken from the previous
			// reply.
			if (codeId!=0){
				params.put("codeId", codeId);
			}
			params.put("type", 1);
			dialog = new ProgressDialog(this);
			dialog.setCancelable(true);
			dialog.setMessage("正在获取验证码");
			dialog.show();
			HnHttp.getInstance().doPost("common/getTelphoneCode", params, new CallBack<String>() {

				@Override
				public void onSuccess(String t) {
					System.out.println(t);
					try {
						ResultData data = new ResultData(t);
						switch (data.getResult()) {
						case 0:
							if (dialog != null) {
								dialog.cancel();
							}
							JSONObject object = data.getJSONObject();
							code = object.getInt("code")+"";
							// An empty codeId in the reply becomes 0, which makes the next request
							// leave codeId out again.
							codeId=Integer.parseInt(TextUtils.isEmpty(object.getString("codeId"))?"0":object.getString("codeId"));
							TimerTask timerTask = new TimerTask() {

								@Override
								public void run() {
									Message message = new Message();
									message.what = 1;
									handler.sendMessage(message);
								}
							};
							// A second request before the first tick replaces the countdown, not adds one.
							if (timer != null) {
								timer.cancel();
							}
							timer = new Timer();
							// The TimerTask runs on the Timer's own thread, so it only posts a
							// message; the handler, made on the main thread with the activity,
							// changes the button there.
							timer.schedule(timerTask, 1000, 1000);
							// Gray while counting; the handler puts back btn_bind_bg when the
							// count reaches 0.
							btValidate.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_bt_default));
							break;
						default:
							if (dialog != null) {
								dialog.cancel();
							}
							ToastUtil.makeText(app, "数据请求失败,"+data.getMessage());
							break;
						}
					} catch (JSONException e) {
						if (dialog != null) {
							dialog.cancel();
						}
						e.printStackTrace();
						ToastUtil.makeText(app, e.getMessage());
					}
				}

				@Override
				public void onFailure(String msg) {
					if (dialog != null) {
						dialog.cancel();
					}
					ToastUtil.makeText(app, msg);
				}
			});
		}
	}

	/**
	 * 注册
	 */
	public void onRegister(View v) {
		// A direct path that skips RegisterActivity2: it checks account, password and code are
		// present and sends codeId as stored, 0 if none was fetched.
		final String username = etName.getText().toString();
		final String password = etPassword.getText().toString();
		String validate = etValidate.getText().toString();// 填入的验证码
		if (TextUtils.isEmpty(password) || TextUtils.isEmpty(username)) {
			ToastUtil.makeText(getApplicationContext(), "账号密码不能为空");
		}else if (TextUtils.isEmpty(validate)) {
			ToastUtil.makeText(getApplicationContext(), "验证码不能为空");
		}else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("telphone", username);
			params.put("password", password);
			params.put("deviceToken", "xxxx");
			params.put("telphoneCode", validate);
			params.put("codeId", codeId);
			dialog = new ProgressDialog(this);
			dialog.setMessage("登录中.....");
			dialog.show();
			HnHttp.getInstance().doPost("member/register", params, new CallBack<String>() {

						@Override
						public void onSuccess(String t) {
							System.out.println(t);
							try {
								ResultData data = new ResultData(t);
								switch (data.getResult()) {
								case 0:
									if(dialog!=null)dialog.cancel();
									JSONObject object = data.getJSONObject();
									String username1 = object.getString("account");
									List<String> list_class= new ArrayList<String>();
									list_class=JsonToList.getListStringForDatas(object.toString(), "class", "id");
									List<String> list_major=JsonToList.getListStringForDatas(object.toString(), "children", "major");
									List<String> list_name=JsonToList.getListStringForDatas(object.toString(), "children", "name");
									List<String> list_id=JsonToList.getListStringForDatas(object.toString(), "children", "id");
									// Stored names are replaced only when the major and name lists
									// are non-empty and the same length: with 3 majors and 3 names
									// the old rows are deleted and 3 are added; with 3 and 2
									// nothing changes.
									if (list_major!=null&&list_name!=null&&list_major.size()>0&&list_name.size()>0&&list_major.size()==list_name.size()){
										dao.delAllName();
										for (int i = 0; i < list_major.size(); i++) {
											SHName n=new SHName();
											// Empty major or id entries become 0 rather than
											// failing to parse.
											n.setId(Integer.parseInt(TextUtils.isEmpty(list_major.get(i))?"0":list_major.get(i)));
											n.setName(list_name.get(i));
											n.setSid(Integer.parseInt(TextUtils.isEmpty(list_id.get(i))?"0":list_id.get(i)));
											System.out.println("add "+list_name.get(i));
											dao.addName(n);
										}
									}
									
									User u = new User();
									u.setAccount(username1);
									u.setUid(object.getInt("uid"));
									u.setSign(object.getString("sign"));
									u.setDatas(object.toString());
									u.setUsername(username);
									u.setPassword(password);
									// A user is saved only when none is stored, so an already
									// stored user is kept, and that is the one queryUserById
									// returns to RePassword.
									if(dao.queryUserById() == null){
										dao.addUser(u);
									}
									ToastUtil.makeText(app, "注册成功");
									Intent intent = new Intent(RegisterActivity.this,BraceleMainActivity.class);
									startActivity(intent);
									// finish removes this screen so Back from the main screen does
									// not return to registration.
									finish();
									break;
								default:
									if(dialog!=null)dialog.cancel();
									ToastUtil.makeText(app, "数据请求失败,"+data.getMessage());
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if(dialog!=null)dialog.cancel();
								ToastUtil.makeText(app, e.getMessage());
							}
						}

						@Override
						public void onFailure(String msg) {
							ToastUtil.makeText(app, msg);
							if(dialog!=null)dialog.cancel();
						}
					});
		}
	}

}
