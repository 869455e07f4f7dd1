/*
 * Lets a logged-in user change the password and then leaves the app. onCreate loads the stored
 * user from BraceletDao, and initView makes the submit view call rePassword. rePassword checks
 * that the two new-password fields match, then posts uid, sign, old and new password to
 * member/updatePassword. A result of 0 starts countdownRunnable, which reposts itself through
 * handler once a second and finally ends the process. Any other result, a JSON error or a network
 * failure closes the progress dialog and shows a toast.
 */
package com.brivafen.zhihu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.YBApplication;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;

/**
 * 修改密码页面
 *
 */
public class RePassword extends Activity {
	
	private EditText etPassword1;// 旧密码
	private EditText etPassword2;// 新密码
	private EditText etPassword3;// 确认新密码
	TextView tv_repassword_submit;
	private Button btValidate;// 验证码按钮
	private EditText etValidate;// 验证码
	private ProgressDialog dialog;
	private YBApplication app;
	private String code;// 验证码
	private int codeId;// 验证码ID
	private Timer timer;
	private BraceletDao dao;
	String newpassword;
	String oldpassword;
	/**
	 * The countdown decrements before it tests, so from 5 the toasts show 4, 3 and 2, and the
	 * fourth run (recLen 1) leaves the app about three seconds after success; the value is never
	 * reset.
	 */
	int recLen = 5;
	Activity ac;
	/**
	 * This default is replaced in onCreate by the stored user, whose uid and sign rePassword
	 * sends.
	 */
	User user = new User();
	/**
	 * 重新计数
	 */
	Handler handler = new Handler() {
		// The counter lives inside the handler and survives between messages; each message with
		// what == 1 takes one off, and at 0 it is set back to 60, the button is enabled and the
		// timer is stopped and cleared.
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
		setContentView(R.layout.activity_acount_repassword);
		ac=this;
		app = (YBApplication) getApplicationContext();
		dao = BraceletDao.getInstance(app);
		user = dao.queryUserById();
		initView();
	}

	private void initView() {
		tv_repassword_submit = (TextView) findViewById(R.id.tv_repassword_submit);
		etPassword1 = (EditText) findViewById(R.id.ed_repssword_01);
		etPassword2 = (EditText) findViewById(R.id.ed_repssword_02);
		etPassword3 = (EditText) findViewById(R.id.ed_repssword_03);
		tv_repassword_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rePassword();
			}
		});
	}

	public void onBack(View v) {
		finish();
	}

	public void rePassword() {
		// This local shadows the oldpassword field, so the fields newpassword and oldpassword are
		// never written here.
		final String oldpassword = etPassword1.getText().toString();
		final String newpassword1 = etPassword2.getText().toString();
		final String newpassword2 = etPassword3.getText().toString();
		
		// Only the two new entries are compared; two empty fields are equal and pass, and the old
		// password is sent as typed.
		if (!newpassword1.equals(newpassword2)){
			ToastUtil.makeText(app, "2次密码不一致，请重新输入");
		}else{
			Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("uid", user.getUid());
			params.put("sign", user.getSign());
			params.put("oldPassword", oldpassword);
			params.put("newPassword", newpassword2);

			// A new dialog is made on each submit and the field holds the latest one, which every
			// callback branch cancels.
			dialog=new ProgressDialog(this);
			dialog.setMessage("登录中.....");
			dialog.show();
			HnHttp.getInstance().doPost("member/updatePassword", params,
					new CallBack<String>() {

						@Override
						public void onSuccess(String t) {
							System.out.println(t);
							try {
								ResultData data = new ResultData(t);
								switch (data.getResult()) {
								case 0:
									if(dialog!=null)dialog.cancel();
									   // The first run happens at once inside the callback; later
									   // runs come from handler.postDelayed one second apart.
									   countdownRunnable.run();
									break;
								default:
									if(dialog!=null)dialog.cancel();
									ToastUtil.makeText(app,
											"数据请求失败," + data.getMessage());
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

	Runnable countdownRunnable = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			recLen--;
			if (recLen > 1) {
				handler.postDelayed(this, 1000);
				Toast.makeText(ac, "修改成功,请退出APP，重新登录"+recLen+"秒后返回",
						100).show();
			} else {
				// The home screen is brought up before System.exit stops the process, so the user
				// is not left on a blank task.
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				System.exit(0);
				ac.finish();
			}

		}
	};

}
