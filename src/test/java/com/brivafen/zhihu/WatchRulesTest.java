/*
 * Exercises the app's watch rules from outside. It stores children, starts activities under
 * Robolectric, feeds them iBeacon advertisements through Bracelet and advances the main looper's
 * clock. It then reads back texts, adapter contents, system-service shadows, chart pixels, the
 * local database and the server's record. Every scenario that advertises first waits until an
 * activity has registered an LE scan callback, because Bracelet.advertise only reaches callbacks
 * registered at that moment. measure runs one whole temperature test per call and destroys its
 * activity before the next call builds a new one.
 */
package com.brivafen.zhihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brivafen.zhihu.activity.DeviceDetailActivity;
import com.brivafen.zhihu.activity.Safechild;
import com.brivafen.zhihu.activity.TemperatureTest;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.db.ChildDao;
import com.brivafen.zhihu.domain.Children;
import com.brivafen.zhihu.util.CommonUtils;
import com.brivafen.zhihu.widget.MyChartView;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import stub.device.Bracelet;

/**
 * The rules under the watch jobs: who is out of range, the temperature verdicts, distance and
 * power, the month chart, and a refused bind.
 */
public class WatchRulesTest extends AppTest {

	@Test
	public void watchFlagsOnlyAChildWhoseLastThreeSignalsAreAllBelowMinus80AndKeepsQuietWhenSwitchedOff() {
		ChildDao.getInstance(app).addChild(child("小明", "10001"));
		ChildDao.getInstance(app).addChild(child("小红", "10002"));
		// All three alarm settings are "2". With these values the watch must still show its count
		// on screen, yet post no notification, start no video and not vibrate, as the last three
		// asserts check.
		app.getSharedPreferences("_config", Context.MODE_PRIVATE).edit().putString("_config_sound", "2")
				.putString("_config_vibrate", "2").putString("__config_showcontent", "2").commit();
		Safechild watch = Robolectric.buildActivity(Safechild.class).setup().get();
		// Advertising before the activity's scan is registered would reach no callback and be
		// lost.
		waitFor(() -> !shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		// Bracelet 10001 sends -70, -85, -90, -82, and its last three are all below -80, so 小明 is
		// flagged. Bracelet 10002 sends -85, -90, -80, -82. Since -80 is not below -80, 小红 is not
		// flagged, even though three of her four signals are weak.
		int[] weak = { -70, -85, -90, -82 };
		int[] notAllWeak = { -85, -90, -80, -82 };
		// The two bracelets take turns, so each bracelet's own readings still arrive in array
		// order.
		for (int i = 0; i < 4; i++) {
			new Bracelet(10001).advertise(18964, weak[i]);
			new Bracelet(10002).advertise(18964, notAllWeak[i]);
		}
		// Thirty seconds of looper time let any delayed work the watch posted run before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("当前已有1个孩子超过安全距离", ((TextView) watch.findViewById(R.id.tv_safe_tv01)).getText().toString());
		GridView grid = (GridView) watch.findViewById(R.id.gv_safe_child);
		// Only the flagged child appears in the grid, although two are stored.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("小明", ((Children) grid.getAdapter().getItem(0)).getName());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().isEmpty());
		// Any state other than START passes, so a video that was never prepared also counts as
		// quiet.
		assertNotEquals(ShadowVideoView.START, shadowOf((VideoView) watch.findViewById(R.id.VideoView01))
				.getCurrentVideoState());
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void temperatureVerdictsAndAMissingReading() {
		// Read with the minor encoding in Bracelet's header (degrees * 512), these are 35, 36, 37
		// and 5 degrees. 35 gets the low verdict, 36 the normal one, and both 37 and 5 ask for a
		// retest.
		assertTrue(measure(17920).contains("您的孩子体温偏低"));
		assertEquals("您的孩子体温正常，关爱孩子你我共同的责任", measure(18432));
		assertEquals("体温检测，请重新测试", measure(18944));
		assertEquals("体温检测，请重新测试", measure(2560));

		// This test listens for 10001, but after the start signal only 10002 sends a reading. Six
		// minutes later the screen must therefore report that no temperature was detected,
		// ignoring the other bracelet.
		ActivityController<TemperatureTest> test = Robolectric.buildActivity(TemperatureTest.class,
				new Intent().putExtra("major", "10001")).setup();
		waitFor(() -> !shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		new Bracelet(10001).advertise(65535, -60);
		new Bracelet(10002).advertise(18432, -60);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertEquals("没有检测到孩子温度，请重试",
				((TextView) test.get().findViewById(R.id.tv_temperature_01)).getText().toString());
	}

	@Test
	public void distanceBandsAndPowerSteps() {
		// -47 lies between the near value (-45) and the middle band and gets an empty string. The
		// middle band covers -50 through -80, and -81 is far.
		assertEquals("近", CommonUtils.getDistance(-45));
		assertEquals("", CommonUtils.getDistance(-47));
		assertEquals("中", CommonUtils.getDistance(-50));
		assertEquals("中", CommonUtils.getDistance(-80));
		assertEquals("远!", CommonUtils.getDistance(-81));

		// 456 lies beyond one byte and is the only value answered with a percent sign. 199, 170,
		// 152 and 136 give the 75, 50, 25 and 1 steps, and 135 falls below the last step to an
		// empty string.
		assertEquals("100%", CommonUtils.getPower(256 + 200));
		assertEquals("75", CommonUtils.getPower(199));
		assertEquals("50", CommonUtils.getPower(170));
		assertEquals("25", CommonUtils.getPower(152));
		assertEquals("1", CommonUtils.getPower(136));
		assertEquals("", CommonUtils.getPower(135));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chartDrawsItsAxesAndARedCurveThroughEachDaysReading() {
		Bitmap empty = draw(new HashMap<Integer, Double>());
		HashMap<Integer, Double> month = new HashMap<Integer, Double>();
		month.put(1, 36.5);
		month.put(16, 20.0);
		month.put(31, 40.0);
		Bitmap filled = draw(month);
		// the y axis at x 60 from 20 to 250; day 16 at x 60 + 320 * 15 / 30, 20 °C at y 250 - 230 * 20 / 50
		assertEquals(Color.GRAY, empty.getPixel(60, 100) | 0xff000000);
		// The formulas above give (220, 158) for day 16 at 20 °C. Only the filled chart may have
		// red there, and it must have none near y 60 at the same x.
		assertFalse(redNear(empty, 220, 158));
		assertTrue(redNear(filled, 220, 158));
		assertFalse(redNear(filled, 220, 60));
	}

	@Test
	public void bindingABraceletSomeoneElseHoldsShowsTheRefusalAndStoresNothing() throws Exception {
		// The first account binds 小红 to a bracelet. The second account then types only a new name
		// for it, and Api.bind refuses that, because a bracelet that already has a guardian needs
		// its password.
		int taken = addChild(register(newPhone(), "secret1"), "小红");
		String phone = newPhone();
		register(phone, "secret1");
		logIn(phone, "secret1");
		DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class,
				new Intent().putExtra("id", String.valueOf(taken))).setup().get();
		((EditText) detail.findViewById(R.id.device_et)).setText("小刚");
		detail.findViewById(R.id.device_bt).performClick();
		waitFor(() -> "手环密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the screen stays open, nothing is stored locally under that id, and
		// the server keeps the first name.
		assertFalse(detail.isFinishing());
		assertNull(BraceletDao.getInstance(app).querySHNameById(taken));
		assertEquals("小红", server.child(taken).get("name"));
	}

	/**
	 * Runs a temperature test of bracelet 10001 with one reading; gives back the verdict.
	 */
	private static String measure(int minor) {
		// Each call builds its own activity for bracelet 10001.
		ActivityController<TemperatureTest> test = Robolectric.buildActivity(TemperatureTest.class,
				new Intent().putExtra("major", "10001")).setup();
		waitFor(() -> !shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		// 65535 opens the test and one reading follows. Six minutes of looper time let the test
		// finish before the status text is read.
		new Bracelet(10001).advertise(65535, -60);
		new Bracelet(10001).advertise(minor, -60);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		String verdict = ((TextView) test.get().findViewById(R.id.tv_temperature_staus)).getText().toString();
		// Destroying the activity keeps it from outliving this call when measure runs again.
		test.destroy();
		return verdict;
	}

	private static Children child(String name, String major) {
		Children child = new Children();
		child.setName(name);
		child.setMajor(major);
		return child;
	}

	private Bitmap draw(HashMap<Integer, Double> map) {
		MyChartView chart = new MyChartView(app, null);
		chart.SetTuView(map, 50, 10, "", "℃", false);
		// Exact 400 x 300 measure and layout give the view the size that the pixel positions in
		// the chart test assume.
		chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 400, 300);
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static boolean redNear(Bitmap bitmap, int x, int y) {
		// A 7 x 7 window tolerates anti-aliasing and a curve a few pixels off. Callers must keep
		// the point at least 3 pixels inside the bitmap, or getPixel throws.
		for (int dx = -3; dx <= 3; dx++) {
			for (int dy = -3; dy <= 3; dy++) {
				int p = bitmap.getPixel(x + dx, y + dy);
				// Counts only strong red with little green or blue, so the gray axes never match.
				if (Color.red(p) > 150 && Color.green(p) < 100 && Color.blue(p) < 100) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This is the same lookup Bracelet uses, so its shadow lists exactly the callbacks that
	 * advertise will call.
	 */
	private static BluetoothAdapter adapter() {
		return ((BluetoothManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}
}
