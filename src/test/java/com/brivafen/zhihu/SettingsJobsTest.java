/*
 * Exercises the settings, feedback, about, account, phone-change, password-change and profile
 * screens end to end. Tests that need a user register and log in a fresh one. Screens are started
 * through Robolectric and driven by clicks. Checks read toasts, dialogs, started intents, the
 * _config preferences, the local BraceletDao user and what the server object recorded. takePhoto
 * and pickDocument answer the app's picture chooser with a camera bitmap or a content document,
 * and noPhotoFolder resets the photo folder before them. Screens that end the app run inside
 * exitStatus, which reports the System.exit code instead of stopping the test JVM.
 */
package com.brivafen.zhihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivafen.zhihu.activity.About;
import com.brivafen.zhihu.activity.BraceleMainActivity;
import com.brivafen.zhihu.activity.EditAccount;
import com.brivafen.zhihu.activity.EditAccountActivity;
import com.brivafen.zhihu.activity.Feedback;
import com.brivafen.zhihu.activity.RePassword;
import com.brivafen.zhihu.activity.acount;
import com.brivafen.zhihu.activity.setting;
import com.brivafen.zhihu.db.BraceletDao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * App settings, feedback, about, the account and its phone, password and profile.
 */
public class SettingsJobsTest extends AppTest {
	/** The sound, vibrate, GPS and notification switches: what is clicked, its image, its key. */
	static final int[] SWITCHES = {R.id.setting_voice_seeting02, R.id.setting_shake_seeting02,
			R.id.gps_img_select_seeting02, R.id.show_img_select_seeting02};
	/**
	 * Parallel to SWITCHES and SWITCH_KEYS: index i of each array refers to the same switch.
	 */
	static final int[] SWITCH_IMAGES = {R.id.voce_img_seeting02_select, R.id.shake_img_select_seeting02,
			R.id.gps_img_select_seeting02, R.id.show_img_select_seeting02};
	/**
	 * Keys in the _config preferences, spelt exactly as the app writes them, including the double
	 * underscore of the last.
	 */
	static final String[] SWITCH_KEYS = {"_config_sound", "_config_vibrate", "_config_gps", "__config_showcontent"};

	@Test
	public void settingsSwitchOffAndCheckForANewRelease() throws Exception {
		String phone = newPhone();
		register(phone, "secret1");
		BraceleMainActivity main = logIn(phone, "secret1");
		main.findViewById(R.id.img_br_index_setting).performClick();
		setting settings = next(main, setting.class);
		SharedPreferences config = app.getSharedPreferences("_config", Context.MODE_PRIVATE);
		// Each switch starts selected; one click turns it off, swapping its image and storing "2"
		// under its key.
		for (int i = 0; i < 4; i++) {
			assertEquals(R.drawable.select_img, image(settings, SWITCH_IMAGES[i]));
			settings.findViewById(SWITCHES[i]).performClick();
			assertEquals(R.drawable.unselect_img, image(settings, SWITCH_IMAGES[i]));
			assertEquals("2", config.getString(SWITCH_KEYS[i], null));
		}

		View check = settings.findViewById(R.id.setting_ver_seeting02);
		check.performClick();
		// While the server's release is unchanged, a check finds nothing new.
		waitFor(() -> "没有更新内容".equals(ShadowToast.getTextOfLatestToast()));
		server.setRelease("9.9", "修复了体温曲线");
		// Reset so the wait below can only see the dialog of this check.
		ShadowAlertDialog.reset();
		try {
			check.performClick();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("修复了体温曲线", shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Confirming downloads the release and starts an install intent for an APK whose size
			// matches the server's file.
			Intent install = waitForScreen(settings);
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(new File("stubs/data/zhihu-release.apk").length(), new File(install.getData().getPath()).length());
			ShadowAlertDialog.reset();
			check.performClick(); // the same release again
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Downloading the same release a second time must again give a file of full size, so
			// the earlier download does not get in its way.
			install = waitForScreen(settings);
			assertEquals(new File("stubs/data/zhihu-release.apk").length(), new File(install.getData().getPath()).length());
		} finally {
			// Puts the first release back, so later tests find no update.
			server.setRelease("1.0", "首个正式版本");
		}
		settings.findViewById(R.id.setting_rl_feed_back).performClick();
		next(settings, Feedback.class);
		settings.findViewById(R.id.setting_account_01).performClick();
		next(settings, acount.class);
	}

	@Test
	public void feedbackOfMoreThanTenCharactersIsSent() throws Exception {
		String phone = newPhone();
		register(phone, "secret1");
		logIn(phone, "secret1");
		Feedback feedback = Robolectric.buildActivity(Feedback.class).setup().get();
		EditText text = feedback.findViewById(R.id.ed_fb_01);
		text.setText("体温曲线看不清楚了");
		// Nine characters are refused with a toast at once, before any request.
		feedback.findViewById(R.id.tv_fb_sumbit).performClick();
		assertEquals("内容少于10字,请重新填写", ShadowToast.getTextOfLatestToast());
		// Eleven characters pass. The field is cleared at once, before the server answers, and the
		// wait then sees the success toast.
		text.setText("体温曲线看不清楚了啊!");
		feedback.findViewById(R.id.tv_fb_sumbit).performClick();
		assertEquals("", text.getText().toString());
		waitFor(() -> "您的意见已提交".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> sent = server.suggestions().get(server.suggestions().size() - 1);
		assertEquals("体温曲线看不清楚了啊!", sent.get("content"));
		// The server stored the text together with the logged-in user's uid.
		assertEquals(server.user(phone).get("uid"), sent.get("uid"));
	}

	@Test
	public void aboutShowsTheNameAndVersion() {
		setting settings = Robolectric.buildActivity(setting.class).setup().get();
		settings.findViewById(R.id.seeting_rl_about_us).performClick();
		About about = next(settings, About.class);
		View root = about.getWindow().getDecorView();
		click(root, "智虎手环"); // fails when no view shows it
		click(root, "版本 1.0");
		// The back label finishes About.
		click(root, "返回");
		assertTrue(about.isFinishing());
	}

	@Test
	public void accountShowsThePhoneTakesAPhotoAndLogsOut() throws Exception {
		String phone = newPhone();
		register(phone, "secret1");
		logIn(phone, "secret1");
		acount account = Robolectric.buildActivity(acount.class).setup().get();
		// The phone appears only once the account has loaded, so the test waits for it.
		waitFor(() -> phone.equals(((TextView) account.findViewById(R.id.tv_ac_phone)).getText().toString()));
		// Without the folder, the app must create it itself before saving the camera photo.
		noPhotoFolder();
		ImageView photo = account.findViewById(R.id.img_acount_head_image);
		Bitmap picture = takePhoto(account, photo);
		assertEquals(picture.getWidth(), ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		// The toast names the file saved in the photo folder, which must not be empty.
		assertTrue(new File("/sdcard/zhihu/image/" + ShadowToast.getTextOfLatestToast()).length() > 0);
		Bitmap document = pickDocument(account, photo);
		// On this screen a content document without a file path is still shown, at its own width.
		assertEquals(document.getWidth(), photo.getDrawable().getIntrinsicWidth());

		account.findViewById(R.id.rL_count_phone).performClick();
		next(account, EditAccountActivity.class);
		account.findViewById(R.id.rl_acount_password).performClick();
		next(account, RePassword.class);
		// Logging out ends the app with status 0 and deletes the local user.
		assertEquals(0, exitStatus(() -> account.findViewById(R.id.btn_acount_exit).performClick()));
		assertEquals("请重新打开APP并登录", ShadowToast.getTextOfLatestToast());
		assertNull(BraceletDao.getInstance(app).queryUserById());
	}

	@Test
	public void changePhoneWithTheSmsCode() throws Exception {
		String phone = newPhone();
		register(phone, "secret1");
		logIn(phone, "secret1");
		EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
		EditText phoneField = edit.findViewById(R.id.ed_edit_account_username);
		EditText codeField = edit.findViewById(R.id.ed_edit_account_validate);
		Button send = edit.findViewById(R.id.btn_edit_account_validate_bt);
		// Empty and malformed numbers are refused on the spot, before any code is asked for.
		send.performClick();
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		phoneField.setText("12345678901");
		send.performClick();
		assertEquals("请输入正确的手机格式", ShadowToast.getTextOfLatestToast());
		String newPhone = newPhone();
		phoneField.setText(newPhone);
		askForTheCodeTwice(send);

		String code = server.latestCode(newPhone);
		// The wrong code always differs from the real one: 222222 when the real code is 111111,
		// else 111111.
		codeField.setText(code.equals("111111") ? "222222" : "111111");
		edit.findViewById(R.id.tv_edit_account_submit).performClick();
		waitFor(() -> "数据请求失败,验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		codeField.setText(code);
		edit.findViewById(R.id.tv_edit_account_submit).performClick();
		// The success toast counts down from 4 seconds; 2 seconds later it reads 2.
		waitFor(() -> "更新账号成功4秒后返回".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("更新账号成功2秒后返回", ShadowToast.getTextOfLatestToast());
		// exitStatus starts at -1, so -1 means the third second passed without System.exit; this
		// screen only finishes.
		assertEquals(-1, exitStatus(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))));
		assertTrue(edit.isFinishing()); // back to the account screen, the app still running
		BraceletDao.getInstance(app).delUser(); // logged out
		// Logging in with the new number is expected to succeed, showing the account moved to it.
		logIn(newPhone, "secret1");
	}

	@Test
	public void changePasswordWithTheOldOne() throws Exception {
		String phone = newPhone();
		register(phone, "secret1");
		logIn(phone, "secret1");
		RePassword change = Robolectric.buildActivity(RePassword.class).setup().get();
		EditText old = change.findViewById(R.id.ed_repssword_01);
		EditText first = change.findViewById(R.id.ed_repssword_02);
		EditText second = change.findViewById(R.id.ed_repssword_03);
		View submit = change.findViewById(R.id.tv_repassword_submit);
		old.setText("secret1");
		first.setText("secret2");
		second.setText("secret3");
		// Mismatched new passwords are caught on the screen, so the toast shows without waiting.
		submit.performClick();
		assertEquals("2次密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		// Both new passwords now match, so the request goes out and the server rejects the wrong
		// old one.
		old.setText("wrong");
		second.setText("secret2");
		submit.performClick();
		waitFor(() -> "数据请求失败,原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		old.setText("secret1");
		submit.performClick();
		waitFor(() -> "修改成功,请退出APP，重新登录4秒后返回".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("修改成功,请退出APP，重新登录2秒后返回", ShadowToast.getTextOfLatestToast());
		// Here the countdown ends with System.exit(0), and a home-category intent has been
		// started.
		assertEquals(0, exitStatus(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))));
		assertEquals(Intent.CATEGORY_HOME, shadowOf(change).getNextStartedActivity().getCategories().iterator().next());
		BraceletDao.getInstance(app).delUser(); // logged out
		// Logging in with the new password is expected to succeed.
		logIn(phone, "secret2");
	}

	@Test
	public void editProfileAsksForEachFieldThenSavesIt() throws Exception {
		String phone = newPhone();
		register(phone, "secret1");
		logIn(phone, "secret1");
		EditAccount edit = Robolectric.buildActivity(EditAccount.class).setup().get();
		View submit = edit.findViewById(R.id.tv_account_submit);
		submit.performClick();
		// The profile form names the first missing field in the order name, sex, birthday,
		// contact, contact phone, photo.
		assertEquals("请输入小孩姓名", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.rl_ed_account_name).performClick();
		type("王小明");
		submit.performClick();
		assertEquals("选择小孩性别", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.rl_account_sex).performClick();
		// Item 0 of the sex dialog, which the server stores as "1".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		submit.performClick();
		assertEquals("请填写选择小孩生日", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.rl_account_brthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so the saved birthday carries the month plus one,
		// with the day left unpadded.
		date.updateDate(2016, 2, 9);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		submit.performClick();
		assertEquals("请填写联系人", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.rl_ch_contacts).performClick();
		type("妈妈");
		submit.performClick();
		assertEquals("请填写联系人电话", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.rl_ch_telphone).performClick();
		type("13900000001");
		submit.performClick();
		assertEquals("请给小孩拍照", ShadowToast.getTextOfLatestToast());
		// Here a content document with no file path is refused, and the photo still counts as
		// missing.
		pickDocument(edit, (ImageView) edit.findViewById(R.id.img_account_head_image));
		assertEquals("该照片无法使用，请重新选择", ShadowToast.getTextOfLatestToast());
		submit.performClick();
		assertEquals("请给小孩拍照", ShadowToast.getTextOfLatestToast());
		// Cleared so that saving the camera photo must create the folder.
		noPhotoFolder();
		Bitmap picture = takePhoto(edit, (ImageView) edit.findViewById(R.id.img_account_head_image));
		submit.performClick();
		waitFor(() -> edit.isFinishing());

		Map<String, String> user = server.user(phone);
		assertEquals("王小明", user.get("name"));
		assertEquals("1", user.get("sex"));
		assertEquals("2016-03-9", user.get("birthday"));
		// The contact phone is stored under the address field.
		assertEquals("13900000001", user.get("address"));
		acount account = Robolectric.buildActivity(acount.class).setup().get();
		ImageView photo = account.findViewById(R.id.img_acount_head_image);
		// A fresh account screen loads the uploaded photo; a bitmap of the camera picture's width
		// shows the upload went through.
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == picture.getWidth());
	}

	static int image(Activity activity, int id) {
		// Gives the resource id the background drawable was created from, such as select_img or
		// unselect_img in the switch test.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Types into the latest dialog's text field and confirms.
	 */
	private static void type(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles so the confirm callback's effects land before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the photo, picks the camera and gives back the picture it took.
	 */
	private static Bitmap takePhoto(Activity activity, ImageView photo) {
		// External storage is marked mounted so the camera path can save its photo there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		photo.performClick();
		// Item 0 of the chooser is the camera, item 1 the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap picture = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
		// The camera answer carries the picture as a bitmap under data, the form
		// ACTION_IMAGE_CAPTURE uses when no output file is given; its 48-pixel width lets callers
		// match what is shown.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		return picture;
	}

	/**
	 * Clicks the photo, picks the gallery and gives back a document of another app: a picture that
	 * has no file path.
	 */
	private static Bitmap pickDocument(Activity activity, ImageView photo) {
		Bitmap picture = Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The PNG bytes are kept so each open of the URI gets a fresh stream over them.
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
		// Registering the supplier lets the content resolver open the URI, which has no file path
		// behind it.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri,
				() -> new ByteArrayInputStream(png.toByteArray()));
		photo.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
		return picture;
	}

	/**
	 * Removes the camera photos' folder, as on a new phone.
	 */
	private static void noPhotoFolder() {
		File folder = new File("/sdcard/zhihu/image");
		// Files go first because File.delete leaves a non-empty folder in place; a missing folder
		// gives an empty loop.
		for (File old : folder.exists() ? folder.listFiles() : new File[0]) {
			old.delete();
		}
		folder.delete();
	}

	/**
	 * Runs the action with System.exit turned into an exception; gives back the exit status.
	 */
	private static int exitStatus(Runnable action) {
		// An array, so the anonymous class can write to it; -1 remains when nothing calls
		// System.exit.
		int[] status = {-1};
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Every other permission check passes, including the one for putting the earlier
			// manager back.
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			action.run();
		} catch (SecurityException expected) {
		} finally {
			// The earlier manager comes back even when the action fails in some other way.
			System.setSecurityManager(before);
		}
		return status[0];
	}
}
