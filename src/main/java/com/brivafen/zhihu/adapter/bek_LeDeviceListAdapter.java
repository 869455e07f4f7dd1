/*
 * Lists scanned beacons in two sections, bound and unbound, each led by a header row. A new device
 * counts as bound when its major value matches the id of a saved name. Bound devices are inserted
 * at the front of the backing list, and unbound ones are appended. The two counters track where
 * the second header falls, so getCount, getItemViewType, getItem and getView all depend on the
 * list and the counters being updated together in addDevice and reset together in clear.
 */
package com.brivafen.zhihu.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.domain.SHName;
import com.brivafen.zhihu.ibeacon.iBeaconClass;
import com.brivafen.zhihu.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class bek_LeDeviceListAdapter extends BaseAdapter {

	private static final int TYPE_TOP = 1;
	private static final int TYPE_MAIN = 0;
	private static final int TYPE_COUNT = 2;
	private ArrayList<iBeaconClass.iBeacon> mLeDevices;
	private LayoutInflater mInflator;
	private Activity mContext;
	/**
	 * Adapter position of the "unbound" header. Both counters move in step, so this always equals
	 * indexBind + 1.
	 */
	private int indexUnbind = 1;
	/**
	 * Number of bound devices, which is also the list index where the next bound device is
	 * inserted.
	 */
	private int indexBind = 0;
	private BraceletDao dao;
	private List<SHName> lists;

	public bek_LeDeviceListAdapter(Activity c) {
		super();
		this.mContext = c;
		mLeDevices = new ArrayList<iBeaconClass.iBeacon>();
		mInflator = mContext.getLayoutInflater();
		dao = BraceletDao.getInstance(c);
		lists = dao.queryAllSHName();
	}

	public void addDevice(iBeaconClass.iBeacon device) {
		if (device == null)
			return;
		for (int i = 0; i < mLeDevices.size(); i++) {
			String btAddress = mLeDevices.get(i).bluetoothAddress;
			// A known address is replaced in place, so the device keeps its section and the
			// counters stay put. The bound check below runs only for first sightings.
			if (btAddress.equals(device.bluetoothAddress)) {
				mLeDevices.add(i + 1, device);
				mLeDevices.remove(i);
				return;
			}
		}
		if (lists != null && lists.size() != 0) {
			for (int j = 0; j < lists.size(); j++) {
				if (lists.get(j).getId() == device.major) {
					// Insertion example: after two bound devices and one unbound, the list is [B0,
					// B1, U0], indexBind is 2 and indexUnbind is 3.
					mLeDevices.add(indexBind++, device);
					indexUnbind++;
					return;
				}
			}
		}
		mLeDevices.add(device); // 未绑定
	}

	public iBeaconClass.iBeacon getDevice(int position) {
		return mLeDevices.get(position);
	}

	public void clear() {
		lists = dao.queryAllSHName();
		if (mLeDevices.size() > 0)
			mLeDevices.clear();
		indexUnbind = 1;
		indexBind = 0;
	}

	@Override
	public int getCount() {
		// The two extra rows are the headers. An empty list shows no rows at all, not even the
		// headers.
		return mLeDevices.size() == 0 ? 0 : mLeDevices.size() + 2;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * Both headers use TYPE_TOP, and getViewTypeCount reports two types. A recycled view is
	 * therefore always of the matching kind, and the holder fields read in getView are the ones
	 * that were filled.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position == 0 || position == indexUnbind) {
			return TYPE_TOP;
		}
		return TYPE_MAIN;
	}

	/**
	 * Returns null for header rows. Rows above the second header skip one header, and rows below
	 * it skip two. With [B0, B1, U0] and indexUnbind 3, positions 1 and 2 map to 0 and 1, and
	 * position 4 maps to 2.
	 */
	@Override
	public iBeaconClass.iBeacon getItem(int i) {
		iBeaconClass.iBeacon device = null;
		if (i == 0 || i == indexUnbind) {
		} else {
			if (i < indexUnbind) {
				i = i - 1;
			} else {
				i = i - 2;
			}
			device = mLeDevices.get(i);
		}
		return device;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		int type = getItemViewType(position);

		if (view == null) {
			viewHolder = new ViewHolder();
			switch (type) {
			case TYPE_MAIN:
				view = mInflator.inflate(R.layout.item_device, null);
				viewHolder.deviceName = (TextView) view
						.findViewById(R.id.device_name);
				viewHolder.devicePower = (TextView) view
						.findViewById(R.id.device_power);
				viewHolder.deviceDistance = (TextView) view
						.findViewById(R.id.device_distance);
				viewHolder.deviceTemp = (TextView) view
						.findViewById(R.id.device_temp);
				break;

			case TYPE_TOP:
				view = mInflator.inflate(R.layout.item_type_top, null);
				viewHolder.deviceName = (TextView) view
						.findViewById(R.id.type_text);
				break;
			}
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		switch (type) {
		case TYPE_MAIN:
			iBeaconClass.iBeacon device = getItem(position);
			// Unnamed devices show their major number with a number prefix. A matching saved name
			// replaces both the number and the prefix.
			String deviceName =device.major+"";
			String bh="编号:";
			for (SHName s : lists) {
				if(s.getId()==device.major){
					deviceName=s.getName();
					bh="";
					break;
				}
			}
			if (!TextUtils.isEmpty(deviceName)) {
				viewHolder.deviceName.setText(bh+deviceName);
			} else {
				viewHolder.deviceName.setText("unknow");
			}
			viewHolder.devicePower.setText(" 电量"+CommonUtils.getPower(device.minor));
			viewHolder.deviceDistance.setText("距离"+CommonUtils.getDistance(device.rssi));
			// Temperature is minor / 256 / 2 in integer division, so minor 20480 shows 40.
			viewHolder.deviceTemp.setText("  温度:"+device.minor / 256 / 2);
			break;
		case TYPE_TOP:
			// The same header layout serves both sections. The position decides which label and
			// color it gets, green for bound and red for unbound.
			if (position == 0) {
				viewHolder.deviceName.setText("绑定");
				viewHolder.deviceName.setTextColor(mContext.getResources()
						.getColor(R.color.green));
			} else if (position == indexUnbind) {
				viewHolder.deviceName.setText("未绑定");
				viewHolder.deviceName.setTextColor(mContext.getResources()
						.getColor(R.color.red));
			}
			break;
		}
		return view;
	}

	static class ViewHolder {
		TextView deviceName;
		TextView devicePower;
		TextView deviceTemp;
		TextView deviceDistance;
	}
}
