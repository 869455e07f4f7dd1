/*
 * Drives the scan screen with simulated bracelet advertisements after setting up accounts on the
 * server. The first test has one bracelet bound to the logged-in account and one free. It checks
 * how the list groups them and that repeated strong signals from the free one open AddChild
 * exactly once. The second test binds an already bound bracelet as a second guardian through
 * TwoBind, using the password read from the server's data file.
 */
package com.brivafen.zhihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivafen.zhihu.activity.AddChild;
import com.brivafen.zhihu.activity.DeviceScanActivity;
import com.brivafen.zhihu.activity.TwoBind;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stub.device.Bracelet;

/**
 * Finding a bracelet and binding it, new or as a second guardian.
 */
public class BindJobsTest extends AppTest {

	@Test
	public void scanListsBoundApartAndAStrongFreeBraceletOpensAddChild() throws Exception {
		String phone = newPhone();
		int mine = addChild(register(phone, "secret1"), "小明");
		logIn(phone, "secret1");
		int free = freeBracelet();

		DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
		// An advertisement sent before the scan callback is registered would reach nobody, so the
		// test waits for the scan to start.
		waitFor(() -> !shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		new Bracelet(mine).advertise(18964, -60);
		// At the weaker signal the free bracelet is only listed; the screen stays open.
		new Bracelet(free).advertise(18964, -90);
		ListView list = (ListView) scan.findViewById(R.id.activity_device_lv);
		// Four rows: a heading followed by the account's own bracelet, then a heading followed by
		// the free one.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("绑定", text(list, 0, R.id.type_text));
		assertEquals("小明", text(list, 1, R.id.device_name));
		assertEquals("未绑定", text(list, 2, R.id.type_text));
		assertEquals("编号:" + free, text(list, 3, R.id.device_name));

		// Three strong advertisements in a row must finish the screen and start AddChild for the
		// free bracelet.
		new Bracelet(free).advertise(18964, -60);
		new Bracelet(free).advertise(18964, -60);
		new Bracelet(free).advertise(18964, -60);
		waitFor(() -> scan.isFinishing());
		long later = System.currentTimeMillis() + 1000;
		// The extra second gives any repeated start time to happen; assertNull then checks that
		// only one AddChild was started.
		waitFor(() -> System.currentTimeMillis() > later);
		assertEquals(String.valueOf(free), next(scan, AddChild.class).getIntent().getStringExtra("major"));
		assertNull(shadowOf(scan).getNextStartedActivity());
	}

	@Test
	public void secondGuardianBindsWithTheBraceletsPassword() throws Exception {
		int major = addChild(register(newPhone(), "secret1"), "小红");
		String phone = newPhone();
		register(phone, "secret1");
		logIn(phone, "secret1");

		DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
		waitFor(() -> !shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		// A bracelet bound to another account finishes the scan and opens TwoBind instead of
		// AddChild.
		new Bracelet(major).advertise(18964, -60);
		waitFor(() -> scan.isFinishing());
		TwoBind bind = next(scan, TwoBind.class);
		assertEquals(String.valueOf(major), ((TextView) bind.findViewById(R.id.tv_two_bind_major)).getText().toString());

		bind.findViewById(R.id.tv_tb_submit).performClick();
		// The empty-password check toasts before any request, so no wait is needed.
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		EditText password = (EditText) bind.findViewById(R.id.ed_tb_password);
		password.setText("000000");
		bind.findViewById(R.id.tv_tb_submit).performClick();
		// Waits for the server's rejection of the wrong password to arrive as a toast.
		waitFor(() -> "手环密码错误".equals(ShadowToast.getTextOfLatestToast()));
		password.setText(passwordOf(major));
		bind.findViewById(R.id.tv_tb_submit).performClick();
		waitFor(() -> bind.isFinishing());
		assertEquals("绑定成功,返回首页", ShadowToast.getTextOfLatestToast());
		// The server's record of the child now lists the second account's uid among its guardians.
		assertTrue(server.child(major).get("guardians").contains(server.user(phone).get("uid")));
	}

	/**
	 * The bracelet's password, from the server's data.
	 */
	private static String passwordOf(int major) throws Exception {
		// The file is read from a path relative to the working directory, and the first bracelet
		// with the major wins.
		JSONArray bracelets = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/app-server.json")),
				"UTF-8")).getJSONArray("bracelets");
		for (int i = 0; i < bracelets.length(); i++) {
			if (bracelets.getJSONObject(i).getInt("major") == major) {
				return bracelets.getJSONObject(i).getString("password");
			}
		}
		throw new AssertionError("no bracelet " + major);
	}

	private static String text(ListView list, int position, int id) {
		// getView with no view to reuse builds a fresh row, so its text can be read without laying
		// out the list.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static BluetoothAdapter adapter() {
		return ((BluetoothManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}
}
