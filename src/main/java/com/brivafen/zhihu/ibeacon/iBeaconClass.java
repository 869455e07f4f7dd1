/*
 * fromScanData walks the advertisement bytes once and returns on the first matching manufacturer
 * structure. If no structure matches, it returns null. The nested iBeacon class is a public-field
 * record that it fills.
 */
package com.brivafen.zhihu.ibeacon;

import android.bluetooth.BluetoothDevice;

/**
 * 解析 BLE 广播中的 iBeacon 数据（厂商数据 0x02 0x15 之后：16 字节 UUID、major、minor、发射功率）
 */
public class iBeaconClass {

	public static class iBeacon {
		public String name;
		public int major;
		public int minor;
		public String proximityUuid;
		public String bluetoothAddress;
		public int txPower;
		public int rssi;
	}

	/**
	 * 返回广播中的 iBeacon；不是 iBeacon 广播时返回 null
	 */
	public static iBeacon fromScanData(BluetoothDevice device, int rssi, byte[] scanData) {
		if (scanData == null) {
			return null;
		}
		// 逐个查看广播的 AD 结构：长度、类型、数据
		int i = 0;
		// Stops at a zero length byte, which ends the data, or when no type byte is left.
		while (i + 1 < scanData.length && scanData[i] != 0) {
			int length = scanData[i] & 0xff;
			int type = scanData[i + 1] & 0xff;
			// start is the first data byte. A match needs length 26, which is 1 type byte plus 2
			// company bytes, 2 prefix bytes and 21 beacon bytes. It also needs start+25 within the
			// array, so that indexes start through start+24 exist.
			int start = i + 2;
			// 厂商数据：公司号 2 字节，然后 0x02 0x15 和 21 字节的 iBeacon 内容
			if (type == 0xff && length >= 26 && start + 25 <= scanData.length
					&& scanData[start + 2] == 0x02 && scanData[start + 3] == 0x15) {
				iBeacon beacon = new iBeacon();
				StringBuilder uuid = new StringBuilder();
				for (int j = 0; j < 16; j++) {
					// Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 hex grouping.
					if (j == 4 || j == 6 || j == 8 || j == 10) {
						uuid.append('-');
					}
					uuid.append(String.format("%02x", scanData[start + 4 + j] & 0xff));
				}
				beacon.proximityUuid = uuid.toString();
				// major and minor are big-endian unsigned values; for example, bytes 0x01 0x02
				// give 258.
				beacon.major = ((scanData[start + 20] & 0xff) << 8) | (scanData[start + 21] & 0xff);
				beacon.minor = ((scanData[start + 22] & 0xff) << 8) | (scanData[start + 23] & 0xff);
				// txPower keeps the byte's sign; for example, 0xC5 becomes -59.
				beacon.txPower = scanData[start + 24];
				beacon.rssi = rssi;
				if (device != null) {
					beacon.bluetoothAddress = device.getAddress();
					beacon.name = device.getName();
				}
				return beacon;
			}
			// Skips the length byte plus length bytes to reach the next structure.
			i += length + 1;
		}
		return null;
	}
}
