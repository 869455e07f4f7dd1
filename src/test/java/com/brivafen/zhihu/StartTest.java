/*
 * Checks that the app starts: the launcher screen shows its title, moves on to the first login
 * screen when the update check cannot reach the network, and the update endpoint answers through
 * the shared call helper. The network is blocked by installing a temporary SecurityManager that
 * refuses every socket connection.
 */
package com.brivafen.zhihu;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.brivafen.zhihu.activity.SplashActivity;
import com.brivafen.zhihu.activity.login_one;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
	@Test
	public void launcherStarts() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("智虎手环", ((TextView) splash.findViewById(R.id.sp_tv)).getText().toString());
	}

	@Test
	public void startMovesOnWhenTheUpdateCheckFails() {
		SecurityManager before = System.getSecurityManager();
		// Every permission is allowed so that the finally block may put the previous manager back;
		// only connect checks are refused.
		System.setSecurityManager(new SecurityManager() { // no network
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkConnect(String host, int port) {
				// Throwing here makes any socket connect fail, which is how the splash screen's
				// update check fails.
				throw new SecurityException("no network");
			}
		});
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			// waitForScreen returns the intent the splash screen starts, and it must name
			// login_one.
			assertEquals(login_one.class.getName(), waitForScreen(splash).getComponent().getClassName());
		} finally {
			// Restoring the earlier manager keeps the blocked network from leaking into later
			// tests.
			System.setSecurityManager(before);
		}
	}

	@Test
	public void appReachesTheServerThroughHnHttp() throws Exception {
		// Asking with version "1.0" must report result 1 and the up-to-date message.
		JSONObject reply = call("common/checkBraceletUpdate", "version", "1.0");
		assertEquals(1, reply.getInt("result"));
		assertEquals("已是最新版本", reply.getString("message"));
	}
}
