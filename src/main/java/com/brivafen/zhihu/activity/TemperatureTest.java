/*
 * Runs a one-off temperature reading from a Bluetooth LE bracelet and shows the history of earlier
 * readings as a curve chart. onCreate reads the bracelet ID ("major") from the intent extras and
 * then calls findview. findview sets up the views, checks Bluetooth and starts a scan on a
 * background thread. It also fetches today's history from the server. The scan callback collects
 * readings whose major matches the bracelet. The first start signal (minor 65535) launches a
 * countdown on the UI handler. When the countdown ends, the last reading is converted, classified,
 * shown and posted to the server, and the history is then fetched again.
 */
package com.brivafen.zhihu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.YBApplication;
import com.brivafen.zhihu.adapter.LeDeviceListAdapter;
import com.brivafen.zhihu.db.ChildDao;
import com.brivafen.zhihu.domain.Children;
import com.brivafen.zhihu.domain.Temperature;
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.ibeacon.iBeaconClass;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.ToastUtil;
import com.brivafen.zhihu.widget.MyChartView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接手环，获取温度
 * 
 */
public class TemperatureTest extends Activity {
	Activity ac;// 当前activity
	private YBApplication app;
	ChildDao cDao;

	TextView tv_temperature_01, tv_temperature_time,tv_temperature_time1,
			tv_temperature_staus, tv_temperature_content;
	ImageView image_ac_tr_back;
	MyChartView menulist;
	/**
	 * Seconds left in the countdown; runnable3 lowers it once per tick, and the back key sets it
	 * to 1.
	 */
	int recLen = 300;// 扫描时长
	ArrayList<Children> clist = new ArrayList<Children>();
	String major = "";// 手环ID
	/**
	 * Raw minor values from matching beacons, in arrival order; only the last one is used when the
	 * countdown ends.
	 */
	ArrayList<Integer> tempList = new ArrayList<Integer>();
	ArrayList<Integer> daylist = new ArrayList<Integer>();
	ArrayList<Double> templistArrayList = new ArrayList<Double>();
	String temperature,power, dateTime;
	/**
	 * Chart data keyed by day of month; it stays null until doGetTemplist gets a list back, so the
	 * chart is first set up with null.
	 */
	HashMap<Integer, Double> tmap;
	/**
	 * Day of month, set as a side effect of getdatetime.
	 */
	int  days;
	Handler handler = new Handler();

	Runnable runnable3 = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			// Each tick lowers recLen by one and posts itself again one second later while recLen
			// is above 1. Starting from 300, the result is shown after about 299 seconds.
			recLen--;
			if (recLen > 1) {
				System.out.println("RUN开始+" + recLen);
				tv_temperature_01.setText("测温中,请等待");
				tv_temperature_time.setText("测温时间:" + recLen);
				handler.postDelayed(this, 1000);// 延时1秒
			} else {// 停止扫描，
				System.out.println("tempList" + tempList.size());

				if (tempList.size() > 0) {// 不为0,有次数

					// Worked example: a raw value of 18560 gives 18560/256/2 = 36.25 here, and
					// 18560 % 256 = 128 for power.
					double x = Double.valueOf(
							tempList.get(tempList.size() - 1)) / 256.0
							/ 2.0;
					double y = Double.valueOf(
							tempList.get(tempList.size() - 1)).intValue() % 256;
					power = String.valueOf(y);
					 
					// Keeps at most four characters, so 36.25 is shown and sent as "36.2" with no
					// rounding.
					String tp = String.valueOf(x).substring(0, Math.min(4, String.valueOf(x).length()));
					tv_temperature_01.setText(tp + "℃");
					// The ranges do not meet at every edge: exactly 37.0, and anything at or below
					// 30, fall through to the retest message, while exactly 35.0 counts as low.
					if (x > 37) {
						tv_temperature_staus.setTextColor(Color.RED);
						tv_temperature_staus.setText("不正常："+"您的孩子体温偏高，请及时给孩子就医。建议注意休息，多喝水。防止感冒等疾病的放生");
					} else if (x > 30 & x <= 35) {
						tv_temperature_staus.setTextColor(Color.RED);
						tv_temperature_staus.setText("您的孩子体温偏低，请及时给孩子就医。"+"建议注意休息，多喝水。防止感冒等疾病的放生");
					} else if (x > 35 & x < 37) {
						tv_temperature_staus.setTextColor(Color.GREEN);
						tv_temperature_staus.setText("您的孩子体温正常，关爱孩子你我共同的责任");
					}else {
						tv_temperature_staus.setText("体温检测，请重新测试");						
					}
					temperature = tp;
					// Posting the reading also refreshes the chart, because dopost_tempera fetches
					// the list again after the server replies.
					dopost_tempera();
					tv_temperature_time.setText("测温结束");
				} else {
					tv_temperature_01.setText("没有检测到孩子温度，请重试");
					tv_temperature_time.setText("测温结束");
				}
				System.out.println("停止测温");
			}

		}
	};
	int count = 0;

	int countmajor = 0;

	private BluetoothAdapter mBluetoothAdapter;
	private LeDeviceListAdapter mLeDeviceListAdapter;

	/** 蓝牙扫描回调 */
	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results come in on a Bluetooth thread, so the parsing happens here and the list
			// and view updates are moved to the UI thread.
			final iBeaconClass.iBeacon ibeacon = iBeaconClass.fromScanData(device, rssi,
			scanRecord);
			TemperatureTest.this.runOnUiThread(new Runnable() {
				public void run() {
					count++;
					// Accepts only beacons that parsed, whose major equals the bracelet ID from
					// the intent, and whose minor is not zero.
					if (ibeacon != null && major.equals(String.valueOf(ibeacon.major)) && ibeacon.minor != 0) {
						System.out.println("温度" + ibeacon.minor);
						// 65535 表示开始测温
						if (ibeacon.minor == 65535) {
							countmajor++;
							// Only the first start signal launches the countdown; later 65535
							// packets still increase countmajor but start nothing new.
							if (countmajor == 1) {
								// Calling run directly does the first tick at once on the UI
								// thread, and that tick then schedules the rest through the
								// handler.
								runnable3.run();
							}
						}

						if (ibeacon.minor != 65535) {
							tempList.add(ibeacon.minor);
						}
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_temperature);
		ac = this;

		app = (YBApplication) this.getApplicationContext();
		cDao = ChildDao.getInstance(app);
		// 接收变量
		Bundle bns = getIntent().getExtras();
		System.out.println("开始接受变量");
		// Without extras no views are looked up and no scan or request starts, so the screen stays
		// as the layout inflated it.
		if (bns != null) {
			major = bns.getString("major");
			System.out.println(major + "major");
			findview();
		}
	}

	/**
	 * Builds "yyyy-MM-dd" from the current local time and also stores the day in days.
	 */
	public String getdatetime() {
		// 获取date对象t
		Time t = new Time();
		t.setToNow(); // 取得系统时间。

		int year = t.year;
		int month = t.month;
		int day = t.monthDay;
		days = day;
		int hour = t.hour; // 0-23

		// 转成字符串，已不足两位的补0
		String mothstr;
		// Time.month is zero-based, so month 2 becomes 3 and is padded to "03".
		month += 1;
		if (month < 10) {
			mothstr = "0" + month;
		} else {
			mothstr = String.valueOf(month);
		}
		String daystr;
		if (day < 10) {
			daystr = "0" + day;
		} else {
			daystr = String.valueOf(day);
		}
		return year + "-" + mothstr+ "-" + daystr;

	}

	// 初始化
	public void findview() {
		tv_temperature_01 = (TextView) findViewById(R.id.tv_temperature_01);
		tv_temperature_time1 = (TextView) findViewById(R.id.tv_temperature_time1);
		tv_temperature_time = (TextView) findViewById(R.id.tv_temperature_time);
		tv_temperature_staus = (TextView) findViewById(R.id.tv_temperature_staus);
		tv_temperature_content = (TextView) findViewById(R.id.tv_temperature_content);
				image_ac_tr_back = (ImageView) findViewById(R.id.image_ac_tr_back);
		menulist = (MyChartView) findViewById(R.id.menulist);
		menulist.SetTuView(tmap, 50, 10,"", "℃", false);
		menulist.setTotalvalue(50);
		menulist.setPjvalue(10);
		menulist.setMap(tmap);
		menulist.setMargint(20);
		menulist.setMarginb(50);
		menulist.setMstyle(MyChartView.Mstyle.Curve);
		menulist.postInvalidate();

		dateTime = getdatetime();
		tv_temperature_time1.setText(dateTime);
		// 初始化蓝牙
		mLeDeviceListAdapter = new LeDeviceListAdapter(this);
		// Bluetooth LE scanning needs API 18, so older systems close the screen and skip the scan
		// and the history request.
		if (Build.VERSION.SDK_INT < 18) {
			Toast.makeText(this, "不支持系统4.3以下版本使用", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			image_ac_tr_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ac.finish();
				}

			});

			checkIsAble();
			doGetTemplist();
		}
	}
	
	// 获取温度列表
	private void doGetTemplist() {

		// The stored user supplies the uid and sign sent with every request; without a user,
		// nothing is requested.
		User u = cDao.queryUserById();
		if (u == null) {
			ToastUtil.makeText(app, "账号错误请重新登录");
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", u.getUid());
		params.put("sign", u.getSign());
		params.put("major", major);
		params.put("dateTime", dateTime);  
		params.put("status", 1);  

		HnHttp.getInstance().doPost("bracelet/getTemperatureList", params, new CallBack<String>() {

			@Override
			public void onSuccess(String t) {
				System.out.println(t);
				try {
					ResultData data = new ResultData(t);
					if (data != null) {
						switch (data.getResult()) {
						case 0: {
							JSONArray strdata = data.getJSONArray();
							System.out.println(strdata + "strdatastrdatastrdata");
							if (strdata != null) {
								tmap = new HashMap<Integer, Double>();
								for (int i = 0; i < strdata.length(); i++) {
									Temperature td = new Temperature();
									JSONObject jso = strdata.getJSONObject(i);

									td.setCreatedTime(jso.getString("createdTime"));
									td.setTemperature(jso.getDouble("temperature"));

									// 取日期中最后一段作为键
									int x = jso.getString("createdTime").lastIndexOf("-");
									int time = Integer.valueOf(jso.getString("createdTime").substring(x + 1));
									Double tp = jso.getDouble("temperature");

									tmap.put(time, tp);
								}
								// A new map is built on each fetch, so the chart shows the latest
								// server list and not a merged one.
								menulist.setMap(tmap);
								menulist.postInvalidate();

								System.out.println(tmap.size() + "数组大小");
							} else {
								System.out.println("暂无数据");
								tv_temperature_staus.setText("今天暂未测温,暂无数据");
							}

						}
							break;
						default:
							System.out.println("数据请求失败," + data.getMessage());
							System.out.println("暂无数据");
							tv_temperature_staus.setText("今天暂未测温,暂无数据");
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String msg) {
				ToastUtil.makeText(app, msg);
			}
		});
	}

	// 提交温度
	private void dopost_tempera() {
		User u = cDao.queryUserById();
		if (u == null) {
			ToastUtil.makeText(app, "账号错误请重新登录");
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", u.getUid());
		params.put("sign", u.getSign());
		params.put("major", major);
		params.put("dateTime", dateTime);
		params.put("temperature", temperature);
		params.put("power", power);
		params.put("status", 1);

		// Sends the converted temperature string and the power value together with the day string
		// taken when the screen opened.
		HnHttp.getInstance().doPost("bracelet/syncTemperatureData", params, new CallBack<String>() {

			@Override
			public void onSuccess(String t) {
				System.out.println(t);
				// Fetches the list again once the reading is sent, so the chart includes it.
				doGetTemplist();
				try {
					ResultData data = new ResultData(t);
					if (data != null) {
						switch (data.getResult()) {
						case 0: {
							System.out.println(data.toString());
							JSONObject strdata = data.getJSONObject();
							System.out.println(strdata.toString());

							System.out.println(strdata.toString());
							System.out.println(strdata.toString());
						}
							break;
						default:
							System.out.println("数据请求失败," + data.getMessage());
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String msg) {
				ToastUtil.makeText(app, msg);
				doGetTemplist();
			}
		});
	}

	// 检查手机系统和蓝牙是否可用
	@SuppressLint("NewApi")
	private void checkIsAble() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "该设备不支持BLE", Toast.LENGTH_SHORT).show();
			finish();
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "该设备不支持蓝牙", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Enabling the adapter and the 3-second wait run off the UI thread so the screen does
			// not freeze.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 蓝牙未开启时先开启，并等待3s
					if (!mBluetoothAdapter.isEnabled()) {
						mBluetoothAdapter.enable();
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					scanLeDevice(true);
				}
			}).start();
		}
	}

	/** 扫描蓝牙 */
	@SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) {
		// Does nothing while the adapter is off, so if Bluetooth is still not on after the
		// 3-second wait, no scan starts.
		if (mBluetoothAdapter.isEnabled()) {

			if (enable) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending countdown tick so runnable3 does not touch the views after the
		// activity is gone.
		handler.removeCallbacks(runnable3);
		if (mBluetoothAdapter != null)
		scanLeDevice(false);
	}

	// 退出
	@SuppressLint("NewApi")
	public void onClick(View v) {
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		finish();
	}

	// 计算温度
	public Double gettemperature(int x) {
		// Converts a stored raw reading in the same way as the countdown; for example, 18560 gives
		// 36.25.
		Double d;
		if (tempList.get(x) != null) {
			 
			 d=  Double.valueOf(tempList.get(x)) / 256.0
					/ 2.0 ;
		} else {
			 
			 d = 0.0;
		}
		return d;
	}

	public void onRefresh() {
		mLeDeviceListAdapter.clear();
		mLeDeviceListAdapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下键盘上返回按钮
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Setting recLen to 1 makes any tick that still runs take the end branch rather than
			// post itself again.
			recLen = 1;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
