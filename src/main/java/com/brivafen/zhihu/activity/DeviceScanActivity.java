/*
 * Lets the user pick a wristband by scanning nearby BLE iBeacon advertisements and sending a
 * strong, unknown one to a server check. onCreate builds the list, the swipe layout and the
 * pulsing circle. Then, on Android 4.3 or later with BLE hardware, a background thread switches
 * Bluetooth on if needed and starts the scan. Each scan result is handled on the UI thread and
 * added to the list, and the first result starts a once-a-second countdown that hides a tip for
 * about five minutes. A band with no locally stored child and a signal above -70 dBm is posted to
 * the server, whose reply opens TwoBind or AddChild with its major and closes this screen.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.adapter.LeDeviceListAdapter;
import com.brivafen.zhihu.db.ChildDao;
import com.brivafen.zhihu.domain.Children;
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.ibeacon.iBeaconClass;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示添加手环的界面
 */
@SuppressLint("NewApi")
public class DeviceScanActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Local store: the user is read from it, and a scanned major that already has a stored child
	 * is never sent to the server.
	 */
	private ChildDao dao;
	@SuppressWarnings("unused")
	private User u;

	/**
	 * Backs the list view; it is filled from the scan callback and emptied by pull-to-refresh.
	 */
	private LeDeviceListAdapter mLeDeviceListAdapter;

	/**
	 * Set in checkIsAble; it stays null when the device reports no Bluetooth adapter.
	 */
	private BluetoothAdapter mBluetoothAdapter;

	private SwipeRefreshLayout mSwipeLayout;

	Activity ac;
	ImageView br_img_yuan;

	/**
	 * Same object as this, set in onCreate; the HTTP callback uses it as the Intent context,
	 * because inside the callback this is the callback object.
	 */
	Activity activity;
	/**
	 * Created in initView and used only to post countdownRunnable ticks; onDestroy removes the
	 * pending ones.
	 */
	private Handler handler;
	/**
	 * Tip view that the countdown hides on its first tick and shows again when it runs out.
	 */
	TextView tv_ds_ts02;
	/**
	 * Countdown in seconds, reset to 300; see countdownRunnable.
	 */
	int recLen = 300;
	/**
	 * Number of scan results seen, counted on the UI thread; only the result that takes it from 0
	 * to 1 starts the countdown. When a countdown ends it is set to 1, so the next result makes it
	 * 2 and no new countdown starts.
	 */
	int count = 0;
	/**
	 * Major of the band being checked, as a string; checkbind sends it and passes it on as the
	 * "major" extra.
	 */
	String major = "";
	/**
	 * True while a bind status request is out, so one band is checked at a time.
	 */
	boolean checking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_devicescan);
		this.activity = this;
		dao = ChildDao.getInstance(this.getApplicationContext());
		u = dao.queryUserById();
		initView();
	}

	/**
	 * The handler is created before checkIsAble starts scanning, because the first scan result
	 * runs countdownRunnable, which posts through it.
	 */
	private void initView() {
		tv_ds_ts02 = (TextView) findViewById(R.id.tv_ds_ts02);
		// 为ListView添加子项
		ListView listView = (ListView) findViewById(R.id.activity_device_lv);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.device_swfl);
		mSwipeLayout.setOnRefreshListener(this);

		mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		// 为listView添加
		mLeDeviceListAdapter = new LeDeviceListAdapter(this);
		listView.setAdapter(mLeDeviceListAdapter);
		// 此段代码用于实现扫描圈渐变
		br_img_yuan = (ImageView) this.findViewById(R.id.br_img_yuan);
		Animation alphaAnimation = AnimationUtils.loadAnimation(this,
				R.anim.scale);
		br_img_yuan.startAnimation(alphaAnimation);
		// 初始化handler
		handler = new Handler();

		// 判断版本是否在4.3以下
		if (Build.VERSION.SDK_INT < 18) {
			Toast.makeText(this, "不支持系统4.3以下版本使用", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// 判断当前设备是否有BLE
			checkIsAble();
		}
	}

	/**
	 * Each time the window regains focus, for example after a toast or another screen, the user is
	 * reloaded and the list is redrawn.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			u = dao.queryUserById();
			mLeDeviceListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each failed check shows a toast and finishes the activity; otherwise the scan is started off
	 * the UI thread.
	 */
	@SuppressLint("NewApi")
	private void checkIsAble() {
		// 判断当前设备是否有BLE
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "该设备不支持BLE", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "该设备不支持蓝牙", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Enabling Bluetooth does not complete at once, so this thread waits a fixed 3 s
			// before scanning. If the radio is still off by then, scanLeDevice does nothing and no
			// scan starts.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 打开手机蓝牙
					if (!mBluetoothAdapter.isEnabled()) {
						mBluetoothAdapter.enable();
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// 开始搜索
					scanLeDevice(true);
				}
			}).start();

		}
	}

	/**
	 * With true, turns on the refresh spinner and starts an LE scan that reports to
	 * mLeScanCallback; with false, stops that scan. Neither happens unless the adapter exists and
	 * is on.
	 */
	@SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) {
		// 不支持蓝牙或版本过低时适配器为空
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			if (enable) {
				// This runs on the enabling thread, so the view is touched on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mSwipeLayout.setRefreshing(true);
					}
				});
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}

	}

	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {

			// A null result skips the child lookup and server check below.
			final iBeaconClass.iBeacon ibeacon = iBeaconClass.fromScanData(
					device, rssi, scanRecord);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					count++;
					if (count == 1) {
					 countdownRunnable.run();
					}
					// 判断是否为空
					if (ibeacon != null) {
						System.out.println(ibeacon.major);
						System.out.println(ibeacon.rssi);
						Children child = dao.queryChildById(ibeacon.major + "");
						System.out.println("判断是否为空");
						if (child == null) {
							System.out.println("为空,判断是否是二次绑定");

							// Only a strong signal above -70 dBm leads to a server check (-65
							// qualifies, -80 does not), so only a band held close is picked.
							// While one check is out, further results start none.
							if (ibeacon.rssi > -70 && !checking) {
								checking = true;
								major = ibeacon.major + "";
								checkbind();
							}
						}
					}

					// Runs for every result, whether or not a check was started above.
					mLeDeviceListAdapter.addDevice(ibeacon);
					mLeDeviceListAdapter.notifyDataSetChanged();

				}
			});
		}

	};

	/**
	 * Removing pending ticks keeps the countdown from touching the view after the activity is
	 * gone; scanLeDevice(false) stops the scan only if Bluetooth is still on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(countdownRunnable);
		scanLeDevice(false);
	}

	/**
	 * Countdown that ticks once a second. The first call drops recLen from 300 to 299 and hides
	 * the tip. When a tick leaves it at 1 (the 299th call, about 298 s later), the tip shows again
	 * and ticking stops.
	 */
	Runnable countdownRunnable = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			recLen--;
			if (recLen > 1) {
				if (recLen == 299) {
					tv_ds_ts02.setVisibility(View.INVISIBLE);
				}
				System.out.println("RUN开始+" + recLen);
				handler.postDelayed(this, 1000);
			} else {
				// When checkbind has set recLen to 0, the next tick takes it to -1, which matches
				// neither case, so no further tick is posted.
				if (recLen == 1) {
					tv_ds_ts02.setVisibility(View.VISIBLE);
					recLen = 300;
					count = 1;
				} else if (recLen == 0) {
					System.out.println("退出");
				}
			}
		}
	};

	/**
	 * Stops the scan and closes the screen; the view argument is not used.
	 */
	public void onClick(View view) {
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		finish();
	}

	/**
	 * Asks the server whether the band in major is already bound. Result 0 with status "1" opens
	 * TwoBind, and any other status opens AddChild. Either way the scan stops, recLen drops to 0
	 * to end the countdown, and this activity finishes with checking still set. Any other result
	 * code, a JSON error or a network failure clears checking and shows a toast, so the next
	 * strong result can start a new check.
	 */
	@SuppressLint("NewApi")
	public void checkbind() {

		String url = "bracelet/getbindStatus";
		dao.queryUserById();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("major", major);
		HnHttp.getInstance().doPost(url, params, new CallBack<String>() {

			@Override
			public void onSuccess(String result) {
				System.out.println("success: " + result);
				try {
					ResultData rd = new ResultData(result);
					switch (rd.getResult()) {
					case 0:
						JSONObject data = rd.getJSONObject();
						System.out.println(data.toString());
						System.out.println(data.get("status"));
						System.out.println(data.get("status"));
						System.out.println(data.get("status"));

						// The status is compared as text, so a numeric 1 and the string "1" both
						// lead to TwoBind.
						if (data.get("status").toString().equals("1")) {
							// 跳转到绑定界面
							recLen = 0;
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
							Intent intent = new Intent(activity, TwoBind.class);
							intent.putExtra("major", major);
							startActivity(intent);
							finish();
						} else {
							// 添加小孩界面
							recLen = 0;
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
							Intent intent = new Intent(activity, AddChild.class);
							intent.putExtra("major", major);
							startActivity(intent);
							finish();
						}
						break;

					default:
						checking = false;
						ToastUtil.makeText(getApplicationContext(),
								rd.getMessage());
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					checking = false;
					ToastUtil.makeText(getApplicationContext(), "数据解析失败");
				}
			}

			@Override
			public void onFailure(String msg) {
				checking = false;
				ToastUtil.makeText(getApplicationContext(), "小孩添加失败 " + msg);
			}

		});
	}

	/**
	 * 
	 * <p>
	 * Title: onRefresh
	 * </p>
	 * <p>
	 * Description: 继承接口 SwipeRefreshLayout.OnRefreshListener 重写该方法, 当Activity上下拉刷新的时候
	 * 清空之前的信息
	 * </p>
	 * 
	 * @see android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener#onRefresh()
	 */
	@Override
	public void onRefresh() {
		// 清空Adapter
		mLeDeviceListAdapter.clear();
		// The scan keeps running, so the list refills as advertisements arrive.
		mLeDeviceListAdapter.notifyDataSetChanged();

	}

	/**
	 * 
	 * <p>
	 * Title: onKeyDown
	 * </p>
	 * <p>
	 * Description:重写系统按键 当为back键的时候 直接停止扫描
	 * </p>
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops the scan and finishes the activity, and the key event still goes on to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			System.out.println("停止");
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
}
