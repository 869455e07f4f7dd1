/*
 * Second step of registration: it takes the User built by RegisterActivity and has the password
 * typed twice. It then posts account, code and codeId from that User with the password to
 * member/register. A result of 0 rebuilds the stored name table from the reply's children list,
 * saves the user if none is stored, and opens the main screen. Other results, JSON errors and
 * network failures close the progress dialog and show a toast.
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
import com.brivafen.zhihu.util.JsonToList;
import com.brivafen.zhihu.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册设置密码页面
 *
 */
public class RegisterActivity2 extends Activity {
	
	private EditText etPassword1;// 用户密码
	private EditText etPassword2;// 确认密码
	TextView tv_reg_submit;
	private Button btValidate;// 验证码按钮
	private EditText etValidate;// 验证码
	private ProgressDialog dialog;
	private YBApplication app;
	private String code;// 验证码
	private int codeId;// 验证码ID
	private Timer timer;
	private BraceletDao dao;
	User user=new User();
	/**
	 * 重新计数
	 */
	Handler handler = new Handler() {
		private int counter = 60;

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				counter--;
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
		setContentView(R.layout.activity_register_02);
		app = (YBApplication) getApplicationContext();
		dao = BraceletDao.getInstance(app);
		Bundle bns=getIntent().getExtras();
		// Without extras initView never runs, so the submit view gets no listener and user stays
		// the empty default.
		if (bns!=null){
			user=(User)bns.getSerializable("user");
			initView();
		}
		
	}

	private void initView() {
		tv_reg_submit = (TextView) findViewById(R.id.tv_reg_submit);
		etPassword1 = (EditText) findViewById(R.id.reg_edpass1);
		etPassword2 = (EditText) findViewById(R.id.reg_edpass2);
		tv_reg_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onRegister();
			}
		});
	}

	public void onBack(View v) {
		finish();
	}

	public void onRegister() {
		String username = user.getAccount();
		String password = etPassword1.getText().toString();
		String validate = user.getValdate();
		// An empty password is rejected first and a mismatch second; both return before any
		// request is made.
		if (TextUtils.isEmpty(password)) {
			ToastUtil.makeText(getApplicationContext(), "密码不能为空");
			return;
		} else if (!password.equals(etPassword2.getText().toString())) {
			ToastUtil.makeText(getApplicationContext(), "2次密码不一致，请重新输入");
			return;
		}
		
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("telphone", username);
			params.put("password", password);
			params.put("deviceToken", "xxxx");
			// The code was only length-checked in RegisterActivity.
			params.put("telphoneCode", validate);
			// The codeId is the text set by RegisterActivity, "0" when no code was fetched.
			params.put("codeId", user.getCodeid());

			// Every callback branch cancels this dialog, including the JSON error path.
			dialog=new ProgressDialog(this);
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
							// Names are replaced only when the major and name lists are non-empty
							// and equal in size; otherwise the stored names are left as they are.
							if (list_major!=null&&list_name!=null&&list_major.size()>0&&list_name.size()>0&&list_major.size()==list_name.size()){
								dao.delAllName();
								for (int i = 0; i < list_major.size(); i++) {
									SHName n=new SHName();
									// Empty major or id values are stored as 0.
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
							// An existing stored user is kept; the new one is saved only when the
							// table has none.
							if(dao.queryUserById() == null){
								dao.addUser(u);
							}
							ToastUtil.makeText(app, "注册成功");
							Intent intent = new Intent(RegisterActivity2.this,BraceleMainActivity.class);
							startActivity(intent);
							// Closing this screen keeps Back from reopening the password form
							// after a successful registration.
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
