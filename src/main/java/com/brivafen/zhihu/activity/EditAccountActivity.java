/*
 * Lets a logged-in user bind a new phone number. The user first asks for an SMS verification code
 * for the typed number, waits out a 60-second resend countdown, and then posts the number and code
 * to the server. The stored user from BraceletDao supplies the uid and sign for the change
 * request. The codeId from a successful code request is sent with later code requests and with the
 * change request, so onValidate has to succeed before submitNewPhone can send a matching id. After
 * a successful change, countdownRunnable closes the screen a few seconds later.
 */
package com.brivafen.zhihu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.brivafen.zhihu.util.CommonUtils;
import com.brivafen.zhihu.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAccountActivity  extends Activity{
	private EditText etName;
	private EditText etPassword;
	private EditText etValidate;
	private Button btValidate;
	private ProgressDialog dialog;
	private YBApplication app;
	/**
	 * Code text returned by the last successful code request; it is read as an int and kept as its
	 * decimal string.
	 */
	private String code;
	/**
	 * Id of the last issued code. A value of 0 means no code has been issued: it is then left out
	 * of code requests but still sent on submit.
	 */
	private int codeId;
	private BraceletDao dao;
	/**
	 * Stored account whose uid and sign authenticate the phone change; loaded once in initView.
	 */
	User user;
	/**
	 * 验证码倒计时
	 */
	private Timer timer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_account);
		app=(YBApplication)getApplicationContext();
		// Kept as the Context for the toasts that countdownRunnable shows.
		ac=this;
		dao=BraceletDao.getInstance(app);
		initView();
	}
	private void initView() {
		etName=(EditText) findViewById(R.id.ed_edit_account_username);//设置账号
		etValidate=(EditText) findViewById(R.id.ed_edit_account_validate);//输入验证码
		btValidate=(Button) findViewById(R.id.btn_edit_account_validate_bt);//获取验证码
		tv_edit_account_submit=(TextView) findViewById(R.id.tv_edit_account_submit);//提交
		user=dao.queryUserById();
		tv_edit_account_submit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String strvalidate = etValidate.getText().toString();
				// Accepts 1 to 6 characters: a 7-character entry or an empty box gets a toast and
				// no request.
				if (strvalidate.length()>6||strvalidate.length()==0 ) {
					ToastUtil.makeText(getApplicationContext(), "请输入正确的验证码");
				}else {
					submitNewPhone();
				}
			}
			
		});
	}
	/**
	 * 返回
	 * @param v
	 */
	public void onBack(View v){
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(timer!=null)
			timer.cancel();
	}
	/**
	 * 获取验证码
	 * @param v
	 */
	public void onValidate(View v){
		String username=etName.getText().toString();
		if(TextUtils.isEmpty(username))
		{
			ToastUtil.makeText(getApplicationContext(), "手机号码不能为空");
		}
		else if(!CommonUtils.isMobile(username))
		{
			ToastUtil.makeText(getApplicationContext(), "请输入正确的手机格式");
		}
		else{
			Map<String,Object> params=new HashMap<String, Object>();
			params.put("telphone", username);
			// After the first successful request, the previous id goes back with each resend.
			if(codeId!=0)
			{
				params.put("codeId", codeId);
			}
			params.put("type", 3);
			dialog=new ProgressDialog(this);
			dialog.setCancelable(true);
			dialog.setMessage("正在获取验证码");
			dialog.show();
			HnHttp.getInstance().doPost("common/getTelphoneCode", params, new CallBack<String>(){

				@Override
				public void onSuccess( String t) {
					System.out.println(t);
					try {
						ResultData data=new ResultData(t);
						switch (data.getResult()) {
						case 0:
							
							if(dialog!=null)
								dialog.cancel();
							JSONObject object=data.getJSONObject();
							code=object.getInt("code")+"";
							// An empty codeId string maps to 0, the "none issued" marker. A
							// non-numeric string throws NumberFormatException, which the
							// JSONException handler below does not catch.
							codeId=Integer.parseInt(TextUtils.isEmpty(object.getString("codeId"))?"0":object.getString("codeId"));
							//启动倒计时
							TimerTask task = new TimerTask() {
								
								@Override
								public void run() {
									// The Timer runs on its own thread, so each tick is handed to
									// handler as a message instead of touching the button
									// directly.
									Message message = new Message();      
									message.what = 1;      
									handler.sendMessage(message);   
								}
							};
							// A second request before the first tick replaces the countdown, not adds one.
							if(timer!=null)
								timer.cancel();
							timer = new Timer();
							// The first tick comes after 1 s and then one per second. Starting
							// from 60, the button shows 已发送59 down to 已发送1, and the 60th tick
							// restores it.
							timer.schedule(task, 1000, 1000);
							btValidate.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_bt_default));
							break;

						default:
							if(dialog!=null)
								dialog.cancel();
							ToastUtil.makeText(app,"数据请求失败,"+data.getMessage());
							break;
						}
					} catch (JSONException e) {
						if(dialog!=null)
							dialog.cancel();
						e.printStackTrace();
						ToastUtil.makeText(app,e.getMessage());
					}
				}

				@Override
				public void onFailure(String msg) {
					if(dialog!=null)
						dialog.cancel();
					ToastUtil.makeText(app, msg);
				}});
		}
	}
	Handler handler = new Handler() {   
        // The counter lives in the handler and not in the task, so it survives between countdowns
        // and is set back to 60 only when it reaches 0.
        private int counter = 60;

        @Override  
        public void handleMessage(Message msg) {  
            if (msg.what == 1) {  
                counter--;  
                // Reached on the 60th tick: the button becomes clickable again with its normal
                // background and resend text.
                if (counter <= 0) {  
                    counter = 60; 
                    btValidate.setClickable(true);
                    btValidate.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bind_bg));
                    btValidate.setText("重新发送");
                    // The timer is nulled after cancelling, so onDestroy skips it and the next
                    // onValidate builds a new one.
                    timer.cancel(); 
                	timer.purge();
                	timer = null;
                } else { 
                	// The button is disabled on the first tick, which comes one second after the
                	// request succeeds.
                	if(btValidate.isClickable())
                		btValidate.setClickable(false); 
                    btValidate.setText("已发送"+counter);
                }  
            }  
        }  
    };  
	Activity ac;
	TextView  tv_edit_account_submit;
	/**
	 * 提交新手机号
	 */
	public void submitNewPhone() {
		String username=etName.getText().toString();
		String validate=etValidate.getText().toString();
		if(TextUtils.isEmpty(validate)){
			ToastUtil.makeText(getApplicationContext(), "验证码不能为空");
		} else{
			Map<String,Object> params=new HashMap<String, Object>();
			params.put("uid", user.getUid());
			params.put("sign", user.getSign());
			params.put("telphone", username);
			params.put("telphoneCode", validate);
			// Sent even when it is 0, that is, when no code request has succeeded.
			params.put("codeId", codeId);

			HnHttp.getInstance().doPost("member/setNewTelphone", params, new CallBack<String>(){

				@Override
				public void onSuccess( String t) {
					System.out.println(t);
					try {
						ResultData data=new ResultData(t);
						switch (data.getResult()) {
						case 0:
							if(dialog!=null)
								dialog.cancel();
							ToastUtil.makeText(app, "账号更新成功");
							// Runs the first step of the close countdown at once; the steps that
							// follow are posted to delayHandler.
							countdownRunnable.run();
							break;

						default:
							if(dialog!=null)
								dialog.cancel();
							ToastUtil.makeText(app,"数据请求失败,"+data.getMessage());
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if(dialog!=null)
							dialog.cancel();
						ToastUtil.makeText(app,e.getMessage());
					}
				}

				@Override
				public void onFailure(String msg) {
					ToastUtil.makeText(app, msg);
					if(dialog!=null)
						dialog.cancel();
				}});
		}
	}
	
	/**
	 * Counts down from 5 and is decremented before the check. The first three runs leave 4, 3 and
	 * 2 and toast each value, and the fourth run leaves 1 and finishes, about 3 s after success.
	 */
	int recLen = 5;
	Handler delayHandler= new Handler();
	Runnable countdownRunnable = new Runnable() {
	     @SuppressLint("NewApi")
		@Override
	     public void run() {
	         recLen--;
	         if (recLen>1) {
	    
	             // Re-posts the same runnable, so each run schedules the next one a second later.
	             delayHandler.postDelayed(this, 1000);
	             Toast.makeText(ac,"更新账号成功"+recLen+"秒后返回", 100).show();
	         } else {
	    
	             finish();
	         }
    
	     }
	 };
}
