/*
 * Shows one child's bracelet page for the major passed in the intent. The child's record is read
 * from ChildDao, and its name, major, avatar and safe switch are displayed; a BLE scan then
 * updates the power field whenever a beacon with the same major is seen. The avatar is read from
 * local storage when it exists, otherwise a download thread reports back through the handler h.
 * Tapping the switch rewrites the stored child with safe flipped, and edit opens AddChild. Unbind
 * posts to the server and, on success, counts down before deleting the child and returning to
 * BraceleMainActivity.
 */
package com.brivafen.zhihu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.YBApplication;
import com.brivafen.zhihu.adapter.LeDeviceListAdapter;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.db.ChildDao;
import com.brivafen.zhihu.domain.Children;
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.ibeacon.iBeaconClass;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.AndroidNetUtil;
import com.brivafen.zhihu.util.FileUtils;
import com.brivafen.zhihu.util.ToastUtil;
import com.brivafen.zhihu.widget.CircularImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 学员信息页面
 * 
 */

@SuppressLint("NewApi")
public class ChildInfo extends Activity {

	TextView tv_chilinfo_edit, tv_childinfo_name, tv_cinfo_major,
			tv_cinfo_power, tv_child_info_debind, tv_chilinfo_br_datetime;
	ImageView tv_cinfo_open;
	RelativeLayout rl_cinfo_password;
	CircularImageView img_childeinfo_headimage;
	/**
	 * Child record for major, loaded in init; the click listeners, open_end and the unbind
	 * countdown all read it, so it must be set before they run.
	 */
	Children cl;
	ChildDao cDao;
	Activity ac;
	/**
	 * Bracelet id from the "major" extra, kept as a string and parsed with Integer.valueOf when it
	 * is compared with scanned beacons.
	 */
	String major;
	/**
	 * Countdown value for runnable3, starting at 5 and lowered before each check.
	 */
	int recLen = 5;
	int type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_childinfo);
		ac = this;
		Bundle bns = getIntent().getExtras();
		app = (YBApplication) getApplicationContext();
		dao = BraceletDao.getInstance(app);
		cDao = ChildDao.getInstance(app);
		// Without extras no views are bound and no scan starts, so onDestroy finds no adapter.
		if (bns != null) {
			major = bns.getString("major");
			System.out.println("当前手环ID" + major);
			findview();
		}
	}

	/**
	 * 布局文件初始化
	 */
	public void findview() {
		img_childeinfo_headimage = (CircularImageView) findViewById(R.id.img_childeinfo_headimage);
		tv_chilinfo_edit = (TextView) findViewById(R.id.tv_chilinfo_edit);
		tv_childinfo_name = (TextView) findViewById(R.id.tv_childinfo_name);
		tv_cinfo_major = (TextView) findViewById(R.id.tv_cinfo_major);
		tv_cinfo_power = (TextView) findViewById(R.id.tv_cinfo_power);
		rl_cinfo_password = (RelativeLayout) findViewById(R.id.rl_cinfo_password);
		tv_cinfo_open = (ImageView) findViewById(R.id.tv_cinfo_open);
		tv_child_info_debind = (TextView) findViewById(R.id.tv_child_info_debind);
		tv_chilinfo_br_datetime = (TextView) findViewById(R.id.tv_chilinfo_br_datetime);
		// init runs before the listeners and the use-time text because they read cl.
		init();
		// API level 18 (Android 4.3) is the first with the LE scan calls used by scanLeDevice, so
		// older systems close the page.
		if (Build.VERSION.SDK_INT < 18) {
			Toast.makeText(this, "不支持系统4.3以下版本使用", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			checkIsAble();
			tv_cinfo_open.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// safe is stored as a string; Integer.valueOf turns "1" or "2" into the case
					// that open_end switches on.
					open_end(Integer.valueOf(cl.getSafe()));
				}
			});
			tv_child_info_debind.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doUnBind();
				}
			});
			tv_chilinfo_edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ac, AddChild.class);
					intent.putExtra("major", String.valueOf(major));
					startActivity(intent);
					finish();
				}
			});
			tv_chilinfo_br_datetime
					.setText("手环君和您共渡了" + cl.getUseTime() + "天");
		}

	}

	/**
	 * switch状态
	 */
	public void open_end(int type) {
		// safe toggles between "1" (switch shown on) and "2" (off). Any other value changes
		// nothing. The stored child is replaced by deleting it by major and adding it again.
		switch (type) {
		case 1:
			cl.setSafe("2");
			cDao.delChild(cl.getMajor());
			cDao.addChild(cl);
			tv_cinfo_open.setImageDrawable(getResources().getDrawable(
					R.drawable.unselect_img));
			break;
		case 2:
			cl.setSafe("1");
			cDao.delChild(cl.getMajor());
			cDao.addChild(cl);
			tv_cinfo_open.setImageDrawable(getResources().getDrawable(
					R.drawable.select_img));
			break;
		default:
			break;
		}
	}

	/**
	 * 数据库初始化
	 */
	public void init() {
		// Looks up the child by major; its safe value then picks the switch image, with "1"
		// showing select_img and anything else showing unselect_img.
		cl = cDao.queryChildById(major);
		System.out.println(cl.getName());
		System.out.println(cl.getMaster() + "master");
		tv_childinfo_name.setText(cl.getName());
		tv_cinfo_major.setText(major);

		loadimage(cl.getAvatar(), img_childeinfo_headimage);
		if (cl.safe.equals("1")) {
			tv_cinfo_open.setImageDrawable(getResources().getDrawable(
					R.drawable.select_img));
		} else {
			tv_cinfo_open.setImageDrawable(getResources().getDrawable(
					R.drawable.unselect_img));
		}
	}

	/**
	 * 本地加载头像
	 * 
	 * @param url
	 * @param imageView
	 */
	public void loadimage(final String url, final ImageView imageView) {
		// A null or empty url leaves the view unchanged. The local file name is derived from the
		// url. If that file exists under image/, it is decoded and scaled to 100 by 100 here;
		// otherwise a thread downloads it, and the view is tagged with the url so the handler h
		// can find the view when the result arrives.
		final String icon = url;

		if (icon != null && icon.length() > 0) {
			String imagename = FileUtils.converPathToName(icon);
			if (FileUtils.isFileExist("image/" + imagename)) {

				{
					try {
						Bitmap bm2 = zoomImage(
								FileUtils.getImageSd(imagename), 100, 100);
						imageView.setImageBitmap(bm2);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						AndroidNetUtil.downloadFile(icon, h);
					}
				}).start();
				imageView.setTag(icon);
			}
		}
	}

	/**
	 * 图片缩放处理
	 * 
	 * @param bgimage
	 * @param newWidth
	 * @param newHeight
	 * @return
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
			double newHeight) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算宽高缩放率
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		// Each axis is scaled on its own, so the aspect ratio is not kept: a 200 by 400 bitmap
		// with target 100 by 100 gets factors 0.5 and 0.25 and comes out 100 by 100. The whole
		// source is taken from (0,0).
		return Bitmap.createBitmap(bgimage, 0, 0, (int) width,
				(int) height, matrix, true);
	}

	private BluetoothAdapter mBluetoothAdapter;
	private LeDeviceListAdapter mLeDeviceListAdapter;
	/**
	 * 检测蓝牙
	 */
	@SuppressLint("NewApi")
	private void checkIsAble() {
		// Checks BLE support and the adapter. Then, on a background thread, it turns Bluetooth on
		// if needed and waits 3 seconds before starting the scan, because scanLeDevice does
		// nothing while the adapter is off.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "该设备不支持BLE", Toast.LENGTH_SHORT).show();
			finish();
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "该设备不支持蓝牙", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (!mBluetoothAdapter.isEnabled()) {
						mBluetoothAdapter.enable();
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// A page left during the wait has already run onDestroy, so no scan starts.
					if (!isDestroyed())
					scanLeDevice(true);
				}
			}).start();

		}

	}

	@SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) {
		// Both starting and stopping are skipped while the adapter is off. The same
		// mLeScanCallback instance is passed to stop the scan that it started.
		if (mBluetoothAdapter.isEnabled()) {
			if (enable) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	/**
	 * Built with the activity, so it handles messages on the UI thread. It looks for the view
	 * whose tag equals the message's "avatar" string, which loadimage set, and shows the first
	 * bitmap of the "value" list; if no view has that tag, nothing changes.
	 */
	private Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 这里可以处理一些业务逻辑，比如根据msg中的信息更新一些ＵＩ。
			msg.getData().getString("avatar");

			View v = img_childeinfo_headimage.findViewWithTag(msg.getData()
					.getString("avatar"));
			if (v != null) {
				((ImageView) v).setImageBitmap(msg.getData()
						.<Bitmap> getParcelableArrayList("value").get(0));
			}

		}

	};

	/**
	 * 蓝牙扫描回调，更新当前手环电量
	 */
	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Parses the scan record; a null result is skipped in the UI step below.
			final iBeaconClass.iBeacon ibeacon = iBeaconClass.fromScanData(device, rssi,
					scanRecord);
			// Scan callbacks may arrive off the UI thread, so the text update is posted with
			// runOnUiThread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (ibeacon != null) {
						System.out.println("所有小孩子温度" + ibeacon.major);
						System.out.println("所有小孩子信号强度" + ibeacon.rssi);
						if (Integer.valueOf(major) == ibeacon.major) {

							// Power is minor divided by 256 and then by 2, in integer arithmetic:
							// minor 25600 gives 100 and then 50, and any remainder is dropped.
							tv_cinfo_power.setText(String.valueOf(ibeacon.minor
									/ 256 / 2));
						}
					}
				}
			});

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the scan so the callback no longer updates this page after it is gone.
		// Without an adapter (no Bluetooth, Android below 4.3, or no extras) no scan was started.
		if (mBluetoothAdapter != null)
		scanLeDevice(false);
	}

	/**
	 * 关闭当前页面
	 * 
	 * @param v
	 */
	public void onClick(View v) {
		finish();
	}

	public void onRefresh() {
		mLeDeviceListAdapter.clear();

		mLeDeviceListAdapter.notifyDataSetChanged();

	}

	/**
	 * Back stops the scan before finishing, and the key event is still passed on to super.
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	Handler handler = new Handler();
	/**
	 * Countdown after a successful unbind. Each run lowers recLen; while recLen stays above 1, the
	 * task posts itself again one second later and shows the seconds left. Starting from 5, the
	 * toasts show 4, 3 and 2. The fourth run, about three seconds after the first, deletes the
	 * child, stops the scan and opens BraceleMainActivity.
	 */
	Runnable runnable3 = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			recLen--;
			if (recLen > 1) {
				handler.postDelayed(this, 1000);
				Toast.makeText(ac, "解绑成功,请等待" + recLen + "秒后返回", 500).show();

			} else {

				cDao.delChild(cl.getMajor());
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				Intent intent = new Intent(ChildInfo.this,
						BraceleMainActivity.class);
				startActivity(intent);
				ac.finish();
			}
		}
	};
	private YBApplication app;
	private BraceletDao dao;

	/**
	 * 手环解绑请求
	 */

	private void doUnBind() {
		// Posts uid, sign, major and status 1 to bracelet/unbind using the locally stored user;
		// without one, nothing is sent. A result of 0 starts runnable3, and any other result or a
		// parse error is shown as a toast.
		User u = dao.queryUserById();
		if (u == null) {
			ToastUtil.makeText(app, "账号错误请重新登录");
			return;
		}
		System.out.println(u.getSign() + "签名");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", u.getUid());
		params.put("sign", u.getSign());
		params.put("major", major);
		params.put("status", 1);
		HnHttp.getInstance().doPost("bracelet/unbind", params,
				new CallBack<String>() {

					@Override
					public void onSuccess(String result) {
						System.out.println(result);
						try {
							ResultData data = new ResultData(result);
							if (data != null) {
								switch (data.getResult()) {
								case 0:
									// 解绑成功，可以删除数据库里手环信息
									runnable3.run();
									break;

								default:
									System.out.println("数据请求失败,"
											+ data.getMessage());
									ToastUtil.makeText(app, "数据请求失败," + data.getMessage());
									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtil.makeText(app, "数据解析失败");
						}
					}

					@Override
					public void onFailure(String msg) {
						ToastUtil.makeText(app, msg);
					}
				});

	}
}
