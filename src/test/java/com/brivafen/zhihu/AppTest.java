/*
 * Base for the screen tests. Before each test it starts the server replacement through
 * AppServer.start, gives the Robolectric phone Bluetooth LE, Bluetooth and location permissions
 * and a mounted SD card, and clears the two DAO singletons. The helpers call, register,
 * freeBracelet and addChild set up accounts and bracelets on the server through the app's own
 * HnHttp client. The helpers logIn, click, next and the wait methods drive screens. Requests
 * finish on background threads and report through the main looper, so every wait idles that looper
 * in a polling loop.
 */
package com.brivafen.zhihu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivafen.zhihu.activity.BraceleMainActivity;
import com.brivafen.zhihu.activity.LoginActivity;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.db.ChildDao;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.HnHttp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stub.server.AppServer;

/**
 * The app on a phone with Bluetooth LE and a mounted SD card, talking to the server replacement over the JVM's own TLS
 * (Conscrypt off). The app's singletons outlive a test, so each test starts them afresh on its own
 * phone.
 */
@RunWith(AppRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
	/**
	 * Static and reassigned in each test's setup, so subclasses always read the server of the
	 * running test.
	 */
	protected static AppServer server;
	protected Application app;

	@Before
	public void phone() throws Exception {
		server = AppServer.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Nulling the static instance fields makes the next getInstance build a fresh DAO for this
		// test's Application instead of keeping one tied to an earlier test.
		reset(BraceletDao.class, "braceletDao");
		reset(ChildDao.class, "childDao");
	}

	/**
	 * Reflection reaches the private field, and null works as the target only because the field is
	 * static.
	 */
	private static void reset(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Runs the main looper until the condition holds, while requests finish on their own threads.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		// Fifteen-second deadline; the condition is checked after each idle, so one that already
		// holds returns without sleeping.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling runs whatever the request threads have posted to the main looper so far,
			// which is how their results reach the app.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws an AssertionError, which is what ends the loop on timeout.
				fail("timed out");
			}
			try {
				// The short sleep lets background request threads make progress between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Runs the main looper, its clock going on, until the activity starts another screen.
	 */
	protected static Intent waitForScreen(Activity from) {
		Intent[] started = new Intent[1];
		waitFor(() -> {
			// Advancing the clock 200 ms per round lets delayed posts run, such as a screen
			// started after a pause; plain idling would never reach them.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// getNextStartedActivity removes the intent it returns, so it is kept here and a later
			// next() on the same activity sees the following one.
			started[0] = shadowOf(from).getNextStartedActivity();
			return started[0] != null;
		});
		return started[0];
	}

	/**
	 * Asks for an SMS code twice before the first tick of the code button's countdown ("已发送N"),
	 * then checks that one countdown runs, not two.
	 */
	protected static void askForTheCodeTwice(TextView send) {
		send.performClick();
		// Each click shows a dialog while the request runs, and its closing marks the reply.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(send.isClickable()); // until the first tick, a second on
		send.performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> send.getText().toString().startsWith("已发送"));
		assertFalse(send.isClickable());
		// substring(3) skips the three-character prefix and leaves the count; for example "已发送58"
		// gives 58.
		int before = Integer.parseInt(send.getText().toString().substring(3));
		long end = System.currentTimeMillis() + 4000;
		waitFor(() -> System.currentTimeMillis() > end);
		// Over the four-second wait the count may fall by at most five: 58 to 54 passes, 58 to 50
		// fails.
		assertTrue(before - Integer.parseInt(send.getText().toString().substring(3)) <= 5);
	}

	/**
	 * Clicks the visible view that shows this text.
	 */
	protected static void click(View root, String text) {
		View view = withText(root, text);
		if (view == null) {
			fail("no view shows " + text);
		}
		view.performClick();
	}

	/**
	 * Searches depth-first, checking a view before its children; the first TextView, or subclass
	 * such as a Button, whose text equals the string wins, and null comes back when none does.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The next screen the activity started, opened.
	 */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A null intent short-circuits before getComponent, so the failure message then reads "got
		// null".
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getSimpleName() + " but got " + intent);
		}
		// Building with the intent hands its extras, such as major, to the new screen.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * A phone number no test has used.
	 */
	protected static String newPhone() {
		// nextInt(899999999) gives 0 to 899999998, so the tail runs from 100000000 to 999999998
		// and the result is always eleven digits; for example 0 gives 13100000000.
		return "13" + (100000000 + new Random().nextInt(899999999));
	}

	/**
	 * Calls the server through the app's own client and gives back its reply.
	 */
	protected static JSONObject call(String method, Object... keysAndValues) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// Arguments alternate key and value; a repeated key keeps its last value, and an odd count
		// throws on the missing value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		final String[] reply = new String[1];
		HnHttp.getInstance().doPost(method, params, new CallBack<String>() {
			@Override
			public void onSuccess(String res) {
				reply[0] = res;
			}

			@Override
			public void onFailure(String res) {
				// A failure becomes a reply with result -1 and the message, so callers always get
				// a JSON object back.
				reply[0] = "{\"result\":-1,\"message\":\"" + res + "\"}";
			}
		});
		// The callback may run on a request thread or through the looper; polling with looper
		// idles covers both.
		waitFor(() -> reply[0] != null);
		return new JSONObject(reply[0]);
	}

	/**
	 * Registers a new account on the server with the SMS code it sends; gives back its uid and
	 * sign.
	 */
	protected static JSONObject register(String phone, String password) throws Exception {
		// The code and codeId that the server puts in the reply data go straight into
		// member/register, so no SMS is read.
		JSONObject code = call("common/getTelphoneCode", "telphone", phone, "type", 1).getJSONObject("data");
		return call("member/register", "telphone", phone, "password", password, "telphoneCode",
				code.getInt("code"), "codeId", code.getInt("codeId"), "deviceToken", "xxxx")
				.getJSONObject("data");
	}

	/**
	 * A bracelet of the server's data that nobody has bound.
	 */
	protected static int freeBracelet() throws Exception {
		// Tries majors 10001 to 10020 in order and takes the first whose status is 0; any bracelet
		// already bound is skipped.
		for (int major = 10001; major <= 10020; major++) {
			if (call("bracelet/getbindStatus", "major", major).getJSONObject("data").getInt("status") == 0) {
				return major;
			}
		}
		throw new AssertionError("no free bracelet");
	}

	/**
	 * Binds a free bracelet to the account with a child of this name; gives back its major.
	 */
	protected static int addChild(JSONObject account, String name) throws Exception {
		int major = freeBracelet();
		// The uid and sign from register authorise the call. The reply is not checked, and the
		// major returned is the one requested.
		call("bracelet/addChild", "uid", account.getInt("uid"), "sign", account.getString("sign"),
				"name", name, "sex", 1, "birthday", "2015-06-01", "avatar", "", "telphone",
				"13900000009", "contacts", "妈妈", "major", major);
		return major;
	}

	/**
	 * Logs in on the login screen, which stores the user and opens the child's main screen.
	 */
	protected static BraceleMainActivity logIn(String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText(phone);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.tv_login_two_01).performClick();
		// The login screen finishing marks that login went through; next then takes the main
		// screen it started.
		waitFor(() -> login.isFinishing());
		return next(login, BraceleMainActivity.class);
	}
}
