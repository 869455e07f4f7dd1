/*
 * Shows scanned iBeacon devices as full-screen Gallery pages, one per Bluetooth address, each with
 * a name, a temperature and a six-dot distance gauge. addDevice inserts or replaces devices in
 * mLeDevices, and getView reads them by position. Display names come from SHName records that are
 * loaded from BraceletDao when the adapter is created and again in clearDatas, and they are
 * matched against each device's major; unmatched devices use their own name. Neither clearDatas
 * nor addDevice notifies, so the caller must call notifyDataSetChanged after them.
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

public class ChildrenAdapter extends BaseAdapter {

	private Activity ac;

	private ArrayList<iBeaconClass.iBeacon> mLeDevices;

	/**
	 * Name records that clearDatas reloads; getView scans them in order for each page.
	 */
	public List<SHName> lists;

	private int screenHeight, screenWidth;
	private BraceletDao dao;

	public ChildrenAdapter(Activity ac, int screenHeight, int screenWidth) {
		this.ac = ac;
		mLeDevices = new ArrayList<iBeaconClass.iBeacon>();

		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
		inflater = ac.getLayoutInflater();
		dao = BraceletDao.getInstance(ac);
		lists = dao.queryAllSHName();
	}

	/**
	 * 
	 * Add a new iBeacon device to the list, delete the old data device
	 * information if it already exists.
	 */
	public void addDevice(iBeaconClass.iBeacon device) {
		if (device != null) {
			// A device with a known address replaces the old entry at the same index, which keeps
			// the gallery order. Example: with A,B,C and a new B, adding at index 2 gives
			// A,B,B',C, and removing index 1 leaves A,B',C.
			for (int i = 0; i < mLeDevices.size(); i++) {
				String btAddress = mLeDevices.get(i).bluetoothAddress;
				if (btAddress.equals(device.bluetoothAddress)) {
					mLeDevices.add(i + 1, device);
					mLeDevices.remove(i);
					return;
				}
			}

			// Unknown addresses go to the end.
			mLeDevices.add(device);
		}
	}

	public void clearDatas() {
		if (mLeDevices.size() > 0) {
			mLeDevices.clear();
		}
		// Reloading the names lets renamed or newly bound wristbands show from the next scan.
		lists = dao.queryAllSHName();
	}

	@Override
	public int getCount() {
		return mLeDevices != null ? mLeDevices.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mLeDevices != null ? mLeDevices.get(position) : 0;
	}

	public iBeaconClass.iBeacon getDevice(int position) {
		return mLeDevices.get(position);
	}

	/**
	 * Assigned in the constructor from the activity's inflater.
	 */
	private LayoutInflater inflater;

	static class ViewHolder {

		TextView tvname;
		TextView temperature;
		TextView distance;
		TextView state;
		TextView tv_gl_it_tr;
		ImageView pot1;
		ImageView pot2;
		ImageView pot3;
		ImageView pot4;
		ImageView pot5;
		ImageView pot6;

	}

	@Override
	public long getItemId(int position) {
		return mLeDevices != null ? position : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gallery_items, null);
			holder = new ViewHolder();
			holder.tvname = (TextView) convertView
					.findViewById(R.id.tv_gallery_itmes_name);
			holder.temperature = (TextView) convertView
					.findViewById(R.id.tv_gallery_items_Temperature);
			holder.distance = (TextView) convertView
					.findViewById(R.id.tv_gallery_itmes_Distance);
			holder.state = (TextView) convertView
					.findViewById(R.id.tv_gallery_items_State);
			holder.pot1 = (ImageView) convertView.findViewById(R.id.pot1);
			holder.pot2 = (ImageView) convertView.findViewById(R.id.pot2);
			holder.pot3 = (ImageView) convertView.findViewById(R.id.pot3);
			holder.pot4 = (ImageView) convertView.findViewById(R.id.pot4);
			holder.pot5 = (ImageView) convertView.findViewById(R.id.pot5);
			holder.pot6 = (ImageView) convertView.findViewById(R.id.pot6);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		iBeaconClass.iBeacon device = mLeDevices.get(position);
		String name = TextSting(device.name);

		// A stored name for a matching major overrides the device's broadcast name.
		for (SHName n : lists) {
			if (n.getId() == device.major) {
				name = n.getName();
				break;
			}
		}
		holder.tvname.setText(name);
		// Minor is divided by 256 and then by 2 in integer arithmetic, and ".02" is appended as
		// text. For example, minor 18432 gives 72, then 36, shown as "36.02".
		holder.temperature.setText(device.minor / 256 / 2 + ".02");
		int distance = getDistance(device.rssi);
		// Levels 5, 3 and 1 light five, three and one of the six dots. Level 0 matches no case and
		// leaves the dots and the distance text unchanged.
		switch (distance) {
		case 5:
			holder.pot1.setBackgroundResource(R.drawable.pot_red);
			holder.pot2.setBackgroundResource(R.drawable.pot_red);
			holder.pot3.setBackgroundResource(R.drawable.pot_red);
			holder.pot4.setBackgroundResource(R.drawable.pot_red);
			holder.pot5.setBackgroundResource(R.drawable.pot_red);
			holder.pot6.setBackgroundResource(R.drawable.pot_bg);
			holder.distance.setText("宝贝离您较近，请注意");
			break;
		case 3:
			holder.pot1.setBackgroundResource(R.drawable.pot_red);
			holder.pot2.setBackgroundResource(R.drawable.pot_red);
			holder.pot3.setBackgroundResource(R.drawable.pot_red);
			holder.pot4.setBackgroundResource(R.drawable.pot_bg);
			holder.pot5.setBackgroundResource(R.drawable.pot_bg);
			holder.pot6.setBackgroundResource(R.drawable.pot_bg);
			holder.distance.setText("宝贝离您较适中，请注意");
			break;
		case 1:
			holder.pot1.setBackgroundResource(R.drawable.pot_red);
			holder.pot2.setBackgroundResource(R.drawable.pot_bg);
			holder.pot3.setBackgroundResource(R.drawable.pot_bg);
			holder.pot4.setBackgroundResource(R.drawable.pot_bg);
			holder.pot5.setBackgroundResource(R.drawable.pot_bg);
			holder.pot6.setBackgroundResource(R.drawable.pot_bg);
			holder.distance.setText("宝贝离您较远，请注意");
			break;
		default:
			break;
		}
		// Each page is sized to the screen height and is 20 pixels wider than the screen.
		convertView.setLayoutParams(new Gallery.LayoutParams(screenWidth + 20,
				screenHeight));

		return convertView;
	}

	public int getDistance(int rssi) {
		// The absolute value of rssi goes through BigInteger and back to int. A value from 20 to
		// 45 gives 5, and a value from 50 to 80 gives 3, because 80 hits this branch first. A
		// value above 80 gives 1, and anything else, such as 10 or 47, gives 0. Example: rssi -60
		// becomes 60 and level 3.
		int distance = 0;
		String rs = String.valueOf(rssi);
		BigInteger b = new BigInteger(rs);
		String str = b.abs().toString();
		int x = Integer.valueOf(str).intValue();
		if (x >= 20 && x <= 45) {
			distance = 5;
		} else if (x >= 50 && x <= 80) {
			distance = 3;
		} else if (x >= 80) {
			distance = 1;
		}
		return distance;
	}

	/**
	 * Null or empty becomes "", so the fallback name is never null.
	 */
	private String TextSting(String str) {

		return TextUtils.isEmpty(str) ? "" : str;
	}

}
