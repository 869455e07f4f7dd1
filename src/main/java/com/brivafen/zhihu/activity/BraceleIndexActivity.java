/*
 * Shows the user's bracelets as iBeacons found by a Bluetooth LE scan, and raises a vibration and
 * ringtone alarm when a known bracelet reads as far away. On creation it loads the bracelet list
 * from the server into BraceletDao, enables Bluetooth and starts a scan. The scan callback matches
 * each beacon's major against the stored ids and passes matches to the gallery adapter. Each time
 * the window gains focus, the list is reloaded from the database and the voice and shake settings
 * are read again. A tap on the GPS text can start Baidu location updates, and the first fix is
 * saved to preferences and uploaded with the bracelet ids.
 */
package com.brivafen.zhihu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.brivafen.zhihu.R;
import com.brivafen.zhihu.YBApplication;
import com.brivafen.zhihu.adapter.ChildrenAdapter;
import com.brivafen.zhihu.adapter.LeDeviceListAdapter;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.domain.SHName;
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.ibeacon.iBeaconClass;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.CommonUtils;
import com.brivafen.zhihu.util.SharePreferenceUtil;
import com.brivafen.zhihu.util.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BraceleIndexActivity extends Activity {
	Activity ac;
	private ImageView	imgvew_br_index_back;
	ImageView	img_br_index_setting;
	/**
	 * Default notification ringtone, played by the far-distance alarm and stopped when the
	 * bracelet comes nearer or the activity is destroyed.
	 */
	private Ringtone				ring;
	/**
	 * True while the alarm is running; onDestroy uses it to decide whether vibration and ringtone
	 * must be stopped.
	 */
	private boolean              isPlay;
	private BluetoothAdapter     mBluetoothAdapter;
	private Vibrator 			 vibrator     = null;
	private AudioManager 		 audioManager = null;
	private ProgressBar 		 pb;
	private RelativeLayout 		 rl;
	private int screenWidth;
	private NotificationManager mNotificationManager = null;
	private TextView 			tv;
	private ChildrenAdapter     clAdapter;
	LeDeviceListAdapter 		le;
	ArrayList<SHName>			SHlist 	= new ArrayList<SHName>();
	/**
	 * Bracelets the scan callback matches against; it is replaced from BraceletDao after doPost
	 * and on every focus gain, so it reflects the database, not the scan.
	 */
	private List<SHName> 		lists = new ArrayList<SHName>();
	private BraceletDao 		dao;
	TextView					tv_ar_br_tvgps;
	private YBApplication 		app;
	private int screenHeight;
	/**
	 * Counts scan results since the last focus gain; the callback uses it to swap the spinner for
	 * the text after enough results.
	 */
	private int counter = 0;
	/**
	 * Read from SettingActivity on focus gain; when true, the alarm does not play the ringtone.
	 */
	private boolean isVoice;
	/**
	 * Read from SettingActivity on focus gain; when true, the alarm does not vibrate.
	 */
	private boolean isShake;
	private MediaPlayer 	mPlayer;
	
	/*
	 * 
	 * GPS
	 * 
	 * 
	 * */
		// 定位相关
		LocationClient mLocClient;
		 
		// 定位图层显示方式
		private MyLocationConfiguration.LocationMode mCurrentMode;
		BitmapDescriptor mCurrentMarker;
		/**
		 * Holder reused by doPost for each parsed bracelet before it is stored.
		 */
		SHName n = null;
		public MyLocationListenner myListener = new MyLocationListenner();
		/**
		 * Only the first location fix is saved and uploaded; the flag is cleared at that point and
		 * never set back.
		 */
		boolean isFirstLoc = true;
		/**
		 * Preference keys for the saved coordinates, with GpsName as the preference name.
		 */
		String Latitude = "Latitude";
		String Longitude = "Longitude";
		String GpsName = "GpsName";
		/**
		 * Coordinates that doPostGPS uploads, as strings; null until the first fix is copied into
		 * them below.
		 */
		String Latitude2 = null;
		String Longitude2 = null;

		/**
		 * 定位SDK监听函数
		 */
		public class MyLocationListenner implements BDLocationListener {

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location == null)
					return;
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(location.getRadius()).direction(100).latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				System.out.println();
				Date now = new Date();
				System.out.println("地图坐标记录"+location.getLatitude());
				System.out.println("地图坐标记录"+location.getLongitude());
				Time t=new Time();
				t.setToNow(); // 取得系统时间。
				int year = t.year;
				int month = t.month;
				int day = t.monthDay;
				int hour = t.hour; // 0-23
				int minute = t.minute;
				// Year, month, day, hour and minute are joined with no separators or zero padding,
				// and Time.month counts from 0; the value is only logged.
				String mTime=String.valueOf(year)+String.valueOf(month)+String.valueOf(day)+String.valueOf(hour)+String.valueOf(minute);
				System.out.println(mTime);
				if (isFirstLoc) {
					System.out.println("第一次定位");
					isFirstLoc = false;
					// Reads the coordinates saved by an earlier fix from the GpsName preferences.
					String Latitude1 =(String) SharePreferenceUtil.getSharePreference(ac, GpsName, Latitude,String.class);
					String Longitude1 =(String) SharePreferenceUtil.getSharePreference(ac, GpsName, Longitude,String.class);
					
					if(Latitude1.equals(location.getLatitude())&&Longitude1.equals(location.getLongitude())){
						
						System.out.println(Latitude2+"2222");
						System.out.println(Longitude2+"2222");
						System.out.println(location.getLatitude()+"Latitude1");
						System.out.println(location.getLongitude()+"Longitude1");
						}else{
							System.out.println(Latitude1+"Latitude2");
							System.out.println(Longitude1+"Longitude2");
							// Copies the fix into Latitude2/Longitude2, which doPostGPS sends, and
							// saves them as the new history coordinates.
							Latitude2 = String.valueOf(location.getLatitude());
							Longitude2 = String.valueOf(location.getLongitude());
							System.out.println(Latitude2+"2222");
							System.out.println(Longitude2+"2222");
							//保存历史坐标
							SharePreferenceUtil.setSharePreference(getApplicationContext(),GpsName , Latitude,Latitude2);
							SharePreferenceUtil.setSharePreference(getApplicationContext(), GpsName ,Longitude,Longitude2);
						}
					// doPostGPS sends the fix for every bracelet in lists, and nothing when it is empty.
					doPostGPS();
				}
			}
			@Override
			public void onReceivePoi(BDLocation poiLocation) {
			}
		}
		
		public void showDialog_GPS() {
			new AlertDialog.Builder(ac).setTitle("提示").setIcon(R.drawable.ic_launcher).setMessage("是否启动GPS定位，轨迹")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// A new client is created on every "是" tap; it reports through
							// myListener every 10000 ms with GPS enabled, and onDestroy stops the
							// one held in mLocClient.
							mLocClient = new LocationClient(ac);
							
							mLocClient.registerLocationListener(myListener);
							LocationClientOption option = new LocationClientOption();
							option.setOpenGps(true);
							option.setScanSpan(10000);
							mLocClient.setLocOption(option);
							mLocClient.start();
						}
					}).setNegativeButton("否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
		}

		
		
		
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_bracelet_index);
			
			
			ac = this;
			DisplayMetrics metric = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metric);
	        screenWidth  = metric.widthPixels;
	        screenHeight = metric.heightPixels;
			// Bluetooth LE scanning needs API level 18 (Android 4.3), so older systems close the
			// activity before any view or database setup.
			if (Build.VERSION.SDK_INT < 18) {
				Toast.makeText(this, "不支持系统4.3以下版本使用", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				app = (YBApplication) getApplicationContext();
				dao = BraceletDao.getInstance(app);
				findview();
			}
		}
		
		
		public void findview(){
		
		img_br_index_setting = (ImageView) findViewById(R.id.img_br_index_setting);
		imgvew_br_index_back = (ImageView) findViewById(R.id.imgvew_br_index_back);
		
		rl = (RelativeLayout) findViewById(R.id.bracelet_pb);
		pb = (ProgressBar) findViewById(R.id.bracelet_bar);
		tv = (TextView) findViewById(R.id.bracelet_tv);
		tv_ar_br_tvgps=(TextView) findViewById(R.id.tv_ar_br_tvgps);
		// The gallery adapter gets the screen size measured in onCreate, so findview must run
		// after those fields are set.
		clAdapter = new ChildrenAdapter(ac, screenHeight, screenWidth);
		((Gallery) findViewById(R.id.gallery)).setAdapter(clAdapter);
		// The searching panel starts visible and is hidden by the scan callback at the first
		// matching bracelet.
		rl.setVisibility(View.VISIBLE);
		imgvew_br_index_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// doPost refreshes the stored bracelet list asynchronously while initdata starts the scan;
		// until the reply replaces lists, the callback matches against whatever lists holds.
		doPost();
		initdata();
		tv_ar_br_tvgps.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {		
				showDialog_GPS();
			}
			
		});
		
		}

		/**
		 * 设置Activity
		 * @param v
		 */
		public void onSetting(View v){
			 Intent intent = new Intent(this,SettingActivity.class);
			 startActivity(intent);
		}
		
private void doPost() {
		
		// Without a stored user no request is sent, because uid and sign come from it.
		final User u = dao.queryUserById();
		if (u == null) {
			ToastUtil.makeText(app, "账号错误请重新登录");
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", u.getUid());
		params.put("sign", u.getSign());
		params.put("status", 1);
		HnHttp.getInstance().doPost("bracelet/getBraceletList", params, new CallBack<String>() {
			@Override
			public void onSuccess(String t) {
				System.out.println(t);
				try {
					ResultData data = new ResultData(t);
					switch (data.getResult()) {
					case 0:
						JSONArray array = data.getJSONObject().getJSONArray("list");
						// A non-empty reply replaces every stored SHName: old rows are deleted,
						// each entry is added with sid, major as id and name, and lists is
						// reloaded from the database. An empty list leaves the stored rows
						// unchanged.
						if(array !=null && array.length()>0){
							if(dao.queryAllSHName().size()>0){
								dao.delAllName();
							}
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = (JSONObject) array.opt(i);
								n = new SHName();
								n.setSid(Integer.parseInt(object.getString("sid")));
								n.setId(object.getInt("major"));
								n.setName(object.getString("name"));
								dao.addName(n);
							}
							if(lists.size()>0){
								lists.clear();
							}
							lists = dao.queryAllSHName();
						}else{
							ToastUtil.makeText(app, "没有数据");
						}
						break;
					default:
						// Any nonzero result code shows the server's message.
						ToastUtil.makeText(app,"数据请求失败," + data.getMessage());
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.makeText(app, e.getMessage());
				}
			}
			@Override
			public void onFailure(String msg) {
				ToastUtil.makeText(app, msg);
			}
		});
	}
		
		@SuppressLint("NewApi")
public void initdata() {
			
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			audioManager = (AudioManager) 	   getSystemService(Context.AUDIO_SERVICE);
			
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			
			// The default notification ringtone is fetched once here and reused for every alarm.
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			ring = RingtoneManager.getRingtone(getApplicationContext(), notification);
			

			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this, "开启BLE服务", Toast.LENGTH_SHORT).show();
				finish();
			}
			
			final BluetoothManager bluetoothManager =
		                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();

			if (mBluetoothAdapter == null) {
				Toast.makeText(this, "BLE服务无法打开", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// Enabling the adapter and waiting happen off the UI thread; the 1000 ms pause
				// gives the adapter time to turn on, and if it is still off then, scanLeDevice
				// starts no scan.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if(!mBluetoothAdapter.isEnabled()){
							mBluetoothAdapter.enable();
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						scanLeDevice(true);
					}
				}).start();
				System.out.println("启动开始搜索蓝牙设备");
			}
		}
		
		
		@SuppressLint("NewApi")
		private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			 
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				// Runs on a Bluetooth thread, so the beacon is parsed here and all view and
				// adapter work is posted to the UI thread.
				final iBeaconClass.iBeacon ibeacon = iBeaconClass.fromScanData(device, rssi, scanRecord);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// counter++ compares the old value, so the 22nd result after a reset
						// (values 0 to 21) takes this branch and sets it back to 0; if no bracelet
						// has matched yet, the spinner is replaced by the text.
						if(counter++>20){
							counter = 0;
							if(rl.getVisibility()==View.VISIBLE){
								if(pb.getVisibility()==View.VISIBLE){
									pb.setVisibility(View.GONE);
								}
								if(tv.getVisibility()==View.GONE){
									tv.setVisibility(View.VISIBLE);
								}
							}
						}
						
						for(SHName n : lists){
							// A result that does not parse as an iBeacon yields null and matches
							// nothing.
							if(n==null ||ibeacon==null){
								continue;
							}
							// A beacon matches when its major equals the id stored from the
							// server's major field; the break means only the first matching
							// bracelet is handled.
							if(n.getId()==ibeacon.major){
								if(rl.getVisibility()==View.VISIBLE){
									rl.setVisibility(View.GONE);
								}
								// The alarm starts once per "远!" episode. isPlay keeps later "远!"
								// results from restarting it, and the first nearer result stops
								// both outputs.
								if(CommonUtils.getDistance(ibeacon.rssi).equals("远!")){
									if(!isPlay){
										if(!isShake){
											// The pattern waits 1000 ms, vibrates 300 ms, waits
											// 5000 ms and vibrates 300 ms, and repeat index 0
											// loops it until vibrator.cancel().
											vibrator.vibrate(new long[]{1000, 300, 5000, 300}, 0);
										}
										if(!isVoice){
											ring.play();
										}
										
										isPlay = true;
									}
								}else{
									if(isPlay){
										vibrator.cancel();
										ring.stop();
										isPlay = false;
									}
								}
								// Every sighting of a matching bracelet, near or far, is passed to
								// the gallery adapter.
								clAdapter.addDevice(ibeacon);
					            clAdapter.notifyDataSetChanged();
					            break;
							}
						}
					}
				});
			}
			
		};
		
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// stopLeScan needs the same callback instance that started the scan.
			if (mBluetoothAdapter != null)
			scanLeDevice(false);
			if (mLocClient != null) {
				mLocClient.stop();
			}
			// An alarm still running when the activity closes would otherwise keep vibrating and
			// ringing.
			if (isPlay) {
				vibrator.cancel();
				ring.stop();
			}
		}
		
		@Override
	    public void onWindowFocusChanged(boolean hasFocus) {
	    	super.onWindowFocusChanged(hasFocus);
	    	// Runs on each focus gain, including a return from SettingActivity, so changes to
	    	// settings and to the database take effect then.
	    	if(hasFocus){
	    		User u = dao.queryUserById();
				if (u == null) {
					Intent intent = new Intent(this,LoginActivity.class);
					startActivity(intent);
					finish();
				}
	    		// Resets the screen to the searching state and clears the shown devices, so the
	    		// counter and spinner logic starts over.
	    		openProcessBar();
	    		
	    		clAdapter.clearDatas();
	    		clAdapter.notifyDataSetChanged();
	    		
	    		lists = dao.queryAllSHName();
	    		counter = 0;
	    		isVoice = SettingActivity.getBoolean(app, SettingActivity.SETTING, SettingActivity.VOICE);
	    		isShake = SettingActivity.getBoolean(app, SettingActivity.SETTING, SettingActivity.SHAKE);
	    		
	    	}
	    }
		
		/**
		 * Undoes the scan callback's view changes: shows the panel and the spinner and hides the
		 * text.
		 */
		public void openProcessBar(){
			if(rl.getVisibility()==View.GONE){
				rl.setVisibility(View.VISIBLE);
			}
			if(tv.getVisibility()==View.VISIBLE){
				tv.setVisibility(View.GONE);
			}
			if(pb.getVisibility()==View.GONE){
				pb.setVisibility(View.VISIBLE);
			}
		}
		
		@SuppressLint("NewApi")
		private void scanLeDevice(final boolean enable) {
			
			// Does nothing while the adapter is off, both when starting and when stopping.
			if(mBluetoothAdapter.isEnabled()){
				if (enable) {
					mBluetoothAdapter.startLeScan(mLeScanCallback);
				} else {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			}
		}
		
		/**
		 * The track upload sends the coordinates held in Latitude2/Longitude2 together with the
		 * ids of all bracelets in lists, joined by commas.
		 */
		private void doPostGPS() {		
			final User u = dao.queryUserById();
			if (u == null) {
				ToastUtil.makeText(app, "账号错误请重新登录");
				return;
			}
			// Each id gets a leading comma, so ids 3 and 7 give ",3,7" and substring(1) sends
			// "3,7"; majors is empty only when lists is, which keeps substring(1) in range.
			String majors = "";
			String sids = "";
			for (SHName b : lists) {
				majors = majors + "," + b.getId();
				sids = sids + "," + b.getSid();
			}
			if (majors.length() == 0) {
				return;
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("uid", u.getUid());
			params.put("sign", u.getSign());
			params.put("status", 1);
			params.put("major", majors.substring(1));
			// These are null if no fix has been copied into them yet.
			params.put("lat", Latitude2);
			params.put("lng", Longitude2);
			params.put("sid", sids.substring(1));
			HnHttp.getInstance().doPost("bracelet/syncTrackData", params, new CallBack<String>() {
				@Override
				public void onSuccess(String t) {
					System.out.println(t);
					try {
						ResultData data = new ResultData(t);
						switch (data.getResult()) {
						case 0:
							JSONArray array = data.getJSONArray();
							System.out.println(array.toString());
							break;
						default:
							ToastUtil.makeText(app,"数据请求失败," + data.getMessage());
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtil.makeText(app, e.getMessage());
						System.out.println(e.toString());
					}
				}
				@Override
				public void onFailure(String msg) {
					ToastUtil.makeText(app, msg);
				}
			});
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back asks before leaving; returning true consumes the key, so the default handling
			// does not finish the activity.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				new AlertDialog.Builder(ac).setTitle("提示").setIcon(R.drawable.ic_launcher).setMessage("是否退出园宝APP")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sends the user to the home screen and then ends the whole process with
						// System.exit(0), not just this activity.
						Intent startMain = new Intent(Intent.ACTION_MAIN);
			            startMain.addCategory(Intent.CATEGORY_HOME);
			            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(startMain);
			            System.exit(0);
					}
				}).setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
}
