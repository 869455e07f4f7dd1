/*
 * Drives the radar, safety watch, temperature, settings and detail screens against the test
 * server, each test starting from a freshly registered account. Stub Bracelet objects advertise
 * through the shadow Bluetooth adapter, and the main looper's clock is pushed forward with idleFor
 * so the screens' timers fire. Assertions read the views, shadow notification, vibrator, video and
 * ringtone state, the local BraceletDao and the server's stored tracks, temperatures and children.
 * Tests depend on the order log in, then locate, then open the screen, because the screens read
 * the account's children and the last known position when they start.
 */
package com.brivafen.zhihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.brivafen.zhihu.activity.BraceleIndexActivity;
import com.brivafen.zhihu.activity.BraceleMainActivity;
import com.brivafen.zhihu.activity.DeviceDetailActivity;
import com.brivafen.zhihu.activity.DeviceScanActivity;
import com.brivafen.zhihu.activity.Safechild;
import com.brivafen.zhihu.activity.SettingActivity;
import com.brivafen.zhihu.activity.TemperatureTest;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.util.UploadUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import stub.device.Bracelet;

/**
 * Safety watch, temperature test, bracelet radar, alarm settings and bracelet detail.
 */
public class WatchJobsTest extends AppTest {
	/**
	 * The phone number registered before each test; logIn uses it with the password "secret1".
	 */
	private String phone;
	/**
	 * The registration reply, whose uid and sign are passed to direct server calls.
	 */
	private JSONObject account;

	/**
	 * Runs before every test, so each test has its own account and children.
	 */
	@Before
	public void account() throws Exception {
		phone = newPhone();
		account = register(phone, "secret1");
	}

	@Test
	public void safetyWatchWarnsOfAChildNotHeardAndCalmsWhenAllAreHeard() throws Exception {
		// This child has a bracelet that will advertise; the second child below gets a free
		// bracelet that stays silent until the last step.
		int near = addChild(account, "小明");
		int gone = freeBracelet();
		// The avatar is uploaded first so the silent child's grid item has a photo to load; the
		// first entry of the reply's data array is the stored path.
		String avatar = new JSONObject(UploadUtil.uploadFile(new File("src/main/res/drawable/default_avatar.png"),
				"http://upload.example/index.php?m=api&c=upload")).getJSONArray("data").getString(0);
		call("bracelet/addChild", "uid", account.getInt("uid"), "sign", account.getString("sign"), "name", "小红",
				"sex", 2, "birthday", "2015-06-01", "avatar", avatar, "telphone", "13900000009", "contacts", "妈妈",
				"major", gone);
		BraceleMainActivity main = children(logIn(phone, "secret1"));
		// The last known GPS position must be set before the watch opens, because it sends one
		// track per child when it starts.
		locate(31.2304, 121.4737);
		main.findViewById(R.id.img_br_index_safe).performClick();
		Safechild watch = next(main, Safechild.class);
		// One track per child proves the position went out for both bracelets, the silent one
		// included.
		waitFor(() -> tracks(near).size() == 1 && tracks(gone).size() == 1);
		assertEquals("31.2304", tracks(gone).get(0).get("lat"));
		assertEquals("121.4737", tracks(near).get(0).get("lng"));

		// Bracelets can only be heard once the screen has started an LE scan, so advertising
		// earlier would be lost.
		waitFor(() -> !shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		new Bracelet(near).advertise(18964, -60);
		// Advancing the clock 30 seconds lets the watch's timer judge which bracelets were not
		// heard; only the silent one counts as beyond range.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("当前已有1个孩子超过安全距离", text(watch, R.id.tv_safe_tv01));
		GridView grid = (GridView) watch.findViewById(R.id.gv_safe_child);
		// Robolectric does not lay out a GridView, so its items are built from the adapter here
		// before getChildAt can find them.
		shadowOf(grid).populateItems();
		assertEquals(1, grid.getChildCount());
		assertEquals("小红", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_gv_items_tvname)).getText().toString());
		ImageView photo = (ImageView) grid.getChildAt(0).findViewById(R.id.gv_items_head_images);
		// The photo arrives after a download, so the test waits for the drawable instead of
		// asserting at once.
		waitFor(() -> photo.getDrawable() != null);
		Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("注意！智虎监测到孩子可能已经超出您的安全范围。", shadowOf(shown).getContentText().toString());
		VideoView alarm = (VideoView) watch.findViewById(R.id.VideoView01);
		// The warning clip is played from the app's raw resources through the VideoView.
		assertEquals("android.resource://com.brivafen.zhihu/" + R.raw.warning, shadowOf(alarm).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(alarm).getCurrentVideoState());
		assertTrue(shadowOf(vibrator()).isVibrating());
		// While alarming the watch has stopped scanning, and three seconds later it scans again.
		assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());

		// Both bracelets now advertise, so the next timer run finds nobody missing and clears the
		// grid, video and vibration.
		new Bracelet(near).advertise(18964, -60);
		new Bracelet(gone).advertise(18964, -60);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("目前所有孩子都在安全范围内", text(watch, R.id.tv_safe_tv01));
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(ShadowVideoView.STOP, shadowOf(alarm).getCurrentVideoState());
		assertFalse(shadowOf(vibrator()).isVibrating());
	}

	@Test
	public void temperatureTestShowsTheLastReadingSendsItAndChartsTheMonth() throws Exception {
		int major = addChild(account, "小明");
		// Time.month counts from 0, hence month + 1 below; for June, month is 5 and the date
		// becomes year-06-01.
		Time today = new Time();
		today.setToNow();
		// A stored reading on the first of this month gives the chart a known starting point of
		// day 1 at 36.5.
		call("bracelet/syncTemperatureData", "uid", account.getInt("uid"), "sign", account.getString("sign"),
				"major", major, "dateTime", String.format("%d-%02d-01", today.year, today.month + 1),
				"temperature", "36.5", "power", "20", "status", 1);
		BraceleMainActivity main = children(logIn(phone, "secret1"));
		main.findViewById(R.id.img_br_index_helth).performClick();
		TemperatureTest test = next(main, TemperatureTest.class);
		// The chart fills in after a server fetch, so its map is polled until set.
		waitFor(() -> chart(test) != null);
		assertEquals(Map.of(1, 36.5), chart(test));

		waitFor(() -> !shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		Bracelet bracelet = new Bracelet(major);
		// Until further advertisements arrive, this first one only puts the screen into its
		// waiting text.
		bracelet.advertise(65535, -60);
		assertEquals("测温中,请等待", text(test, R.id.tv_temperature_01));
		bracelet.advertise(18432, -60);
		bracelet.advertise(18964, -60);
		// Six minutes of clock let the measurement finish and the result be shown and sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertEquals("37.0℃", text(test, R.id.tv_temperature_01));
		assertTrue(text(test, R.id.tv_temperature_staus).contains("您的孩子体温偏高"));
		assertEquals("测温结束", text(test, R.id.tv_temperature_time));
		// The server now holds two readings for the bracelet: the seeded one and the new 37.0.
		waitFor(() -> server.temperatures(major).size() == 2);
		assertEquals("37.0", server.temperatures(major).get(1).get("temperature"));
		// The chart refreshes after the upload, so today's day of month must come to hold 37.0.
		waitFor(() -> Double.valueOf(37.0).equals(((Map<?, ?>) chart(test)).get(today.monthDay)));
	}

	@Test
	public void radarShowsAStoredBraceletRingsWhenFarSendsTheFixAndAsksBeforeLeaving() throws Exception {
		int major = addChild(account, "小明");
		children(logIn(phone, "secret1"));
		locate(31.2304, 121.4737);
		BraceleIndexActivity radar = radar().get();
		// The radar's ringtone is read by reflection so its playing state can be checked directly.
		Ringtone ring = (Ringtone) field(radar, "ring");
		waitFor(() -> !shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		Bracelet bracelet = new Bracelet(major);
		bracelet.advertise(18964, -60);
		Gallery gallery = (Gallery) radar.findViewById(R.id.gallery);
		assertEquals(1, gallery.getAdapter().getCount());
		// Gallery is not laid out either, so the first page is built straight from the adapter.
		View page = gallery.getAdapter().getView(0, null, gallery);
		assertEquals("小明", text(page, R.id.tv_gallery_itmes_name));
		assertEquals("37.02", text(page, R.id.tv_gallery_items_Temperature));
		assertEquals("宝贝离您较适中，请注意", text(page, R.id.tv_gallery_itmes_Distance));
		// The distance dots are checked by the drawable each was created from: pot3 red, pot4
		// plain.
		assertEquals(R.drawable.pot_red, shadowOf(page.findViewById(R.id.pot3).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.pot_bg, shadowOf(page.findViewById(R.id.pot4).getBackground()).getCreatedFromResId());

		// The same bracelet advertising with -90 instead of -60 makes the radar vibrate and ring;
		// -40 then stops both.
		bracelet.advertise(18964, -90);
		assertTrue(shadowOf(vibrator()).isVibrating());
		assertTrue(ring.isPlaying());
		bracelet.advertise(18964, -40);
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertFalse(ring.isPlaying());

		// The GPS button is only pressed after the radar's field n has been set.
		waitFor(() -> field(radar, "n") != null);
		radar.findViewById(R.id.tv_ar_br_tvgps).performClick();
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否启动GPS定位，轨迹", shadowOf(gps).getMessage().toString());
		// Confirming the dialog sends the last known position for the bracelet as one track.
		gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> tracks(major).size() == 1);
		assertEquals("31.2304", tracks(major).get(0).get("lat"));

		// Back is sent to onKeyDown directly; the radar must ask first rather than finish.
		radar.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("是否退出园宝APP", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(radar.isFinishing());
	}

	@Test
	public void safetyWatchClosedByTheSystemStopsItsTimerScanAndLocation() throws Exception {
		int near = addChild(account, "小明");
		children(logIn(phone, "secret1"));
		locate(31.2304, 121.4737);
		// The controller is kept so the test can later close the screen as the system would.
		ActivityController<Safechild> shown = Robolectric.buildActivity(Safechild.class).setup();
		waitFor(() -> tracks(near).size() == 1);
		// The counter is registered after the first track has arrived; it must stay at zero to the
		// end, so no reading may reach the listener after this point.
		int[] fixes = fixes(field(shown.get(), "mLocClient"));
		waitFor(() -> !shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		new Bracelet(near).advertise(18964, -60);
		// Five seconds of clock let the watch's timer start before the screen goes away.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Pausing, stopping and destroying in order mirrors the system closing the screen.
		shown.pause().stop().destroy();
		// Six minutes later no LE scan callback may remain and no location reading may have been
		// delivered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		assertEquals(0, fixes[0]);
	}

	@Test
	public void radarSendsTheFixForEveryBraceletAsksOnBackAndStopsAllWhenClosed() throws Exception {
		int first = addChild(account, "小明");
		int second = addChild(account, "小红");
		children(logIn(phone, "secret1"));
		locate(31.2304, 121.4737);
		ActivityController<BraceleIndexActivity> shown = radar();
		BraceleIndexActivity radar = shown.get();
		radar.findViewById(R.id.tv_ar_br_tvgps).performClick();
		// Confirming the GPS dialog must send a track for each of the two bracelets, not just the
		// one shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> tracks(first).size() == 1 && tracks(second).size() == 1);
		// The radar also keeps the longitude as a string in the "GpsName" preferences.
		assertEquals("121.4737", app.getSharedPreferences("GpsName", Context.MODE_PRIVATE).getString("Longitude", ""));
		int[] fixes = fixes(field(radar, "mLocClient"));
		waitFor(() -> !shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		new Bracelet(first).advertise(18964, -90);
		assertTrue(shadowOf(vibrator()).isVibrating());
		assertTrue(((Ringtone) field(radar, "ring")).isPlaying());

		// Back goes through dispatchKeyEvent as a press and release pair, as a real key would.
		radar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		radar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出园宝APP", shadowOf(exit).getMessage().toString());
		// The negative button dismisses the dialog and leaves the radar running.
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Dismissal is posted to the main looper, so it is drained before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(radar.isFinishing());

		// Destroying the radar must silence the vibrator and ringtone at once and stop location
		// readings for the 30 seconds that follow.
		shown.pause().stop().destroy();
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertFalse(((Ringtone) field(radar, "ring")).isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(0, fixes[0]);
	}

	@Test
	public void radarOnAPhoneWithoutBluetoothCloses() {
		// With Bluetooth reported as unsupported, the radar finishes itself during setup.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActivityController<BraceleIndexActivity> shown = Robolectric.buildActivity(BraceleIndexActivity.class).setup();
		assertTrue(shown.get().isFinishing());
		// The remaining lifecycle steps are still run so the radar's teardown runs on a screen
		// that never scanned.
		shown.pause().stop().destroy();
	}

	@Test
	public void alarmSettingsSwitchOffWhatTheRadarObeysKeepTheLevelBindAndLogOut() throws Exception {
		int major = addChild(account, "小明");
		children(logIn(phone, "secret1"));
		ActivityController<BraceleIndexActivity> shown = radar();
		BraceleIndexActivity radar = shown.get();
		Ringtone ring = (Ringtone) field(radar, "ring");
		radar.findViewById(R.id.img_br_index_setting).performClick();
		SettingActivity settings = next(radar, SettingActivity.class);
		// Sound is on before the test touches it.
		assertEquals(R.drawable.select_img, image(settings, R.id.voce_img_select));
		settings.findViewById(R.id.setting_voice).performClick();
		// Voice and vibration are both switched off; the seek bar is then moved to 50, the middle
		// level.
		settings.findViewById(R.id.setting_shake).performClick();
		assertEquals(R.drawable.unselect_img, image(settings, R.id.voce_img_select));
		assertEquals(R.drawable.unselect_img, image(settings, R.id.shake_img_select));
		SeekBar bar = (SeekBar) settings.findViewById(R.id.distance_bar);
		bar.setProgress(50);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals("中", ShadowToast.getTextOfLatestToast());

		// A fresh settings screen must read the switches and the progress 50 back from storage.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(R.drawable.unselect_img, image(again, R.id.voce_img_select));
		assertEquals(R.drawable.unselect_img, image(again, R.id.shake_img_select));
		assertEquals(50, ((SeekBar) again.findViewById(R.id.distance_bar)).getProgress());
		// Focus is handed back to the radar, as on returning from settings, before it is checked
		// that it obeys the switches.
		shown.windowFocusChanged(true);
		waitFor(() -> !shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		// The bracelet is still shown at -90, but with both switches off neither vibration nor
		// ringtone starts.
		new Bracelet(major).advertise(18964, -90);
		assertEquals(1, ((Gallery) radar.findViewById(R.id.gallery)).getAdapter().getCount());
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertFalse(ring.isPlaying());

		again.findViewById(R.id.setting_bind).performClick();
		assertEquals(DeviceScanActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// The logout entry is found by its visible text and opens a two-button confirmation
		// dialog.
		click(again.getWindow().getDecorView(), "注销账号");
		Dialog logout = ShadowDialog.getLatestDialog();
		assertEquals("是否要注销当前账号",
				((TextView) logout.findViewById(R.id.dialog_double_button_content)).getText().toString());
		logout.findViewById(R.id.dialog_double_button_confirm).performClick();
		assertTrue(again.isFinishing());
		BraceletDao dao = BraceletDao.getInstance(app);
		// Confirming logout clears the stored user and every stored bracelet name.
		assertNull(dao.queryUserById());
		assertTrue(dao.queryAllSHName().isEmpty());
	}

	@Test
	public void distanceDraggedBackToTheLowestIsKept() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		SeekBar bar = (SeekBar) settings.findViewById(R.id.distance_bar);
		// Moving to 50 and then back to 0 checks that a zero progress is stored too, not skipped.
		for (int progress : new int[] {50, 0}) {
			bar.setProgress(progress);
			shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		}
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(0, ((SeekBar) again.findViewById(R.id.distance_bar)).getProgress());
	}

	@Test
	public void braceletDetailBindsAnUnboundBraceletByNameAndUnbindsABoundOne() throws Exception {
		// The detail screen needs a logged-in user but not the main screen, so children is not
		// awaited here.
		logIn(phone, "secret1");
		int major = freeBracelet();
		DeviceDetailActivity detail = detail(major);
		// For an unbound bracelet the top line shows the number and the name field is editable.
		assertEquals("编号:  " + major, text(detail, R.id.device_id));
		assertEquals("距离 中", text(detail, R.id.device_distance));
		assertEquals("37.02℃", text(detail, R.id.device_temp));
		EditText name = (EditText) detail.findViewById(R.id.device_et);
		name.setText("小刚");
		// Submitting binds the bracelet under the typed name locally and on the server, then opens
		// the radar and finishes.
		detail.findViewById(R.id.device_bt).performClick();
		waitFor(() -> detail.isFinishing());
		assertEquals(BraceleIndexActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals("小刚", BraceletDao.getInstance(app).querySHNameById(major).getName());
		assertEquals("小刚", server.child(major).get("name"));

		// Opening the same bracelet again shows it as bound: the name replaces the number and the
		// edit field is hidden.
		DeviceDetailActivity bound = detail(major);
		assertEquals("姓名: 小刚", text(bound, R.id.device_id));
		assertEquals(View.GONE, bound.findViewById(R.id.device_et).getVisibility());
		// For a bound bracelet the same button unbinds it, removing the name locally and the child
		// on the server.
		bound.findViewById(R.id.device_bt).performClick();
		waitFor(() -> bound.isFinishing());
		assertNull(BraceletDao.getInstance(app).querySHNameById(major));
		assertNull(server.child(major));
	}

	/**
	 * The radar on screen, on a phone with a notification sound: like a phone, it gains the
	 * window's focus after it is shown.
	 */
	private ActivityController<BraceleIndexActivity> radar() {
		// A one-second default notification sound is registered so the radar's ringtone can play
		// under the shadow media player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		return Robolectric.buildActivity(BraceleIndexActivity.class).setup().windowFocusChanged(true);
	}

	/**
	 * Counts the fixes the location client hands on from now.
	 */
	private static int[] fixes(Object client) {
		// A one-element array lets the anonymous listener raise a count the caller still holds; a
		// plain int local could not be changed from inside it.
		int[] count = new int[1];
		((LocationClient) client).registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				count[0]++;
			}

			@Override
			public void onReceivePoi(BDLocation location) {
			}
		});
		// The caller keeps this array and reads element 0 whenever it asserts.
		return count;
	}

	/**
	 * Builds the detail screen from extras alone: the bracelet major as a string, a middle
	 * distance, 37.02 and full power, which the screen shows back.
	 */
	private static DeviceDetailActivity detail(int major) {
		return Robolectric.buildActivity(DeviceDetailActivity.class, new Intent().putExtra("id", String.valueOf(major))
				.putExtra("distance", "中").putExtra("temp", "37.02").putExtra("power", "100%")).setup().get();
	}

	/**
	 * Waits until the main screen has fetched the account's children.
	 */
	private static BraceleMainActivity children(BraceleMainActivity main) {
		// The bracelet line only gets its prefix after the children arrive from the server, so its
		// text is polled.
		waitFor(() -> text(main, R.id.tv_bracelet_id).startsWith("手环编号:"));
		return main;
	}

	/**
	 * Sets the shadow location manager's last known GPS position, the one the screens read and
	 * send as tracks.
	 */
	private void locate(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/**
	 * The server keeps track fields as strings, so the major is compared as text; major 1234
	 * matches only tracks whose "major" is "1234".
	 */
	private static List<Map<String, String>> tracks(int major) {
		return server.tracks().stream().filter(t -> t.get("major").equals(String.valueOf(major)))
				.collect(Collectors.toList());
	}

	/**
	 * The chart view's private map, from day of month to temperature, read by reflection.
	 */
	private static Object chart(TemperatureTest test) {
		return field(test.findViewById(R.id.menulist), "map");
	}

	/**
	 * Looks only at fields declared on the owner's own class, not inherited ones; a missing field
	 * fails the test with an AssertionError.
	 */
	private static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns the resource id the ImageView's drawable was created from, so switch images can be
	 * compared with R.drawable ids.
	 */
	private static int image(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Same as the Activity form, for pages built outside an Activity such as gallery items.
	 */
	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Vibrator vibrator() {
		return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Static helpers have no access to the app field, so the application is taken from
	 * RuntimeEnvironment.
	 */
	private static BluetoothAdapter adapter() {
		return ((BluetoothManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}
}
