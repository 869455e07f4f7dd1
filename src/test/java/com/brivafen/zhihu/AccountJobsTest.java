/*
 * Robolectric tests that drive the account flow screen by screen against the server held by
 * AppTest: splash routing, the update offer, the welcome links, SMS registration and login. Each
 * test builds real activities and clicks their views. It then uses waitFor, waitForScreen and next
 * to wait for asynchronous replies and started screens. Tests that register take their number from
 * newPhone(). The release test changes the server's release and restores it in finally.
 */
package com.brivafen.zhihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.brivafen.zhihu.activity.BraceleMainActivity;
import com.brivafen.zhihu.activity.LoginActivity;
import com.brivafen.zhihu.activity.RegisterActivity;
import com.brivafen.zhihu.activity.RegisterActivity2;
import com.brivafen.zhihu.activity.SplashActivity;
import com.brivafen.zhihu.activity.agreement;
import com.brivafen.zhihu.activity.login_one;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.domain.SHName;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start with the update check, welcome and agreement, register, log in.
 */
public class AccountJobsTest extends AppTest {

	@Test
	public void startMovesOnToWelcomeOrToTheChildScreen() throws Exception {
		// With no stored user, splash moves on to the welcome screen.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(login_one.class.getName(), waitForScreen(splash).getComponent().getClassName());

		// After register and logIn store a user, a fresh splash goes straight to the child screen
		// instead.
		String phone = newPhone();
		register(phone, "secret1");
		logIn(phone, "secret1");
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(BraceleMainActivity.class.getName(), waitForScreen(splash).getComponent().getClassName());
	}

	@Test
	public void newerReleaseIsOfferedAndDownloadedForTheInstaller() throws Exception {
		// Setting release 9.9 must make splash offer an update dialog whose message is the release
		// notes.
		server.setRelease("9.9", "修复了体温曲线");
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("修复了体温曲线", shadowOf(dialog).getMessage().toString());
			// The negative button declines the update, and splash still continues to the welcome
			// screen.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			assertEquals(login_one.class.getName(), waitForScreen(splash).getComponent().getClassName());

			// Reset so that the wait below only sees the dialog from the new splash, not the one
			// already dismissed.
			ShadowAlertDialog.reset();
			splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Accepting must end in a VIEW intent for an APK whose downloaded file has the same
			// content as the stub release.
			Intent install = waitForScreen(splash);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(new String(Files.readAllBytes(new File("stubs/data/zhihu-release.apk").toPath())),
					new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
		} finally {
			// Restored in finally so that other tests get the default release even when an
			// assertion here fails.
			server.setRelease("1.0", "首个正式版本");
		}
	}

	@Test
	public void welcomeOpensAgreementLoginAndRegister() throws Exception {
		login_one welcome = Robolectric.buildActivity(login_one.class).setup().get();
		welcome.findViewById(R.id.tv_login_1).performClick();
		agreement page = next(welcome, agreement.class);
		// The agreement page loads a bundled asset, and that asset must contain the agreement
		// title.
		assertTrue(shadowOf((WebView) page.findViewById(R.id.wv_01)).getLastLoadedUrl().contains("android_asset/index.html"));
		assertTrue(new String(app.getAssets().open("index.html").readAllBytes(), "UTF-8").contains("用户协议"));
		// All three links are clicked on the same welcome activity, and next() picks up each
		// started screen in turn.
		welcome.findViewById(R.id.btn_login_01).performClick();
		next(welcome, LoginActivity.class);
		welcome.findViewById(R.id.btn_reg_01).performClick();
		next(welcome, RegisterActivity.class);
	}

	@Test
	public void registerWithTheSmsCode() throws Exception {
		RegisterActivity first = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		EditText phoneField = (EditText) first.findViewById(R.id.register_username);
		Button send = (Button) first.findViewById(R.id.register_validate_bt);
		// The phone number is checked in order: empty first, then bad format. Each is refused with
		// a toast right away, since the asserts do not wait.
		send.performClick();
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		phoneField.setText("12345678901");
		send.performClick();
		assertEquals("请输入正确的手机格式", ShadowToast.getTextOfLatestToast());
		String phone = newPhone();
		phoneField.setText(phone);
		askForTheCodeTwice(send);

		EditText codeField = (EditText) first.findViewById(R.id.register_validate);
		// An empty code and a seven-digit code are both refused on the spot with the same toast.
		first.findViewById(R.id.tv_reg_next).performClick();
		assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
		codeField.setText("1234567");
		first.findViewById(R.id.tv_reg_next).performClick();
		assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());

		String code = server.latestCode(phone);
		// Picks a six-digit code that is certain to differ from the real one. The second screen
		// still opens, but the server rejects the submit.
		codeField.setText(code.equals("000000") ? "111111" : "000000");
		first.findViewById(R.id.tv_reg_next).performClick();
		RegisterActivity2 wrong = next(first, RegisterActivity2.class);
		// Password checks come first: an empty password, then a mismatch with the still-empty
		// second field. Both are local.
		wrong.findViewById(R.id.tv_reg_submit).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) wrong.findViewById(R.id.reg_edpass1)).setText("secret1");
		wrong.findViewById(R.id.tv_reg_submit).performClick();
		assertEquals("2次密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		((EditText) wrong.findViewById(R.id.reg_edpass2)).setText("secret1");
		wrong.findViewById(R.id.tv_reg_submit).performClick();
		// The wrong code is only caught by the server, whose message follows the fixed
		// request-failed prefix.
		waitFor(() -> "数据请求失败,验证码错误".equals(ShadowToast.getTextOfLatestToast()));

		// Back on the first screen with the real code, the same steps now succeed.
		codeField.setText(code);
		first.findViewById(R.id.tv_reg_next).performClick();
		RegisterActivity2 second = next(first, RegisterActivity2.class);
		((EditText) second.findViewById(R.id.reg_edpass1)).setText("secret1");
		((EditText) second.findViewById(R.id.reg_edpass2)).setText("secret1");
		second.findViewById(R.id.tv_reg_submit).performClick();
		// Success finishes the second step and opens the child screen. The stored uid must equal
		// the server's uid, compared as strings.
		waitFor(() -> second.isFinishing());
		next(second, BraceleMainActivity.class);
		assertEquals(server.user(phone).get("uid"),
				String.valueOf(BraceletDao.getInstance(app).queryUserById().getUid()));
	}

	@Test
	public void logInStoresTheUserAndTheChildrensBracelets() throws Exception {
		String phone = newPhone();
		// The int from addChild is later compared with the id of the saved bracelet.
		int major = addChild(register(phone, "secret1"), "小明");

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_login_two_01).performClick();
		// Empty fields are refused locally. A wrong password needs the server's answer, hence the
		// waitFor.
		assertEquals("账号密码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.login_username)).setText(phone);
		((EditText) login.findViewById(R.id.login_password)).setText("wrong");
		login.findViewById(R.id.tv_login_two_01).performClick();
		waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

		// The register link is found by its text and must open the registration screen.
		click(login.getWindow().getDecorView(), "注册");
		next(login, RegisterActivity.class);

		// A real login must save the user and exactly one bracelet, whose id is the child's major
		// and whose name is the child's name.
		logIn(phone, "secret1");
		assertEquals(phone, BraceletDao.getInstance(app).queryUserById().getUsername());
		List<SHName> bracelets = BraceletDao.getInstance(app).queryAllSHName();
		assertEquals(1, bracelets.size());
		assertEquals(major, bracelets.get(0).getId());
		assertEquals("小明", bracelets.get(0).getName());
	}
}
