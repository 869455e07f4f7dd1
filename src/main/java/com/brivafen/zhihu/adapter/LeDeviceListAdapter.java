/*
 * Lists scanned iBeacon devices in two sections, bound devices first and unbound ones after, each
 * introduced by a header row. A device counts as bound when its major equals the id of an SHName
 * record loaded from BraceletDao. Bound devices are kept at the front of mLeDevices, and indexBind
 * and indexUnbind track the split so that getCount, getItemViewType and getItem can map adapter
 * positions past the two headers. clear resets the list, the counters and the names together, and
 * neither clear nor addDevice notifies the view.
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

// Adapter for holding devices found through scanning.
public class LeDeviceListAdapter extends BaseAdapter {
	private ArrayList<iBeaconClass.iBeacon> mLeDevices;
	private LayoutInflater mInflator;
	private Activity mContext;
	/**
	 * Serves both as the number of view types and as the number of header rows that getCount adds.
	 */
	private static final int TYPE_COUNT = 2;
	private static final int TYPE_MAIN = 0;
	private static final int TYPE_TOP = 1;

	/**
	 * Adapter position of the unbound header, which stays equal to indexBind + 1.
	 */
	private int indexUnbind = 1;
	/**
	 * Number of bound devices, which is also the index in mLeDevices where the next bound device
	 * is inserted.
	 */
	private int indexBind = 0;
	private List<SHName> lists;
	private BraceletDao dao;

	public LeDeviceListAdapter(Activity c) {
		super();
		mContext = c;
		mLeDevices = new ArrayList<iBeaconClass.iBeacon>();
		mInflator = mContext.getLayoutInflater();
		dao = BraceletDao.getInstance(c);
		lists = dao.queryAllSHName();
	}

	public void addDevice(iBeaconClass.iBeacon device) {
		if (device != null) {
			for (int i = 0; i < mLeDevices.size(); i++) {
				String btAddress = mLeDevices.get(i).bluetoothAddress;
				// A device with a known address is replaced in place, so it keeps its section even
				// if its binding changed after it was first added.
				if (btAddress.equals(device.bluetoothAddress)) {
					mLeDevices.add(i + 1, device);
					mLeDevices.remove(i);
					return;
				}
			}
			// With no name records, every new device lands in the unbound section.
			if (lists == null || lists.size() == 0) {
				mLeDevices.add(device);
				return;
			}
			for (int j = 0; j < lists.size(); j++) {
				if (lists.get(j).getId() == device.major) {
					// Inserts the device at the end of the bound block and moves the unbound
					// header down by one.
					mLeDevices.add(indexBind++, device);
					indexUnbind++;

					return;
				}

			}
			mLeDevices.add(device);
		}
	}

	public iBeaconClass.iBeacon getDevice(int position) {
		return mLeDevices.get(position);
	}

	public void clear() {
		lists = dao.queryAllSHName();
		if (mLeDevices.size() > 0) {
			mLeDevices.clear();
		}
		// The counters return to the empty state: no bound devices, and the unbound header right
		// after the bound header.
		indexUnbind = 1;
		indexBind = 0;
	}

	@Override
	public int getCount() {
		// An empty list shows no headers; otherwise both headers are added, even when a section is
		// empty.
		return mLeDevices.size() == 0 ? 0 : mLeDevices.size() + TYPE_COUNT;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0 || position == indexUnbind) {
			return TYPE_TOP;
		}
		return TYPE_MAIN;
	}

	@Override
	public iBeaconClass.iBeacon getItem(int position) {
		int index = 0;

		iBeaconClass.iBeacon obj = null;

		// Example: two bound devices and one unbound device give indexUnbind 3 and five rows.
		// Positions 0 and 3 are headers, positions 1 and 2 map to devices 0 and 1, and position 4
		// maps to device 2.
		if (position == 0 || position == indexUnbind) {
			obj = null;
		} else {
			if (position < indexUnbind) {
				index = position - 1;
			} else {
				index = position - 2;

			}
			obj = mLeDevices.get(index);
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		// 获得当前itemView的类型
		int whichItemType = getItemViewType(position);
		ViewHolder viewHolder;

		if (view == null) {
			viewHolder = new ViewHolder();
			// Each type has its own layout, and because there are two view types the list recycles
			// header rows and device rows separately, so a holder always matches its layout.
			switch (whichItemType) {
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

		switch (whichItemType) {
		case TYPE_MAIN:
			iBeaconClass.iBeacon device = getItem(position);
			// The label falls back to a number built from major; a matching record replaces it and
			// drops the prefix.
			String deviceName = device.major + "";
			String bh = "编号:";
			for (SHName n : lists) {
				if (n.getId() == device.major) {
					deviceName = n.getName();
					bh = "";
					break;
				}

			}
			if (!TextUtils.isEmpty(deviceName))
				viewHolder.deviceName.setText(bh + deviceName);
			else
				viewHolder.deviceName.setText("unknow");
			viewHolder.devicePower.setText(" 电量"
					+ CommonUtils.getPower(device.minor));
			viewHolder.deviceDistance.setText("距离"
					+ CommonUtils.getDistance(device.rssi));
			// Integer temperature from minor; for example, minor 18432 gives 36.
			viewHolder.deviceTemp.setText("  温度:" + device.minor / 256 / 2);
			break;
		case TYPE_TOP:

			break;
		}
		// Position 0 is the green bound header, and indexUnbind is the red unbound header.
		if (whichItemType == TYPE_TOP) {
			if (position == 0) {
				viewHolder.deviceName.setText("绑定");
				viewHolder.deviceName.setTextColor(mContext.getResources()
						.getColor(R.color.green));
			} else if (position == indexUnbind) {
				viewHolder.deviceName.setText("未绑定");
				viewHolder.deviceName.setTextColor(mContext.getResources()
						.getColor(R.color.red));

			}

		}
		return view;
	}

	static class ViewHolder {
		TextView deviceName;
		TextView devicePower;
		TextView deviceDistance;
		TextView deviceTemp;

	}
}
