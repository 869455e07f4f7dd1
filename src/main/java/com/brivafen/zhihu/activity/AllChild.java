/*
 * Shows the children bound to bracelets and fills in each child's temperature live. At start it
 * posts the stored user's uid and sign to bracelet/getBraceletList, caches the reply through
 * saveChildren into ChildDao, and shows the children in a ChildListAdapter over the shared clist.
 * Alongside, a background thread switches Bluetooth on if needed and starts an LE scan. Each
 * iBeacon advertisement is turned into a temperature on the UI thread and written into the adapter
 * under its major. Tapping a row opens BraceleMainActivity for that child's major and closes this
 * screen; the scan is stopped on destroy, on onClick and on the back key.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.YBApplication;
import com.brivafen.zhihu.adapter.ChildListAdapter;
import com.brivafen.zhihu.adapter.LeDeviceListAdapter;
import com.brivafen.zhihu.db.ChildDao;
import com.brivafen.zhihu.domain.Children;
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.ibeacon.iBeaconClass;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示所有手环对应的孩子列表，并通过 BLE 扫描更新每个孩子的体温
 */
@SuppressLint("NewApi")
public class AllChild extends Activity {
	/**
	 * Replaced when the server list arrives; the scan callback always writes into whichever
	 * adapter is current at that moment.
	 */
	ChildListAdapter claAdapter;
	/**
	 * Filled by doPost's callback and read by every ChildListAdapter built here, so both adapters
	 * see the same list object.
	 */
	ArrayList<Children> clist = new ArrayList<Children>();
	private BluetoothAdapter mBluetoothAdapter;
	Activity ac;
	private YBApplication app;
	ChildDao cDao;
	private LeDeviceListAdapter mLeDeviceListAdapter;
	ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_allchild);
		ac = AllChild.this;
		app = (YBApplication) getApplicationContext();
		cDao = ChildDao.getInstance(app);
		findview();

	}

	public void findview() {
		lv = (ListView) findViewById(R.id.lisview_all_child);
		mLeDeviceListAdapter = new LeDeviceListAdapter(this);
		// The request is sent before the version check, so it also goes out on devices that are
		// about to finish.
		doPost();

		// LE scanning through BluetoothAdapter.startLeScan needs API 18, which is Android 4.3.
		if (Build.VERSION.SDK_INT < 18) {
			Toast.makeText(this, "不支持系统4.3以下版本使用", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// An adapter over the still-empty list is attached now, so scan results arriving
			// before the server reply have an adapter to write into.
			claAdapter = new ChildListAdapter(ac, clist, lv);
			lv.setAdapter(claAdapter);
			checkIsAble();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// The cast relies on each row view carrying its Children as the view tag; the
					// major goes over as a String extra.
					Children cl = (Children) arg1.getTag();
					Intent intent = new Intent(AllChild.this,
							BraceleMainActivity.class);
					intent.putExtra("major", String.valueOf(cl.major));
					startActivity(intent);
					finish();
				}
			});

		}
	}

	private void doPost() {
		User u = cDao.queryUserById();
		// Without a stored user the request cannot be signed, so the list stays empty.
		if (u == null) {
			ToastUtil.makeText(app, "账号错误请重新登录");
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", u.getUid());
		params.put("sign", u.getSign());
		params.put("status", 1);
		HnHttp.getInstance().doPost("bracelet/getBraceletList", params,
				new CallBack<String>() {
					@Override
					public void onSuccess(String t) {
						System.out.println(t);
						ResultData data;
						try {
							data = new ResultData(t);
							if (data == null) {
							} else {
								// Result code 0 means success; any other code shows the server's
								// message.
								switch (data.getResult()) {
								case 0:
									JSONObject strdata = data.getJSONObject();
									System.out.println(strdata.toString()
											+ "111");
									JSONArray jArray = (JSONArray) strdata
											.get("list");
									System.out.println(jArray.toString());
									// A fresh adapter is then set over the filled list instead of
									// notifying the old one.
									clist.addAll(saveChildren(jArray, cDao));
									System.out.println(clist.size()
											+ "小孩子数组列表");
									System.out.println(clist.size()
											+ "小孩子数组列表");
									claAdapter = new ChildListAdapter(ac, clist,
											lv);
									lv.setAdapter(claAdapter);
									break;
								default:
									ToastUtil.makeText(app,
											"数据请求失败," + data.getMessage());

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

	/**
	 * Caches each child of the bracelet list in ChildDao and returns them. Deleting by major
	 * before inserting keeps one cached row per bracelet, so repeated fetches replace rows instead
	 * of duplicating them; a child already cached keeps its safe flag. Cached children that the list
	 * no longer holds (another account's, or unbound) are removed.
	 */
	public static ArrayList<Children> saveChildren(JSONArray jArray, ChildDao cDao)
			throws JSONException {
		ArrayList<Children> clist = new ArrayList<Children>();
		ArrayList<String> majors = new ArrayList<String>();
		for (int i = 0; i < jArray.length(); i++) {
			// A missing key makes getInt or getString throw, which stops the loop and leaves
			// earlier rows already written.
			JSONObject jsonObject = jArray.getJSONObject(i);
			Children cl = new Children();
			cl.setId(jsonObject.getInt("sid"));
			cl.setAvatar(jsonObject.getString("avatar"));
			cl.setBirthday(jsonObject.getString("birthday"));
			cl.setContacts(jsonObject.getString("contacts"));
			cl.setDistance(jsonObject.getString("contacts"));
			cl.setMajor(jsonObject.getString("major"));
			cl.setName(jsonObject.getString("name"));
			cl.setSex(jsonObject.getInt("sex"));
			cl.setTelphone(jsonObject.getString("telphone"));
			System.out.println(jsonObject.getString("master") + "master");
			cl.setMaster(jsonObject.getString("master"));
			cl.setUseTime(jsonObject.getString("useTime"));
			// The old row must be read before delChild removes it, or its safe flag would be lost.
			Children old = cDao.queryChildById(cl.getMajor());
			if (old != null) {
				cl.setSafe(old.getSafe());
			}
			cDao.delChild(cl.getMajor());
			cDao.addChild(cl);
			clist.add(cl);
			majors.add(cl.getMajor());
		}
		List<Children> cached = cDao.queryAllCHName();
		// A null result from queryAllCHName is treated as nothing to prune.
		for (int i = 0; cached != null && i < cached.size(); i++) {
			if (!majors.contains(cached.get(i).getMajor())) {
				cDao.delChild(cached.get(i).getMajor());
			}
		}
		return clist;
	}

	@SuppressLint("NewApi")
	private void checkIsAble() {
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "该设备不支持BLE", Toast.LENGTH_SHORT).show();
			finish();
		}
		// 初始化
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "该设备不支持蓝牙", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// 开启一个线程处理蓝牙
			new Thread(new Runnable() {
				public void run() {
					if (!mBluetoothAdapter.isEnabled()) {
						// enable() only starts turning Bluetooth on. The sleep gives it time to
						// finish; if it is still off afterwards, scanLeDevice does nothing.
						mBluetoothAdapter.enable();
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// A screen left during the wait has already run onDestroy, so no scan starts.
					if (!isDestroyed())
					scanLeDevice(true);
				}
			}).start();
		}
	}

	@SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) {
		// While Bluetooth is off, both starting and stopping are skipped.
		if (mBluetoothAdapter.isEnabled()) {
			if (enable) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	// Device scan callback.
	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Scan callbacks do not arrive on the main thread, so the adapter is updated through
			// runOnUiThread. Records that yield no iBeacon are ignored.
			final iBeaconClass.iBeacon ibeacon = iBeaconClass.fromScanData(device, rssi,
					scanRecord);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (ibeacon != null) {
						// minor 编码体温，显示时保留前 4 个字符
						String tp = String.valueOf(Double.valueOf(ibeacon.minor) / 256.0 / 2.0);
						tp = tp.substring(0, Math.min(4, tp.length()));
						// The key is the beacon's major as a String, the same form saveChildren
						// stores for each child.
						claAdapter.setchild(String.valueOf(ibeacon.major),
								tp+"℃");
						claAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without an adapter (no Bluetooth) no scan was started.
		if (mBluetoothAdapter != null)
		scanLeDevice(false);
	}


	public void onClick(View v) {
		// Stops the scan before closing so the callback no longer touches this activity's views.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		finish();
	}
	public void onRefresh() {
		// This clears only the device adapter; the list view shows claAdapter, so the child rows
		// are unaffected.
		mLeDeviceListAdapter.clear();
		mLeDeviceListAdapter.notifyDataSetChanged();
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
			// The event still goes on to super after finish().
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
}
