/*
 * Adapts scanned beacons into full-screen Gallery pages, one per unique Bluetooth address, each
 * showing a name, a temperature and a row of six dots for proximity. Callers feed devices through
 * addDevice and call clearDatas to start a new round, which also reloads the saved names from
 * BraceletDao. getView resolves each beacon's label by matching its major value against those
 * saved names, and maps its signal strength to a dot count with getDistance.
 */
package com.brivafen.zhihu.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.domain.SHName;
import com.brivafen.zhihu.ibeacon.iBeaconClass;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class bek_ChildrenAdapter extends BaseAdapter {
	/**
	 * Scanned beacons in display order, with at most one entry per bluetoothAddress as long as
	 * every device goes through addDevice.
	 */
	private ArrayList<iBeaconClass.iBeacon> mLeDevices;
	private LayoutInflater inflater;
	private Activity activity;
	private int screenHeight, screenWidth;
	private BraceletDao dao;
	/**
	 * Saved names keyed by id. They are compared with a beacon's major value and reloaded only by
	 * the constructor and clearDatas.
	 */
	public List<SHName> lists;

	public bek_ChildrenAdapter(Activity activity, int h, int w) {
		super();
		this.activity = activity;
		mLeDevices = new ArrayList<>();
		this.screenHeight = h;
		this.screenWidth = w;
		inflater = activity.getLayoutInflater();
		dao = BraceletDao.getInstance(activity);
		lists=dao.queryAllSHName();
	}

	public void addDevice(iBeaconClass.iBeacon device) {
		if (device == null)
			return;
		// A device already listed under the same address is replaced at its old index: inserting
		// at i + 1 and then removing i leaves the new entry at i, so its page keeps its place.
		for (int i = 0; i < mLeDevices.size(); i++) {
			String btAddress = mLeDevices.get(i).bluetoothAddress;
			if (btAddress.equals(device.bluetoothAddress)) {
				mLeDevices.add(i + 1, device);
				mLeDevices.remove(i);
				return;
			}
		}
		mLeDevices.add(device);
	}
	
	public void clearDatas(){
		if(mLeDevices.size()>0)
			mLeDevices.clear();
		// Reloading here lets names saved since the last round show up on the next getView pass.
		lists=dao.queryAllSHName();
	}

	public iBeaconClass.iBeacon getDevice(int position) {
		return mLeDevices.get(position);
	}

	@Override
	public int getCount() {
		return mLeDevices != null ? mLeDevices.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mLeDevices != null ? mLeDevices.get(position) : 0;
	}

	@Override
	public long getItemId(int position) {
		return mLeDevices != null ? position : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gallery_items, null);
			viewHolder = new ViewHolder();
			viewHolder.tvname = (TextView) convertView
					.findViewById(R.id.tv_gallery_itmes_name);

			viewHolder.temperature = (TextView) convertView
					.findViewById(R.id.tv_gallery_items_Temperature);
			viewHolder.distance = (TextView) convertView
					.findViewById(R.id.tv_gallery_itmes_Distance);
			viewHolder.state = (TextView) convertView
					.findViewById(R.id.tv_gallery_items_State);

			viewHolder.pot1 = (ImageView) convertView.findViewById(R.id.pot1);
			viewHolder.pot2 = (ImageView) convertView.findViewById(R.id.pot2);
			viewHolder.pot3 = (ImageView) convertView.findViewById(R.id.pot3);
			viewHolder.pot4 = (ImageView) convertView.findViewById(R.id.pot4);
			viewHolder.pot5 = (ImageView) convertView.findViewById(R.id.pot5);
			viewHolder.pot6 = (ImageView) convertView.findViewById(R.id.pot6);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		iBeaconClass.iBeacon device = mLeDevices.get(position);
		// The label falls back to the advertised name, or to "" when that name is null or empty. A
		// saved name whose id equals major overrides it, and the first match wins.
		String deviceName = TextSting(device.name);
		for (SHName s : lists) {
			if(s.getId()==device.major){
				deviceName=s.getName();
				break;
			}
		}
		viewHolder.tvname.setText(deviceName);
		// The temperature is taken from minor with integer division, and ".02" is appended as
		// text. For example, minor 20480 gives 20480 / 256 = 80, then 80 / 2 = 40, so the page
		// shows "40.02".
		viewHolder.temperature.setText(device.minor / 256 / 2 + ".02"); // 温度
		int rssi = getDistance(device.rssi);
		// Only levels 1, 3 and 5 are handled, lighting one, three or five red dots. A level of 0
		// matches no case and leaves the dots and the distance text as they were.
		switch (rssi) {
		case 1:
			viewHolder.pot1.setBackgroundResource(R.drawable.pot_red);
			viewHolder.pot2.setBackgroundResource(R.drawable.pot_bg);
			viewHolder.pot3.setBackgroundResource(R.drawable.pot_bg);
			viewHolder.pot4.setBackgroundResource(R.drawable.pot_bg);
			viewHolder.pot5.setBackgroundResource(R.drawable.pot_bg);
			viewHolder.pot6.setBackgroundResource(R.drawable.pot_bg);
			viewHolder.distance.setText("宝贝离您较远，请注意");
			break;
		case 3:
			viewHolder.pot1.setBackgroundResource(R.drawable.pot_red);
			viewHolder.pot2.setBackgroundResource(R.drawable.pot_red);
			viewHolder.pot3.setBackgroundResource(R.drawable.pot_red);
			viewHolder.pot4.setBackgroundResource(R.drawable.pot_bg);
			viewHolder.pot5.setBackgroundResource(R.drawable.pot_bg);
			viewHolder.pot6.setBackgroundResource(R.drawable.pot_bg);
			viewHolder.distance.setText("宝贝离您较适中，请注意");
			break;

		case 5:
			viewHolder.pot1.setBackgroundResource(R.drawable.pot_red);
			viewHolder.pot2.setBackgroundResource(R.drawable.pot_red);
			viewHolder.pot3.setBackgroundResource(R.drawable.pot_red);
			viewHolder.pot4.setBackgroundResource(R.drawable.pot_red);
			viewHolder.pot5.setBackgroundResource(R.drawable.pot_red);
			viewHolder.pot6.setBackgroundResource(R.drawable.pot_bg);
			viewHolder.distance.setText("宝贝离您较近，请注意");
			break;
		}
		// Each page is sized from the screen values passed to the constructor, 20 pixels wider
		// than the given width. The params are reapplied on every call, so recycled views get them
		// too.
		Gallery.LayoutParams myGalleryLayoutParams = new Gallery.LayoutParams(
				(int) (screenWidth + 20), (int) (screenHeight));
		convertView.setLayoutParams(myGalleryLayoutParams);
		return convertView;
	}

	/**
	 * Buckets the magnitude of an RSSI value into 5 (near), 3 (middle), 1 (far) or 0 (no bucket).
	 * For example, -60 becomes 60 and returns 3.
	 */
	public int getDistance(int rssiInt) {
		int rssi = 0;
		String rs = String.valueOf(rssiInt);
		// The sign is dropped by a round trip through BigInteger and back to int. Negative and
		// positive readings of the same size therefore fall into the same bucket.
		BigInteger b = new BigInteger(rs);
		String str = b.abs().toString();
		int x = Integer.valueOf(str);
		if (x >= 20 && x <= 45) {
			rssi = 5;
		} else if (x >= 50 && x <= 80) {
			rssi = 3;
		} else if (x >= 80) {
			rssi = 1;
		}
		return rssi;
	}

	private String TextSting(String string) {

		if (TextUtils.isEmpty(string)) {
			return "";
		} else {
			return string;
		}
	}

	static class ViewHolder {
		TextView tvname, temperature, distance, state;
		ImageView pot1, pot2, pot3, pot4, pot5, pot6;
		TextView tvGalleryItemsExtra;
	}
}
