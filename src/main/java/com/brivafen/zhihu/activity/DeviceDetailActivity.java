/*
 * Shows one bracelet's details from intent extras and lets the user bind it to a name or unbind
 * it. The local SHName lookup for the bracelet id decides the starting state: bound shows the
 * stored name, and unbound shows the number with an input field. The button sends either
 * bracelet/bind with the typed name or bracelet/unbind, according to isBound. A successful bind
 * stores the returned sid and opens BraceleIndexActivity; a successful unbind deletes the local
 * name and closes the page.
 */
package com.brivafen.zhihu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.brivafen.zhihu.util.SoftInputHandler;
import com.brivafen.zhihu.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 手环详情
 * 
 */
public class DeviceDetailActivity extends Activity {
	private ProgressDialog dialog;
	private HnHttp http;
	private EditText tvEt;
	private Button button;
	private TextView tvId;
	private BraceletDao dao;
	/**
	 * True when a local SHName exists for bid; onClick uses it to choose between bind and unbind.
	 */
	private boolean isBound;
	private SHName s;
	/**
	 * Bracelet number from the "id" extra. It is sent as major in both requests and used as the
	 * SHName key.
	 */
	private int bid;
	/**
	 * 上下文context
	 */
	private YBApplication app;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_tail);
		app=(YBApplication)getApplicationContext();
		initView();
	}

	/**
	 * 数据初始化
	 */
	private void initView() {
		tvId = (TextView) findViewById(R.id.device_id);
		TextView tvDistance = (TextView) findViewById(R.id.device_distance);
		TextView tvTemp = (TextView) findViewById(R.id.device_temp);
		TextView tvPower = (TextView) findViewById(R.id.device_power);
		tvEt = (EditText) findViewById(R.id.device_et);
		button = (Button) findViewById(R.id.device_bt);
		http = HnHttp.getInstance();
		
		dialog = new ProgressDialog(this);
		dialog.setMessage("提交中....");
		dialog.setCancelable(true);

		Intent intent = getIntent();
		// The "id" extra must be a decimal string: "12" gives bid 12, and anything else makes
		// parseInt throw.
		bid = Integer.parseInt(intent.getStringExtra("id"));
		dao = BraceletDao.getInstance(getApplicationContext());
		// A stored name means the bracelet is already bound, so the name is shown and the input is
		// hidden; otherwise the number is shown with the input for a new name.
		s = dao.querySHNameById(bid);
		if (s == null) {
			unBinding(bid+"");
		} else {
			binding(s.getName());
			isBound = true;
		}

		// The remaining extras are shown as given, without parsing.
		tvDistance.setText("距离 " + intent.getStringExtra("distance"));
		tvTemp.setText(intent.getStringExtra("temp") + "℃");
		tvPower.setText(intent.getStringExtra("power"));

	}

	/**
	 * 绑定中
	 * 
	 * @param name
	 */
	private void binding(String name) {
		tvEt.setVisibility(View.GONE);
		tvId.setText("姓名: " + name);
		button.setText("解除绑定");
	}

	/**
	 * 未绑定
	 * 
	 * @param name
	 */
	private void unBinding(String name) {
		tvEt.setVisibility(View.VISIBLE);
		tvId.setText("编号:  " + name);
		button.setText(" 绑定 ");
	}

	/**
	 * POST请求绑定手环
	 * 
	 * @param nameEt
	 */
	private void postBind(final String nameEt) {
		// Sends major, uid, name and sign; without a stored user, only a toast is shown.
		Map<String, Object> params = new HashMap<String, Object>();
		User u = dao.queryUserById();
		if (u == null) {
			ToastUtil.makeText(app, "账号错误，请重新登录");
		} else {
			params.put("major", bid + "");
			params.put("uid", u.getUid());
			params.put("name", nameEt);
			params.put("sign", u.getSign());
			http.doPost("bracelet/bind", params,
					new CallBack<String>() {

						public void onSuccess(String result) {
							ResultData data;
							try {
								data = new ResultData(result);

								// Every outcome (result 0, an error result, a parse error or a
								// network failure) dismisses the progress dialog that onClick
								// showed.
								switch (data.getResult()) {
								case 0:
									// On result 0, the server's sid is read from the response
									// object and stored with bid and the entered name. The page
									// then opens BraceleIndexActivity and closes.
									int s = Integer.parseInt(data.getJSONObject().getString("sid"));
									SHName name = new SHName();
									name.setId(bid);
									name.setName(nameEt);
									name.setSid(s);
									dao.addName(name);
									binding(dao.querySHNameById(bid).getName());
									isBound = true;
									if (dialog != null) {
										dialog.dismiss();
									}
									Intent intent = new Intent(DeviceDetailActivity.this,BraceleIndexActivity.class);
									startActivity(intent);
									finish();
									break;

								default:
									if (dialog != null) {
										dialog.dismiss();
									}
									ToastUtil.makeText(app, data.getMessage());
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (dialog != null) {
									dialog.dismiss();
								}
								ToastUtil.makeText(app, e.getMessage());
							}

						}

						public void onFailure(String msg) {
							if (dialog != null) {
								dialog.dismiss();
							}
							ToastUtil.makeText(app, msg);
						}

					});
		}
	}

	/**
	 * POST请求解绑手环
	 */
	private void postUnBind() {
		Map<String, Object> params = new HashMap<String, Object>();
		User u = dao.queryUserById();
		if (u == null) {
			ToastUtil.makeText(app, "账号错误，请重新登录");
		} else {
			params.put("major", bid + "");
			params.put("uid", u.getUid());
			params.put("sign", u.getSign());
			http.doPost("bracelet/unbind", params,
					new CallBack<String>() {

						public void onSuccess(String result) {
							ResultData data;
							try {
								data = new ResultData(result);

								switch (data.getResult()) {
								case 0:
									// The view resets to unbound only when the local row was
									// deleted; the page closes either way.
									if (dao.delName(bid) != -1) {
										unBinding(bid +"");
										isBound = false;
									}
									if (dialog != null) {
										dialog.dismiss();
									}
									finish();
									break;

								default:
									if (dialog != null) {
										dialog.dismiss();
									}
									ToastUtil.makeText(app, data.getMessage());
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (dialog != null) {
									dialog.dismiss();
								}
								ToastUtil.makeText(app, e.getMessage());
							}

						}

						public void onFailure(String msg) {
							if (dialog != null) {
								dialog.dismiss();
							}
							ToastUtil.makeText(app, msg);
						}

					});
		}
	}

	public void onClick(View v) {
		// The keyboard is hidden before any action is taken.
		SoftInputHandler.hideSoftInput(tvEt);
		switch (v.getId()) {
		case R.id.device_back:
			finish();
			break;
		case R.id.device_bt:
			// isBound picks the request: bind when unbound, unbind when bound. An empty name is
			// ignored, and no dialog is shown for it.
			if (!isBound) {
				String et = tvEt.getText().toString();
				if (!TextUtils.isEmpty(et)) {
					dialog.show();
					postBind(et);
				}
			} else {
				dialog.show();
				postUnBind();
			}
			break;

		default:
			break;
		}

	}

}
