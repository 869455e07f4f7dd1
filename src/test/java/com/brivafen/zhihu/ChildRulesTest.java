/*
 * Tests the rules beneath finding and adding a child: reading beacon fields out of a scan record,
 * how the two scan-list adapters group what they are given, the local child cache, and the order
 * of the child form's checks. The scan-list tests store bracelet names in BraceletDao under a
 * major and build beacons with the beacon helper, so one major ties a stored name to a beacon. The
 * form test drives AddChild through submit. Each submit clicks the submit view and compares the
 * latest toast. The test then fills just the field that toast asked for.
 */
package com.brivafen.zhihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.DatePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivafen.zhihu.activity.AddChild;
import com.brivafen.zhihu.adapter.LeDeviceListAdapter;
import com.brivafen.zhihu.adapter.bek_LeDeviceListAdapter;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.db.ChildDao;
import com.brivafen.zhihu.domain.Children;
import com.brivafen.zhihu.domain.SHName;
import com.brivafen.zhihu.ibeacon.iBeaconClass;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules under finding and adding: reading an advertisement, the scan list's rows, and the
 * order in which the child form reports a missing field.
 */
public class ChildRulesTest extends AppTest {

	@Test
	public void iBeaconFieldsAreReadOnlyFromAnIBeaconAdvertisement() {
		// The device only supplies the address, which the parsed beacon must carry back unchanged.
		BluetoothDevice device = ChildJobsTest.adapter().getRemoteDevice("C4:BE:84:00:27:11");
		byte[] record = { 0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15,
				(byte) 0xfd, (byte) 0xa5, 0x06, (byte) 0x93, (byte) 0xa4, (byte) 0xe2, 0x4f, (byte) 0xb1,
				(byte) 0xaf, (byte) 0xcf, (byte) 0xc6, (byte) 0xeb, 0x07, 0x64, 0x78, 0x25,
				0x27, 0x11, 0x4a, 0x14, (byte) 0xc5, 0x00, 0x00 };
		// The rssi argument is copied onto the beacon as given, while major, minor, txPower and
		// the UUID all come from the record.
		iBeaconClass.iBeacon beacon = iBeaconClass.fromScanData(device, -63, record);
		assertEquals(10001, beacon.major);
		assertEquals(18964, beacon.minor);
		assertEquals(-59, beacon.txPower);
		assertEquals(-63, beacon.rssi);
		assertEquals("fda50693-a4e2-4fb1-afcf-c6eb07647825", beacon.proximityUuid);
		assertEquals("C4:BE:84:00:27:11", beacon.bluetoothAddress);

		// Each record below must give null rather than throw: one holding only a name, one with
		// byte 7 changed, one cut to its first 20 bytes, and no record at all.
		byte[] nameOnly = { 0x02, 0x01, 0x06, 0x05, 0x09, 'b', 'a', 'n', 'd', 0x00 };
		assertNull(iBeaconClass.fromScanData(device, -63, nameOnly));
		// A clone, so the cut copy below is taken from the unchanged record and differs from it
		// only in length.
		byte[] otherManufacturerData = record.clone();
		otherManufacturerData[7] = 0x10;
		assertNull(iBeaconClass.fromScanData(device, -63, otherManufacturerData));
		byte[] cut = new byte[20];
		System.arraycopy(record, 0, cut, 0, 20);
		assertNull(iBeaconClass.fromScanData(device, -63, cut));
		assertNull(iBeaconClass.fromScanData(device, -63, null));
	}

	@Test
	public void scanListPutsBoundBraceletsUnderTheFirstTitleAndOthersUnderTheSecond() {
		// A beacon counts as bound when a name is stored under its major, so majors 1 and 2 are
		// bound and 3 and 4 are not.
		BraceletDao dao = BraceletDao.getInstance(app);
		dao.addName(name(1, "小明"));
		dao.addName(name(2, "小红"));
		LeDeviceListAdapter adapter = new LeDeviceListAdapter(
				Robolectric.buildActivity(android.app.Activity.class).setup().get());
		iBeaconClass.iBeacon boundFirst = beacon(1);
		iBeaconClass.iBeacon free = beacon(3);
		adapter.addDevice(boundFirst);
		adapter.addDevice(free);
		adapter.addDevice(beacon(2));
		adapter.addDevice(beacon(4));
		// Same major as free, and so the same address; the list keeps this object in free's row
		// instead of adding a row.
		iBeaconClass.iBeacon freeAgain = beacon(3);
		adapter.addDevice(freeAgain);
		// A null device adds no row.
		adapter.addDevice(null);

		// Six rows: a title, the two bound beacons in the order added, a second title, then the
		// two unbound ones labelled by major.
		assertEquals(6, adapter.getCount());
		String[] rows = { "绑定", "小明", "小红", "未绑定", "编号:3", "编号:4" };
		for (int i = 0; i < rows.length; i++) {
			// Title rows at positions 0 and 3 keep their text in type_text, beacon rows in
			// device_name.
			int id = i == 0 || i == 3 ? R.id.type_text : R.id.device_name;
			assertEquals(rows[i], ((TextView) adapter.getView(i, null, new FrameLayout(app)).findViewById(id))
					.getText().toString());
		}
		// Title rows have no item behind them.
		assertNull(adapter.getItem(3));
		assertSame(boundFirst, adapter.getItem(1));
		assertSame(freeAgain, adapter.getItem(4));

		adapter.clear();
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void otherScanListPutsTheFirstBoundBraceletUnderTheFirstTitle() {
		// Only major 1 is named, so this list has one bound and one unbound beacon, four rows in
		// all.
		BraceletDao.getInstance(app).addName(name(1, "小明"));
		bek_LeDeviceListAdapter adapter = new bek_LeDeviceListAdapter(
				Robolectric.buildActivity(android.app.Activity.class).setup().get());
		adapter.addDevice(beacon(1));
		adapter.addDevice(beacon(3));
		String[] rows = { "绑定", "小明", "未绑定", "编号:3" };
		for (int i = 0; i < rows.length; i++) {
			int id = i == 0 || i == 2 ? R.id.type_text : R.id.device_name;
			assertEquals(rows[i], ((TextView) adapter.getView(i, null, new FrameLayout(app)).findViewById(id))
					.getText().toString());
		}
	}

	@Test
	public void cachedChildKeepsItsDistanceAndUseTime() {
		Children child = new Children();
		child.setMajor("10001");
		child.setDistance("近");
		child.setUseTime("12");
		// The child is keyed by its major as a string; distance and use time must survive the
		// write and the read back.
		ChildDao.getInstance(app).addChild(child);
		Children read = ChildDao.getInstance(app).queryChildById("10001");
		assertEquals("近", read.getDistance());
		assertEquals("12", read.getUseTime());
	}

	@Test
	public void childFormReportsTheFirstMissingFieldAndAFailedUpload() throws Exception {
		String phone = newPhone();
		register(phone, "secret1");
		logIn(phone, "secret1");
		int major = freeBracelet();
		ChildJobsTest.takePhoto(Robolectric.buildActivity(AddChild.class,
				new Intent().putExtra("major", String.valueOf(major))).setup().get(), R.id.img_add_child_head_image);
		AddChild add = Robolectric.buildActivity(AddChild.class,
				new Intent().putExtra("major", String.valueOf(major))).setup().get();
		// Each submit names only the first empty field, in the order name, birthday, contact,
		// contact phone, photo.
		submit(add, "请输入小孩姓名");
		ChildJobsTest.type(add, R.id.rl_ch_name, "小明");
		submit(add, "请填写选择小孩生日");
		// Confirming the date dialog with its preset date fills the birthday; idling the main
		// looper runs the dialog's callback before the next submit.
		add.findViewById(R.id.rl_ch_brthday).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		submit(add, "请填写联系人");
		ChildJobsTest.type(add, R.id.rl_ch_contacts, "妈妈");
		submit(add, "请填写联系人电话");
		ChildJobsTest.type(add, R.id.rl_ch_telphone, "13900000009");
		submit(add, "请给小孩拍照");
		ChildJobsTest.takePhoto(add, R.id.img_add_child_head_image);
		// Deleting the photo folder's files after the photo is taken leaves nothing to upload, so
		// the head image upload fails.
		for (java.io.File taken : new java.io.File("/sdcard/zhihu/image").listFiles()) {
			taken.delete();
		}
		// Clearing toasts keeps the last validation message from satisfying the wait below.
		ShadowToast.reset();
		add.findViewById(R.id.tv_add_child_submit).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("小孩添加失败 头像上传失败", ShadowToast.getTextOfLatestToast());
		// No child may reach the server when its photo upload fails.
		assertNull(server.child(major));
	}

	/**
	 * Only the latest toast is checked, so the form must show its message synchronously on the
	 * click.
	 */
	private static void submit(AddChild add, String missing) {
		add.findViewById(R.id.tv_add_child_submit).performClick();
		assertEquals(missing, ShadowToast.getTextOfLatestToast());
	}

	private static SHName name(int major, String name) {
		SHName n = new SHName();
		n.setId(major);
		n.setName(name);
		return n;
	}

	/**
	 * Minor and rssi are fixed. The address ends in the major, so majors 1 to 9 give distinct
	 * addresses and two beacons of one major share an address.
	 */
	private static iBeaconClass.iBeacon beacon(int major) {
		iBeaconClass.iBeacon beacon = new iBeaconClass.iBeacon();
		beacon.major = major;
		beacon.minor = 18964;
		beacon.rssi = -60;
		beacon.bluetoothAddress = "C4:BE:84:00:00:0" + major;
		return beacon;
	}
}
