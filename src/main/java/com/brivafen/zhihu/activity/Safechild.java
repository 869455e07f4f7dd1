/*
 * Runs a BLE iBeacon watch that raises an alarm when a monitored child's wristband is missing or
 * its signal stays weak. At startup it loads children flagged as monitored from the local DAO,
 * turns Bluetooth on, starts scanning and requests one location fix, which is posted to the server
 * with the children's band majors. Each scan result is matched to a child by major, and its RSSI
 * is appended to that child's reading list in rmap. The first result in a scan round starts a
 * one-second counter. About 29 ticks later runnable2 picks out distant children, switches the
 * screen between warning and safe states, then pauses scanning for three seconds before the next
 * round.
 */
package com.brivafen.zhihu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.brivafen.zhihu.R;
import com.brivafen.zhihu.YBApplication;
import com.brivafen.zhihu.adapter.ChildGridViewAdapter;
import com.brivafen.zhihu.adapter.LeDeviceListAdapter;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.db.ChildDao;
import com.brivafen.zhihu.domain.Children;
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.ibeacon.iBeaconClass;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.SharePreferenceUtil;
import com.brivafen.zhihu.util.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class Safechild extends Activity {

	Activity activity;
	ChildDao childDao;
	ChildGridViewAdapter childAdapter;
	private LeDeviceListAdapter mLeDeviceListAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	private YBApplication app;
	private BraceletDao braceletDao;
	VideoView views;
	GridView gridView;
	ImageView image_safe_02;
	/**
	 * SharedPreferences file and keys for alert settings; for sound, vibrate and show-content, a
	 * stored value of "2" switches that alert off, and any other value, including the empty
	 * default, leaves it on.
	 */
	public final static String config_sp = "_config";
	public final static String config_sound = "_config_sound";
	public final static String config_vibrate = "_config_vibrate";
	public final static String config_flag = "__config_flag";
	public final static String config_showcontent = "__config_showcontent";
	public final static String config_gps = "_config_gps";
	static SharedPreferences spuser;
	String sound;
	String vibrate;
	String show;
	int timecount;
	TextView tv_safe_warnng;
	TextView tv_safe_tv01;
	TextView tv_safe_tv02;
	TextView tv_safe_child_gps;
	RelativeLayout rl_safechild_02;
	RelativeLayout rl_safechild_01;
	RelativeLayout rl_safechild_03;
	/**
	 * Children whose safe flag is "1"; filled once by loadClist, and the monitoring loop only runs
	 * when this is non-empty.
	 */
	ArrayList<Children> clist = new ArrayList<Children>();
	ArrayList<String> mlist = new ArrayList<String>();
	/**
	 * Children whose band was seen at least once in the current scan round; an entry is added once
	 * per matching result, so it can hold repeats.
	 */
	ArrayList<Children> Slist = new ArrayList<Children>();
	/**
	 * Children judged out of range in the last evaluation; the grid adapter is built on this list.
	 */
	ArrayList<Children> Dlist = new ArrayList<Children>();
	ArrayList<Children> Dlist1 = new ArrayList<Children>();

	ArrayList<Children> Rlist = new ArrayList<Children>();
	ArrayList<Children> Llist = new ArrayList<Children>();

	// 地图工具
	// 定位相关
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	private MyLocationConfiguration.LocationMode mCurrentMode;
	BitmapDescriptor mCurrentMarker;
	// 首次定位
	boolean isFirstLoc = true;

	SharePreferenceUtil sharePreferenceUtil = new SharePreferenceUtil();
	String Latitude = "Latitude";
	String Longitude = "Longitude";
	String GpsName = "GpsName";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.activity_safechild);
		app = (YBApplication) getApplicationContext();
		braceletDao = BraceletDao.getInstance(app);
		childDao = ChildDao.getInstance(app);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Alert switches are read once here, so changes to these settings take effect only when
		// the activity is created again.
		spuser = this.getSharedPreferences(config_sp, MODE_PRIVATE);
		sound = spuser.getString(config_sound, "");
		vibrate = spuser.getString(config_vibrate, "");
		show = spuser.getString(config_showcontent, "");
		findview();
	}

	public void findview() {
		// Must run before the views are set up, because the later clist size check decides whether
		// Bluetooth and location are started.
		loadClist();
		mLeDeviceListAdapter = new LeDeviceListAdapter(Safechild.this);
		views = (VideoView) findViewById(R.id.VideoView01);
		gridView = (GridView) findViewById(R.id.gv_safe_child);
		image_safe_02 = (ImageView) findViewById(R.id.image_safe_02);
		rl_safechild_02 = (RelativeLayout) findViewById(R.id.line_safe_02);
		rl_safechild_01 = (RelativeLayout) findViewById(R.id.line_safe_01);
		rl_safechild_03 = (RelativeLayout) findViewById(R.id.rl_safechild_02);
		tv_safe_warnng = (TextView) findViewById(R.id.tv_safe_warnng);
		tv_safe_tv01 = (TextView) findViewById(R.id.tv_safe_tv01);
		tv_safe_tv02 = (TextView) findViewById(R.id.tv_safe_tv02);
		tv_safe_child_gps = (TextView) findViewById(R.id.tv_safe_child_gps);

		tv_safe_warnng.setText("安全");
		tv_safe_tv01.setText("目前所有孩子都在安全范围内");
		tv_safe_tv02.setText("您的孩子就在身边，处于安全距离，谨防出现特殊情况，请您时刻关注孩子");
		MediaController mediaController = null;

		mediaController = new MediaController(activity);

		mediaController.setAnchorView(views);

		views.setVideoURI(Uri.parse(activity.getPackageName() + R.raw.warning));

		views.setMediaController(mediaController);

		// Plays the bundled warning clip from raw resources; the completion listener set below
		// restarts it so the alarm loops.
		views.setVideoURI(Uri.parse("android.resource://" + getPackageName()
				+ "/" + R.raw.warning));
		recLen = 0;
		Animation alphaAnimation_02 = AnimationUtils.loadAnimation(this, R.anim.scale);
		image_safe_02.startAnimation(alphaAnimation_02);

		if (Build.VERSION.SDK_INT < 18) {
			Toast.makeText(this, "不支持系统4.3以下版本使用", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			MediaPlayer.OnCompletionListener oncl = new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer arg0) {
					views.start();
				}
			};
			views.setOnCompletionListener(oncl);

			System.out.println(Dlist.size() + "初始化数据");
			childAdapter = new ChildGridViewAdapter(activity, Dlist, gridView);
			gridView.setAdapter(childAdapter);
			// Bluetooth scanning and location are started only when at least one child is
			// monitored; with none, the screen stays in the safe state.
			if (clist.size() >= 1) {

				System.out.println("拥有需要监控的小孩,上传地理位置信息并打开蓝牙");
				checkIsAble();
				startLocation();
			}
		}
	}

	// 启动定位
	public void startLocation() {
		mLocClient = new LocationClient(activity);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();

		// 是否打开gps
		option.setOpenGps(true);
		// 定位间隔
		option.setScanSpan(300000);
		// The 300000 ms scan span is one fix every five minutes, but the listener only acts on the
		// first fix.
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/**
	 * Builds clist from the DAO, then the comma-joined major string and an empty RSSI list per
	 * major; e.g. majors 101 and 205 give ",101,205", trimmed to "101,205".
	 */
	public void loadClist() {

		System.out.println("获取要监控的小孩列表");
		if (childDao.queryAllCHName() != null) {
			System.out.println("有数据");

			for (Children itmes : childDao.queryAllCHName()) {
				System.out.println(itmes.safe);
				if (itmes.getSafe().equals("1")) {
					clist.add(itmes);
				}
			}

			for(int i = 0;i<clist.size();i++){
				if(clist.get(i)!=null ){
					strmajors = strmajors +","+ clist.get(i).getMajor();
				}
			}
			// 去掉开头的逗号
			if (strmajors.length() > 0) {
				strmajors = strmajors.substring(1);
			}
			System.out.println("没有需要监控的小孩");
			// Pre-creates a reading list for each major so the scan callback and runnable2 can
			// look up rmap without creating entries.
			for (Children itmes : clist) {
				ArrayList<Integer> itemslist = new ArrayList<Integer>();
				rmap.put(itmes.getMajor(), itemslist);
			}
		}
	}

	/**
	 * Requires BLE support and an adapter, then enables Bluetooth on a worker thread if needed and
	 * starts scanning.
	 */
	@SuppressLint("NewApi")
	private void checkIsAble() {
		System.out.println("检查是否打开蓝牙");
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "该设备不支持BLE", Toast.LENGTH_SHORT)
					.show();
			finish();
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "该设备不支持蓝牙", Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			// The three-second sleep runs off the main thread to give the adapter time to switch
			// on; if it is still off afterwards, scanLeDevice returns and no scan begins.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!mBluetoothAdapter.isEnabled()) {
						System.out.println("没有打开蓝牙");
						mBluetoothAdapter.enable();
						System.out.println("打开蓝牙");
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					scanLeDevice(true);
				}
			}).start();
		}
	}

	/**
	 * 打开或关闭扫描蓝牙
	 * 
	 * @param enable true 开始扫描，false 停止扫描
	 */
	@SuppressLint("NewApi")
	private void scanLeDevice(boolean enable) {
		// Starting or stopping a scan is skipped while the adapter is disabled.
		if (!mBluetoothAdapter.isEnabled()) {
			System.out.println("没有打开,返回");
			return;
		}
		if (enable) {
			System.out.println("开始扫描");
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			System.out.println("停止扫描");
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBluetoothAdapter != null) {
			scanLeDevice(false);
		}
		// Removes pending counter ticks and a queued scan restart so neither fires after the
		// activity is gone.
		handler.removeCallbacks(runnable3);
		handler.removeCallbacks(restartScan);
		if (mLocClient != null) {
			mLocClient.stop();
		}
	}

	@SuppressLint("NewApi")
	public void onClick(View v) {

		// Setting recLen to 101 stops the counter: the next tick raises it to 102, which matches
		// no branch in runnable3, so it is not reposted and no evaluation runs.
		recLen = 101;
		if (mLocClient != null) {
			mLocClient.stop();
		}
		// mBluetoothAdapter is only assigned through checkIsAble, which runs only when clist is
		// non-empty, so the scan is stopped only in that case.
		if (clist.size() >= 1) {
			System.out.println("退出");
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			System.out.println("停止");
		}
		finish();
	}

	public void onRefresh() {
		// Empties the scanned-device list adapter and refreshes any view bound to it.
		mLeDeviceListAdapter.clear();
		mLeDeviceListAdapter.notifyDataSetChanged();
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key does the same shutdown as onClick: halt the counter, stop location and
		// scanning, then finish.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			recLen = 101;
			if (mLocClient != null) {
				mLocClient.stop();
			}
			if (clist.size() >= 1) {
				System.out.println("退出");
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				System.out.println("停止");
			}

			Safechild.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Counts scan results since the last round reset; runnable2 sets it back to 0 so the next
	 * first result starts a new timing window.
	 */
	int counttest=0;
	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			final iBeaconClass.iBeacon ibeacon = iBeaconClass.fromScanData(device, rssi,
					scanRecord);
			// onLeScan is delivered off the main thread; posting to the UI thread keeps clist,
			// Slist, rmap and the counter on one thread along with the handler runnables.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					counttest++;
					System.out.println(counttest);
					// The first result of a round zeroes recLen and runs runnable3 once, starting
					// the one-second tick chain that ends the round.
					if(counttest==1){
						recLen = 0;
						System.out.println("启动计数器");
						runnable3.run();
					}
					if (ibeacon != null) {
						System.out.println("查找到其他手环" + ibeacon.major);
						System.out.println("CLIST数组大小" + clist.size());

						for (int i = 0; i < clist.size(); i++) {
							System.out.println(clist.get(i).getName());
							System.out.println(clist.get(i).getMajor());
						}
						for (Children itmes : clist) {
							System.out.println(itmes.getMajor());
							System.out.println(ibeacon.major);
							// Children are matched by comparing their major string with the beacon
							// major as text; every child with that major is marked seen.
							if (itmes.getMajor().equals(
									String.valueOf(ibeacon.major))) {
								System.out.println("查找到手环添加" + ibeacon.major);
								Slist.add(itmes);
								System.out.println(ibeacon.rssi);
								if (rmap != null) {
									// The key equals the matched child's major, which loadClist
									// and runnable2 always put into rmap, so each reading lands in
									// that child's list.
									ArrayList<Integer> aList = rmap.get(String.valueOf(ibeacon.major));
									aList.add(ibeacon.rssi);
								}
							}
						}

					}
				}
			});
		}

	};

	/**
	 * Removes repeats in place, keeping first-seen order; equality comes from Children's equals
	 * and hashCode. The same list object is returned.
	 */
	public static List<Children> removeDuplicate(List<Children> list) { 
		  Set<Children> set = new LinkedHashSet<Children>(); 
		  set.addAll(list); 
		  list.clear(); 
		  list.addAll(set); 
		  return list; 
		}
	/**
	 * Maps each monitored major to the RSSI readings (dBm) collected in the current round; cleared
	 * and rebuilt after each evaluation.
	 */
	HashMap<String,ArrayList> rmap = new HashMap<String,ArrayList>();

	/**
	 * Ticks counted by runnable3; 0 starts a round, reaching 30 triggers evaluation, and 101 halts
	 * the chain.
	 */
	int recLen = 0;
	/**
	 * Created during activity construction, so its posted runnables run on the main thread.
	 */
	Handler handler = new Handler();

	/**
	 * Evaluates one scan round, updates the screen and alerts, and schedules the next scan.
	 */
	Runnable runnable2 = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
				// A monitored child whose band produced no result in the whole round is counted as
				// distant.
				for (Children items:clist) {
		            if (!Slist.contains(items)) {
		            	Dlist.add(items);
		            }
		        }

				for (Children itmes : clist) {
					int rmapcount = rmap.get(itmes.getMajor()).size();
					ArrayList<Integer> alistArrayList = rmap.get(itmes.getMajor());
                    System.out.println("编号为"+itmes.getMajor()+"有"+rmapcount+"个信号强度数据");
                    for(int i = 0;i<alistArrayList.size();i++){
                    	System.out.println("编号为"+itmes.getMajor()+"信号强度"+String.valueOf(alistArrayList.get(i)).toString());
                    }
					// With two or three readings, the first one decides; with four or more, the
					// last three must all be below -80. E.g. [-70,-85,-82,-90] has last three
					// -85,-82,-90, so the child is distant; [-85,-60] is distant because -85 <
					// -80; a single reading never adds the child.
					if (alistArrayList.size() > 1) {
						if (rmapcount > 3) {
							if (alistArrayList.get(rmapcount - 1) < -80 && alistArrayList.get(rmapcount - 2) < -80 && alistArrayList.get(rmapcount - 3) < -80) {
								Dlist.add(itmes);
							}
						}else if(alistArrayList.get(0) < -80){
							Dlist.add(itmes);
						}
					}
				}
				for(int i = 0;i<Dlist.size();i++){
					System.out.println(Dlist.get(i).getMajor()+"监控的小孩子手环ID");
				}
				// Fresh empty lists per major, so the next round judges only its own readings.
				rmap.clear();
				rmap = new HashMap<String, ArrayList>();
				for (Children items : clist) {
					ArrayList<Integer> itemslist = new ArrayList<Integer>();
					rmap.put(items.getMajor(), itemslist);
				}

				// A child can be added both as unseen and by RSSI, so repeats are removed before
				// counting.
				Dlist = (ArrayList<Children>) removeDuplicate(Dlist);

				if (Dlist.size() > 0) {
					System.out.println("需要监控，进入监控列表");

					rl_safechild_02.setVisibility(View.VISIBLE);
					rl_safechild_01.setVisibility(View.INVISIBLE);
					rl_safechild_03.setBackgroundResource(R.color.red);
					tv_safe_warnng.setTextColor(Color.WHITE);
					tv_safe_tv01.setTextColor(Color.WHITE);
					tv_safe_tv02.setTextColor(Color.WHITE);
					tv_safe_warnng.setText("警告");
					tv_safe_tv01.setText("当前已有" + Dlist.size() + "个孩子超过安全距离");
					tv_safe_tv02.setText("请您及时关注以上这些孩子,防止意外发生,因为他们已超过安全距离");
					image_safe_02.setVisibility(View.GONE);
					System.out.println(Dlist.size() + "需要监控的小孩列表");

					System.out.println(Rlist.size() + "信号强度大于70的");

					childAdapter = new ChildGridViewAdapter(activity, Dlist,
							gridView);

					gridView.setAdapter(childAdapter);
					System.out.println("开始暂停扫描");
					// Scanning pauses and Slist and counttest are reset; restartScan resumes after
					// three seconds, and the first result after that starts a new round.
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					Rlist.clear();
					Slist.clear();
					counttest = 0;
					handler.postDelayed(restartScan, 3000);
					System.out.println("重新启动扫描1");
					// Zeroed before shownoti, so warning notifications use id 0; the safe branch
					// notifies before zeroing, when recLen is still 30, so the two kinds use
					// different ids.
					recLen = 0;

					if (!show.equals("2")) {
						shownoti("智虎手环",
								"注意！智虎监测到孩子可能已经超出您的安全范围。", recLen);
					}
					// 打开和关闭音频的静默开关
					if (!sound.equals("2")) {
						System.out.println("开始报警");
						views.start();
					}
					// 打开和关闭震动的静默开关
					if (!vibrate.equals("2")) {
						System.out.println("开始震动");
						// The pattern call repeats from index 1 and is then replaced by a single
						// 35000 ms vibration; vibrator.cancel in the safe branch stops it.
						vibrator.vibrate(new long[] { 1000, 50, 50, 100, 50 }, 1);
						vibrator.vibrate(35000);
					}
				} else {
					System.out.println("不需要监控，一切正常，进入显示不需要监控页面");
					image_safe_02.setVisibility(View.VISIBLE);
					rl_safechild_02.setVisibility(View.INVISIBLE);
					rl_safechild_01.setVisibility(View.VISIBLE);
					rl_safechild_03.setBackgroundResource(R.color.white);
					tv_safe_warnng.setText("安全");
					tv_safe_tv01.setText("目前所有孩子都在安全范围内");
					tv_safe_tv02.setText("您的孩子就在身边，处于安全距离，谨防出现特殊情况，请您时刻关注孩子");
					tv_safe_warnng.setTextColor(Color.BLACK);
					tv_safe_tv01.setTextColor(Color.BLACK);
					tv_safe_tv02.setTextColor(Color.BLACK);
					Animation alphaAnimation_02 = AnimationUtils.loadAnimation(activity, R.anim.scale);
					image_safe_02.startAnimation(alphaAnimation_02);

					System.out.println(Dlist.size() + "需要监控的小孩列表");

					System.out.println(Rlist.size() + "信号强度大于70的");

					childAdapter = new ChildGridViewAdapter(activity, Dlist,
							gridView);

					gridView.setAdapter(childAdapter);

					if (!show.equals("2")) {
						shownoti("智虎手环",
								"智虎将持续为您看护，请随时关注孩子是否在您身边，如暂不看护只需关闭蓝牙即可。",
								recLen);
					}

					// Stops the looping warning clip and any vibration left from an earlier
					// warning round.
					views.stopPlayback();
					vibrator.cancel();
					System.out.println("开始暂停扫描");
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					System.out.println("重新启动扫描");
					Rlist.clear();
					Slist.clear();
					counttest = 0;
					handler.postDelayed(restartScan, 3000);
					System.out.println("重新启动扫描1");
					recLen = 0;
				}

		}
	};

	/**
	 * Restarts the scan that runnable2 stopped, three seconds later, without holding up the main
	 * thread.
	 */
	Runnable restartScan = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	};

	/**
	 * One-second tick chain. Each run increments recLen and reposts itself while it is below 30;
	 * the run that makes it 30 evaluates instead of reposting, so about 29 seconds pass after the
	 * first scan result.
	 */
	Runnable runnable3 = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			recLen = recLen+1;
			if (recLen < 30) {
				System.out.println("RUN开始+"+recLen);
				handler.postDelayed(this, 1000);

			} else if (recLen < 100) {
				// Replays the pulse animation, then empties Dlist so runnable2 rebuilds it from
				// this round's data alone.
				Animation alphaAnimation_02 = AnimationUtils.loadAnimation(activity, R.anim.scale);
				image_safe_02.startAnimation(alphaAnimation_02);
				Dlist.clear();

				runnable2.run();
			} else if (recLen == 101) {

				System.out.println("退出");
			}
		}
	};

	/**
	 * Posts a notification whose tap reopens Safechild; it clears itself on tap, uses default
	 * sound and vibration, and reusing an id replaces the earlier notification with that id.
	 */
	public void shownoti(String title, String content, int id) {
		NotificationManager manager = (NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher, "通知", System.currentTimeMillis());
		// The PendingIntent uses request code 0 and no flags for every notification.
		Intent intent = new Intent(activity, Safechild.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
				intent, 0);
		notification.setLatestEventInfo(activity, title, content, pendingIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;// 点击之后自动清除
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_SOUND;
		manager.notify(id, notification);
	}

	private Vibrator vibrator = null;

	String Latitude2 = null;
	String Longitude2 = null;

	String strmajors = "";
	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null )
				return;

			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius()).direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();

			Date date = null;
			System.out.println();
			date = new Date();
			System.out.println("地图坐标记录"+ location.getLatitude());
			System.out.println("地图坐标记录"+ location.getLongitude());
			Time t = new Time();
			t.setToNow();
			int year = t.year;
			int month = t.month;
			int day = t.monthDay;
			int hour = t.hour;
			int minute = t.minute; 
			String timeStamp = String.valueOf(year)
					+ String.valueOf(month)
					+ String.valueOf(day)
					+ String.valueOf(hour)
					+ String.valueOf(minute);
			System.out.println(timeStamp);

			// Only the first fix is saved and uploaded; later fixes every five minutes are
			// ignored.
			if (isFirstLoc) {
				System.out.println("第一次定位");
				isFirstLoc = false;

				// Reads the previously stored coordinates from the GpsName preference file.
				String Latitude1 = (String) SharePreferenceUtil.getSharePreference(activity, GpsName,Latitude, String.class);
				String Longitude1 = (String) SharePreferenceUtil.getSharePreference(activity, GpsName,Longitude, String.class);

				if (Latitude1.equals(location.getLatitude())&& Longitude1.equals(location.getLongitude())) {
					System.out.println(Latitude2 + "2222");
					System.out.println(Longitude2 + "2222");
					System.out.println(location.getLatitude() + "Latitude1");
					System.out.println(location.getLongitude() + "Longitude1");
				} else {
					System.out.println(Latitude1 + "Latitude2");
					System.out.println(Longitude1 + "Longitude2");
					// The new fix is saved as strings under GpsName, and Latitude2 and Longitude2
					// are filled for the upload.
					Latitude2 = String.valueOf(location.getLatitude());
					Longitude2 = String.valueOf(location.getLongitude());
					System.out.println(Latitude2 + "2222");
					System.out.println(Longitude2 + "2222");
					SharePreferenceUtil.setSharePreference(
							getApplicationContext(), GpsName, Latitude,
							Latitude2);
					SharePreferenceUtil.setSharePreference(
							getApplicationContext(), GpsName, Longitude,
							Longitude2);
				}
				// Uploads the fix with the monitored majors; doPostGPS sends whatever Latitude2
				// and Longitude2 currently hold.
				doPostGPS();
			}
		}
	}

	/**
	 * Sends the logged-in user's uid and sign with the comma-joined majors and coordinates;
	 * without a stored user it shows a toast and sends nothing.
	 */
	private void doPostGPS() {
		User u = braceletDao.queryUserById();
		if (u == null) {
			ToastUtil.makeText(app, "账号错误请重新登录");
			return;
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", u.getUid());
		params.put("sign", u.getSign());
		params.put("major", strmajors);
		params.put("lat", Latitude2);
		params.put("lng", Longitude2);
		System.out.println(params);

		// The response is parsed as a ResultData; result 0 has its JSON array printed, other codes
		// are ignored, a parse error is printed, and a transport failure message is shown as a
		// toast.
		HnHttp.getInstance().doPost("bracelet/syncTrackData", params,
				new CallBack<String>() {
					@Override
					public void onSuccess(String t) {
						System.out.println(t);
						ResultData data;
						try {
							data = new ResultData(t);
							switch (data.getResult()) {
							case 0:
								System.out.println(data.getJSONArray()
										.toString());
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							System.out.println(e.toString());
						}
					}

					@Override
					public void onFailure(String msg) {
						ToastUtil.makeText(app, msg);
					}
				});
	}
}
