/*
 * Stand-in for a child's safety bracelet (a device, which can't be had here): it builds the
 * iBeacon advertisement a bracelet sends (proximity UUID, major, minor, tx power) and hands it to
 * the LE scan callbacks that Robolectric's Bluetooth adapter holds, as the phone's Bluetooth stack
 * would on hearing it. The minor carries the temperature (degrees * 512, power in the low byte),
 * or 65535 when a temperature test starts.
 */
package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

public class Bracelet {
	private static final byte[] PROXIMITY_UUID = { (byte) 0xfd, (byte) 0xa5, 0x06, (byte) 0x93,
			(byte) 0xa4, (byte) 0xe2, 0x4f, (byte) 0xb1, (byte) 0xaf, (byte) 0xcf, (byte) 0xc6,
			(byte) 0xeb, 0x07, 0x64, 0x78, 0x25 };
	private static final int TX_POWER = -59;

	private final int major;
	private final BluetoothDevice device;

	public Bracelet(int major) {
		this.major = major;
		device = adapter().getRemoteDevice(
				String.format("C4:BE:84:00:%02X:%02X", (major >> 8) & 0xff, major & 0xff));
	}

	/**
	 * The advertisement: the flags structure, then Apple's manufacturer data with the iBeacon
	 * fields.
	 */
	public byte[] record(int minor) {
		byte[] r = new byte[30];
		r[0] = 0x02;
		r[1] = 0x01;
		r[2] = 0x06;
		r[3] = 0x1a;
		r[4] = (byte) 0xff;
		r[5] = 0x4c;
		r[6] = 0x00;
		r[7] = 0x02;
		r[8] = 0x15;
		System.arraycopy(PROXIMITY_UUID, 0, r, 9, 16);
		r[25] = (byte) (major >> 8);
		r[26] = (byte) major;
		r[27] = (byte) (minor >> 8);
		r[28] = (byte) minor;
		r[29] = (byte) TX_POWER;
		return r;
	}

	/**
	 * Sends one advertisement, heard at the given signal strength, to every LE scan now running.
	 */
	public void advertise(int minor, int rssi) {
		BluetoothAdapter adapter = adapter();
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter).getLeScanCallbacks())) {
			// Each callback runs inside this call on the calling thread, once per call. On
			// Android, the Bluetooth stack delivers scan results asynchronously, not inside
			// another caller's method.
			callback.onLeScan(device, rssi, record(minor));
		}
	}

	private static BluetoothAdapter adapter() {
		Context context = RuntimeEnvironment.getApplication();
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}
}
