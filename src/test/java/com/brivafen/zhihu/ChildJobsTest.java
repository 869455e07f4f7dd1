/*
 * Tests the child screens against the server replacement, each test with a freshly registered
 * account. The cases cover the main screen's photo download and cache, and switching accounts.
 * They also cover adding and editing a child with a camera or album photo, screens left at once,
 * and the all-children list with temperatures. The child info screen's watch switch, power, edit
 * and unbind are tested, as are list rows reused while a download runs. Photos are checked through
 * the SD card cache that FileUtils reads and through the avatar URL the server stores. Simulated
 * bracelet advertisements stand in for Bluetooth data.
 */
package com.brivafen.zhihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivafen.zhihu.activity.AddChild;
import com.brivafen.zhihu.activity.AllChild;
import com.brivafen.zhihu.activity.BraceleMainActivity;
import com.brivafen.zhihu.activity.ChildInfo;
import com.brivafen.zhihu.activity.DeviceScanActivity;
import com.brivafen.zhihu.activity.Safechild;
import com.brivafen.zhihu.activity.SettingActivity;
import com.brivafen.zhihu.activity.TemperatureTest;
import com.brivafen.zhihu.activity.setting;
import com.brivafen.zhihu.adapter.ChildGridViewAdapter;
import com.brivafen.zhihu.adapter.ChildListAdapter;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.db.ChildDao;
import com.brivafen.zhihu.domain.Children;
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.util.FileUtils;
import com.brivafen.zhihu.util.UploadUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.device.Bracelet;

/**
 * The child's main screen, adding or editing a child, all children, child info.
 */
public class ChildJobsTest extends AppTest {
	/**
	 * The phone number of the account each test owns; account holds the uid and sign that register
	 * returned.
	 */
	private String phone;
	private JSONObject account;

	/**
	 * JUnit runs the base class's setup first, so the server and phone are ready when this
	 * registers.
	 */
	@Before
	public void account() throws Exception {
		phone = newPhone();
		account = register(phone, "secret1");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start draws screens
	public void mainScreenShowsTheChildWithPhotoAndOpensItsJobs() throws Exception {
		// Uploading the bundled default avatar gives a real URL on the upload server, taken as the
		// first entry of the reply's data array.
		String avatar = new JSONObject(UploadUtil.uploadFile(new File("src/main/res/drawable/default_avatar.png"),
				"http://upload.example/index.php?m=api&c=upload")).getJSONArray("data").getString(0);
		int major = freeBracelet();
		call("bracelet/addChild", "uid", account.getInt("uid"), "sign", account.getString("sign"), "name", "小明",
				"sex", 1, "birthday", "2015-06-01", "avatar", avatar, "telphone", "13900000009", "contacts", "妈妈",
				"major", major);
		BraceleMainActivity main = logIn(phone, "secret1");
		ImageView photo = (ImageView) main.findViewById(R.id.img_br_main_headimage_have_image);
		// This is the drawable before any download; a different object later shows the photo has
		// been set.
		Drawable placeholder = photo.getDrawable();
		TextView name = (TextView) main.findViewById(R.id.tv_br_index_chilid_name);
		waitFor(() -> "小明".equals(name.getText().toString()));
		assertEquals("手环编号:" + major, ((TextView) main.findViewById(R.id.tv_bracelet_id)).getText().toString());
		waitFor(() -> photo.getDrawable() != placeholder);
		// The downloaded photo is stored on the SD card under image/ with a name derived from its
		// URL.
		assertEquals(true, FileUtils.isFileExist("image/" + FileUtils.converPathToName(avatar)));
		// A second main screen is read right after setup with no wait, so its photo can only come
		// from the cache; equal widths show it is the same picture.
		ImageView cached = Robolectric.buildActivity(BraceleMainActivity.class).setup().get()
				.findViewById(R.id.img_br_main_headimage_have_image);
		assertEquals(((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth(),
				((BitmapDrawable) cached.getDrawable()).getBitmap().getWidth());
		User user = BraceletDao.getInstance(app).queryUserById();
		// The name is changed on the server without the app knowing; only the refresh button
		// should bring it in.
		call("bracelet/editChild", "uid", user.getUid(), "sign", user.getSign(), "major", major, "name", "小明明");
		main.findViewById(R.id.img_br_main_index_ref).performClick();
		waitFor(() -> "小明明".equals(name.getText().toString()));

		// Each control must start the expected screen; only the photo and health controls pass the
		// child's major, and for the others the extra is null.
		assertOpens(main, R.id.img_br_main_headimage_have_image, ChildInfo.class, String.valueOf(major));
		assertOpens(main, R.id.tv_br_index_show_all_child, AllChild.class, null);
		assertOpens(main, R.id.img_br_index_safe, Safechild.class, null);
		assertOpens(main, R.id.img_br_index_helth, TemperatureTest.class, String.valueOf(major));
		assertOpens(main, R.id.img_br_index_setting, setting.class, null);
		assertOpens(main, R.id.img_br_main_index_add, DeviceScanActivity.class, null);
	}

	@Test
	public void afterAnotherAccountTheMainScreenShowsNoChildAndLeadsToAddingABracelet() throws Exception {
		String other = newPhone();
		// Another account with a child logs in first, so the local store holds its user and child.
		addChild(register(other, "secret2"), "小红");
		BraceleMainActivity first = logIn(other, "secret2");
		waitFor(() -> "小红".equals(((TextView) first.findViewById(R.id.tv_br_index_chilid_name)).getText().toString()));
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Logging out goes through the settings screen and its confirmation dialog.
		click(settings.getWindow().getDecorView(), "注销账号");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_double_button_confirm).performClick();
		BraceleMainActivity main = logIn(phone, "secret1");
		// After the new login the main screen must not show the other account's child; this text
		// and the no-photo image mark having none.
		waitFor(() -> "还没有绑定手环，点击头像添加".equals(
				((TextView) main.findViewById(R.id.tv_br_index_chilid_name)).getText().toString()));
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_br_main_headimage_noimage).getVisibility());
		assertOpens(main, R.id.img_br_main_headimage_noimage, DeviceScanActivity.class, null);
	}

	@Test
	public void addAChildWithACameraPhotoThenEditIt() throws Exception {
		logIn(phone, "secret1");
		int major = freeBracelet();
		AddChild add = Robolectric.buildActivity(AddChild.class,
				new Intent().putExtra("major", String.valueOf(major))).setup().get();
		type(add, R.id.rl_ch_name, "小明");
		add.findViewById(R.id.rl_ch_sex).performClick();
		// Item 0 of the sex dialog is stored on the server as sex "1".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		add.findViewById(R.id.rl_ch_brthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from 0, so 2 is March; the server gets "2016-03-5", with the month padded
		// and the day not.
		date.updateDate(2016, 2, 5);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the chosen date settle before the next row's dialog opens.
		shadowOf(Looper.getMainLooper()).idle();
		type(add, R.id.rl_ch_contacts, "妈妈");
		type(add, R.id.rl_ch_telphone, "13900000009");
		takePhoto(add, R.id.img_add_child_head_image);
		add.findViewById(R.id.tv_add_child_submit).performClick();
		waitFor(() -> add.isFinishing());
		assertEquals("小孩添加成功", ShadowToast.getTextOfLatestToast());

		java.util.Map<String, String> child = server.child(major);
		assertEquals("小明", child.get("name"));
		assertEquals("1", child.get("sex"));
		assertEquals("2016-03-5", child.get("birthday"));
		assertEquals("妈妈", child.get("contacts"));
		assertEquals("13900000009", child.get("telphone"));
		String avatar = child.get("avatar");
		// The uploaded avatar is stored as a .jpg under the upload server's files path.
		assertEquals(true, avatar.startsWith("http://upload.example/files/") && avatar.endsWith(".jpg"));

		BraceleMainActivity main = next(add, BraceleMainActivity.class);
		waitFor(() -> "小明".equals(((TextView) main.findViewById(R.id.tv_br_index_chilid_name)).getText().toString()));
		// Opening AddChild again with a known major fills the form from the existing child, as the
		// contacts field shows.
		AddChild edit = Robolectric.buildActivity(AddChild.class,
				new Intent().putExtra("major", String.valueOf(major))).setup().get();
		assertEquals("妈妈", ((TextView) edit.findViewById(R.id.tv_add_child_contacts)).getText().toString());
		type(edit, R.id.rl_ch_name, "小明明");
		edit.findViewById(R.id.tv_add_child_submit).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals("小明明", server.child(major).get("name"));
		// Fields left untouched in the edit keep their values on the server.
		assertEquals("妈妈", server.child(major).get("contacts"));
	}

	@Test
	public void editAChildWithAnAlbumPhotoFromAProviderWithoutAFilePath() throws Exception {
		int major = addChild(account, "小明");
		BraceleMainActivity main = logIn(phone, "secret1");
		waitFor(() -> "小明".equals(((TextView) main.findViewById(R.id.tv_br_index_chilid_name)).getText().toString()));
		Uri picked = Uri.parse("content://picker/photo/1");
		// The provider answers only a display name and a type, with no file path column, so the
		// photo can only be read through the resolver's stream.
		ContentProvider picker = new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
				cursor.addRow(new Object[] { "photo.png" });
				return cursor;
			}
			public String getType(Uri u) { return "image/png"; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = "picker";
		picker.attachInfo(app, info);
		// Registering under the authority makes the content URI resolve to this provider.
		ShadowContentResolver.registerProviderInternal("picker", picker);
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/default_avatar.png"));
		// Every open of the URI replays the bundled PNG bytes, read once above.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
		AddChild edit = Robolectric.buildActivity(AddChild.class,
				new Intent().putExtra("major", String.valueOf(major))).setup().get();
		edit.findViewById(R.id.img_add_child_head_image).performClick();
		// Item 1 of the photo dialog is the album, and the album request is answered with the
		// provider's URI.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent album = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
		edit.findViewById(R.id.tv_add_child_submit).performClick();
		waitFor(() -> edit.isFinishing());
		String avatar = server.child(major).get("avatar");
		// Although the picked photo is a PNG, the stored avatar is a .jpg.
		assertEquals(true, avatar.startsWith("http://upload.example/files/") && avatar.endsWith(".jpg"));
	}

	@Test
	public void childScreensLeftAtOnceStartNoScanAndCloseWithoutBluetooth() throws Exception {
		// A ChildInfo without a major extra must start and close without throwing.
		Robolectric.buildActivity(ChildInfo.class).setup().destroy();
		Children child = new Children();
		child.setMajor("10001");
		child.setName("小明");
		// The child exists only in the local store, not on the server.
		ChildDao.getInstance(app).addChild(child);
		// With the adapter off, opening and closing ChildInfo must leave no scan behind, even four
		// seconds later.
		shadowOf(adapter()).setEnabled(false);
		Robolectric.buildActivity(ChildInfo.class, new Intent().putExtra("major", "10001")).setup().destroy();
		long end = System.currentTimeMillis() + 4000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(true, shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		// With Bluetooth reported as unsupported, both screens still start and close.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Robolectric.buildActivity(AllChild.class).setup().destroy();
		Robolectric.buildActivity(ChildInfo.class, new Intent().putExtra("major", "10001")).setup().destroy();
	}

	@Test
	public void allChildrenShowTheirTemperatureAndOpenTheirScreen() throws Exception {
		int first = addChild(account, "小明");
		addChild(account, "小红");
		logIn(phone, "secret1");
		AllChild all = Robolectric.buildActivity(AllChild.class).setup().get();
		ListView list = (ListView) all.findViewById(R.id.lisview_all_child);
		// The list fills once the children arrive from the server.
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The contacts given in addChild are stored locally as well.
		assertEquals("妈妈", ChildDao.getInstance(app).queryChildById(String.valueOf(first)).getContacts());
		waitFor(() -> !shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		// One advertisement from the first child's bracelet gives it a temperature, and the second
		// child stays without one.
		new Bracelet(first).advertise(18964, -60);
		// populateItems lays out the rows so getChildAt returns them with current data.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("小明", ((TextView) row.findViewById(R.id.lv_items_tv_name)).getText().toString());
		assertEquals("手环编号:" + first, ((TextView) row.findViewById(R.id.lv_items_tv_major)).getText().toString());
		assertEquals("温度:37.0℃", ((TextView) row.findViewById(R.id.lv_items_tv_temp)).getText().toString());
		assertEquals("温度:暂无温度",
				((TextView) list.getChildAt(1).findViewById(R.id.lv_items_tv_temp)).getText().toString());
		list.performItemClick(row, 0, 0);
		// Tapping a row opens the main screen for that child's major.
		assertEquals(String.valueOf(first), next(all, BraceleMainActivity.class).getIntent().getStringExtra("major"));
	}

	@Test
	public void childInfoSwitchesTheWatchShowsPowerEditsAndUnbinds() throws Exception {
		int major = addChild(account, "小明");
		addChild(account, "小红");
		BraceleMainActivity main = logIn(phone, "secret1");
		waitFor(() -> "小明".equals(((TextView) main.findViewById(R.id.tv_br_index_chilid_name)).getText().toString()));
		ChildDao children = ChildDao.getInstance(app);
		ChildInfo info = Robolectric.buildActivity(ChildInfo.class,
				new Intent().putExtra("major", String.valueOf(major))).setup().get();
		assertEquals("小明", ((TextView) info.findViewById(R.id.tv_childinfo_name)).getText().toString());
		// The child was bound moments ago, so the day count is 0.
		assertEquals("手环君和您共渡了0天", ((TextView) info.findViewById(R.id.tv_chilinfo_br_datetime)).getText().toString());
		waitFor(() -> !shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		// This advertisement makes the screen show a power of 100.
		new Bracelet(major).advertise(51200, -60);
		assertEquals("100", ((TextView) info.findViewById(R.id.tv_cinfo_power)).getText().toString());

		info.findViewById(R.id.tv_cinfo_open).performClick();
		// The first press sets the child's safe value in the local store to "2".
		assertEquals("2", children.queryChildById(String.valueOf(major)).getSafe());
		Robolectric.buildActivity(BraceleMainActivity.class).setup();
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		// Opening the main screen and waiting a second must leave that value alone.
		assertEquals("2", children.queryChildById(String.valueOf(major)).getSafe());
		info.findViewById(R.id.tv_cinfo_open).performClick();
		// A second press sets it back to "1".
		assertEquals("1", children.queryChildById(String.valueOf(major)).getSafe());

		info.findViewById(R.id.tv_chilinfo_edit).performClick();
		assertEquals("小明", ((TextView) next(info, AddChild.class).findViewById(R.id.tv_addchild_name)).getText().toString());

		ChildInfo again = Robolectric.buildActivity(ChildInfo.class,
				new Intent().putExtra("major", String.valueOf(major))).setup().get();
		// Clears earlier toasts so the wait below sees only the unbind's.
		ShadowToast.reset();
		again.findViewById(R.id.tv_child_info_debind).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("解绑成功,请等待4秒后返回", ShadowToast.getTextOfLatestToast());
		// Moving the clock past the four-second pause lets the screen start the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		next(again, BraceleMainActivity.class);
		// Unbinding removes the child both locally and on the server.
		assertNull(children.queryChildById(String.valueOf(major)));
		assertNull(server.child(major));
	}

	@Test
	public void aReusedRowWithACachedPhotoKeepsItWhenAnEarlierDownloadEnds() throws Exception {
		// A plain activity hosts the list and the grid, and each adapter is checked the same way.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(screen);
		keepsCachedPhoto(list, new ChildListAdapter(screen, photos(), list), R.id.lv_items_imageview);
		GridView grid = new GridView(screen);
		keepsCachedPhoto(grid, new ChildGridViewAdapter(screen, photos(), grid), R.id.gv_items_head_images);
	}

	/**
	 * Two children: the first with a photo still to download, the second with a photo cached.
	 */
	private static List<Children> photos() throws Exception {
		// The first child's avatar is freshly uploaded, so it is not yet cached and must be
		// downloaded.
		String download = new JSONObject(UploadUtil.uploadFile(new File("src/main/res/drawable/default_avatar.png"),
				"http://upload.example/index.php?m=api&c=upload")).getJSONArray("data").getString(0);
		// The second child's picture is copied into the cache under the name its URL ends with, so
		// it shows without a download.
		Files.copy(new File("src/main/res/drawable/pot_bg.png").toPath(),
				FileUtils.createSdFile("image/pot_bg.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		List<Children> children = new ArrayList<Children>();
		for (String avatar : new String[] { download, "http://upload.example/files/pot_bg.png" }) {
			Children child = new Children();
			// Both children share a major; only their avatars matter here.
			child.setMajor("10001");
			child.setAvatar(avatar);
			children.add(child);
		}
		return children;
	}

	private static void keepsCachedPhoto(AbsListView list, ListAdapter adapter, int photo) {
		list.setAdapter(adapter);
		// Laying out the rows creates row 0, which starts downloading the first photo.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		// Row 0 is reused for position 1, whose photo is cached, while the download for position 0
		// is still running.
		adapter.getView(1, row, list);
		String download = FileUtils.converPathToName(((Children) adapter.getItem(0)).getAvatar());
		// Waits for the first photo to reach the cache, then half a second more for any late
		// update of the row.
		waitFor(() -> FileUtils.isFileExist("image/" + download));
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
		// The row must still show the cached picture, which the assertion expects to be 48 pixels
		// wide, not the downloaded one.
		assertEquals(48, ((BitmapDrawable) ((ImageView) row.findViewById(photo)).getDrawable()).getBitmap().getWidth());
	}

	private static void assertOpens(Activity from, int control, Class<?> screen, String major) {
		from.findViewById(control).performClick();
		// Takes the intent the click started; if nothing was started it is null and getComponent
		// throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(major, intent.getStringExtra("major"));
	}

	/**
	 * Opens a row's input dialog, types the text and confirms it.
	 */
	static void type(Activity screen, int row, String text) {
		screen.findViewById(row).performClick();
		// The dialog the row opened has an EditText as its view; the text is set there and
		// confirmed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling applies the confirmed text before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Chooses the camera in the photo dialog and returns a picture from it.
	 */
	static void takePhoto(Activity screen, int photo) {
		screen.findViewById(photo).performClick();
		// Item 0 of the photo dialog is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The camera answer carries a 40 by 40 bitmap in the "data" extra.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Package-private so other tests in the package can reach the adapter whose shadow records
	 * scan callbacks.
	 */
	static BluetoothAdapter adapter() {
		return ((BluetoothManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}
}
