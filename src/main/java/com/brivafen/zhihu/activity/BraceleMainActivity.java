/*
 * Home screen for one bracelet's child. onCreate reads an optional major extra. show() fills the
 * header from the local child table. doPost() then fetches the account's bracelet list from the
 * server, saves it through AllChild.saveChildren and calls show() again. The major field is shared
 * state: show() rewrites it to the child actually displayed, or to null when there is none, and
 * onClick passes it to ChildInfo and TemperatureTest. Avatars come from the image/ cache, or are
 * downloaded on a background thread and handed to the Handler h, which checks the view tag so that
 * only the latest requested avatar is shown.
 */
package com.brivafen.zhihu.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.db.ChildDao;
import com.brivafen.zhihu.domain.Children;
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.AndroidNetUtil;
import com.brivafen.zhihu.util.FileUtils;
import com.brivafen.zhihu.util.ToastUtil;
import com.brivafen.zhihu.widget.CircularImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 孩子主页：显示 major 对应的孩子（没有 major 时为账号的第一个孩子），并进入各项功能
 */
public class BraceleMainActivity extends Activity implements View.OnClickListener {
	ChildDao cDao;
	/**
	 * Bracelet id of the displayed child. It is null until show() finds a child and is reset to
	 * null when none is found, which makes the health button refuse to open.
	 */
	String major;
	CircularImageView img_br_main_headimage_have_image;
	ImageView img_br_main_headimage_noimage;
	TextView tv_br_index_chilid_name, tv_bracelet_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_bracelet_index_02);
		cDao = ChildDao.getInstance(getApplicationContext());
		Bundle bns = getIntent().getExtras();
		if (bns != null) {
			major = bns.getString("major");
		}
		// findview must run before show(), because show() writes into the views it looks up.
		// show() draws the cached rows at once, and doPost() refreshes them later from the server.
		findview();
		show();
		doPost();
	}

	public void findview() {
		img_br_main_headimage_have_image = (CircularImageView) findViewById(R.id.img_br_main_headimage_have_image);
		img_br_main_headimage_noimage = (ImageView) findViewById(R.id.img_br_main_headimage_noimage);
		tv_br_index_chilid_name = (TextView) findViewById(R.id.tv_br_index_chilid_name);
		tv_bracelet_id = (TextView) findViewById(R.id.tv_bracelet_id);
		img_br_main_headimage_have_image.setOnClickListener(this);
		img_br_main_headimage_noimage.setOnClickListener(this);
		findViewById(R.id.tv_br_index_show_all_child).setOnClickListener(this);
		findViewById(R.id.img_br_index_safe).setOnClickListener(this);
		findViewById(R.id.img_br_index_helth).setOnClickListener(this);
		findViewById(R.id.img_br_index_setting).setOnClickListener(this);
		findViewById(R.id.img_br_main_index_add).setOnClickListener(this);
		findViewById(R.id.img_br_main_index_ref).setOnClickListener(this);
	}

	/**
	 * 从本地孩子表显示当前孩子；还没有孩子时显示添加手环的提示
	 */
	public void show() {
		Children cl = null;
		// A major passed in always wins. Without one, the first row returned by queryAllCHName is
		// shown, so which child appears depends on that query's order.
		if (major != null) {
			cl = cDao.queryChildById(major);
		} else {
			List<Children> lists = cDao.queryAllCHName();
			if (lists != null) {
				cl = lists.get(0);
			}
		}
		// This branch covers both an unknown major and a null list. The placeholder image, whose
		// click opens DeviceScanActivity, replaces the avatar.
		if (cl == null) {
			major = null;
			img_br_main_headimage_have_image.setVisibility(View.GONE);
			img_br_main_headimage_noimage.setVisibility(View.VISIBLE);
			tv_br_index_chilid_name.setText("还没有绑定手环，点击头像添加");
			tv_bracelet_id.setText("");
		} else {
			// Reading major back from the row makes a fallback child the current one for later
			// clicks and for the health button.
			major = cl.getMajor();
			img_br_main_headimage_noimage.setVisibility(View.GONE);
			img_br_main_headimage_have_image.setVisibility(View.VISIBLE);
			tv_br_index_chilid_name.setText(cl.getName());
			tv_bracelet_id.setText("手环编号:" + major);
			loadimage(cl.getAvatar());
		}
	}

	/**
	 * 从服务器取账号的孩子列表，存到本地孩子表后刷新
	 */
	private void doPost() {
		// Without a stored user there is no uid and sign to put in the request, so nothing is
		// sent.
		User u = cDao.queryUserById();
		if (u == null) {
			ToastUtil.makeText(getApplicationContext(), "账号错误请重新登录");
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", u.getUid());
		params.put("sign", u.getSign());
		params.put("status", 1);
		// On success the callback calls show() again, so the header reflects the list just saved.
		// For example, a first child added on another device appears without leaving the screen.
		HnHttp.getInstance().doPost("bracelet/getBraceletList", params, new CallBack<String>() {
			@Override
			public void onSuccess(String t) {
				try {
					ResultData data = new ResultData(t);
					// Result 0 saves the list array and redraws. Any other result toasts the
					// server's message and leaves the screen as it was.
					switch (data.getResult()) {
					case 0:
						AllChild.saveChildren(data.getJSONObject().getJSONArray("list"), cDao);
						show();
						break;
					default:
						ToastUtil.makeText(getApplicationContext(), "数据请求失败," + data.getMessage());
						break;
					}
				} catch (JSONException e) {
					// A reply that is not the expected JSON, or that has no list array, ends here
					// with a parse-failure toast.
					e.printStackTrace();
					ToastUtil.makeText(getApplicationContext(), "数据解析失败");
				}
			}

			@Override
			public void onFailure(String msg) {
				ToastUtil.makeText(getApplicationContext(), msg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Cases that set intent break to the startActivity call below. The refresh and default
		// cases return early, so startActivity is never reached with a null intent.
		switch (v.getId()) {
		case R.id.img_br_main_headimage_have_image:
			intent = new Intent(this, ChildInfo.class);
			intent.putExtra("major", major);
			break;
		// Both the no-avatar image and the add button open the bracelet scan screen.
		case R.id.img_br_main_headimage_noimage:
		case R.id.img_br_main_index_add:
			intent = new Intent(this, DeviceScanActivity.class);
			break;
		case R.id.tv_br_index_show_all_child:
			intent = new Intent(this, AllChild.class);
			break;
		case R.id.img_br_index_safe:
			intent = new Intent(this, Safechild.class);
			break;
		case R.id.img_br_index_helth:
			// The temperature screen needs a bracelet id. With none, a toast is shown instead of
			// navigating.
			if (major == null) {
				ToastUtil.makeText(getApplicationContext(), "请先添加手环");
				return;
			}
			intent = new Intent(this, TemperatureTest.class);
			intent.putExtra("major", major);
			break;
		case R.id.img_br_index_setting:
			intent = new Intent(this, setting.class);
			break;
		case R.id.img_br_main_index_ref:
			doPost();
			return;
		default:
			return;
		}
		startActivity(intent);
	}

	/**
	 * 头像：本地 image/ 下有就直接显示，否则后台下载后由 h 显示
	 */
	private void loadimage(final String icon) {
		// A null or empty avatar url leaves whatever image the view already shows.
		if (icon == null || icon.length() == 0) {
			return;
		}
		// The cache name comes from the same converPathToName call that AndroidNetUtil uses when
		// it saves, so an avatar downloaded once is found here the next time.
		String imagename = FileUtils.converPathToName(icon);
		if (FileUtils.isFileExist("image/" + imagename)) {
			try {
				img_br_main_headimage_have_image.setImageBitmap(FileUtils.getImageSd(imagename));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// The tag records the url wanted now. If show() runs again for another child before a
			// download ends, h ignores the older image because its url no longer matches.
			img_br_main_headimage_have_image.setTag(icon);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// downloadFile does the network read on this new thread and then posts to h. h
					// was created as a field during the activity's construction, so it is bound to
					// the main thread's looper.
					AndroidNetUtil.downloadFile(icon, h);
				}
			}).start();
		}
	}

	private Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The avatar key carries the downloaded url. Only when it equals the current tag is
			// item 0 of value put into the view.
			if (msg.getData().getString("avatar").equals(img_br_main_headimage_have_image.getTag())) {
				img_br_main_headimage_have_image.setImageBitmap(msg.getData()
						.<Bitmap> getParcelableArrayList("value").get(0));
			}
		}
	};
}
