/*
 * Checks the settings screens' local rules without the server: the on/off switches cycle between
 * the stored values "1" and "2", the distance seek bar maps progress to three levels at fixed cut
 * points, and the code, account and feedback screens refuse to go on when their input or stored
 * user is missing. Each test builds its screen with Robolectric, drives the views directly and
 * reads the stored preference or the latest toast.
 */
package com.brivafen.zhihu;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.SeekBar;

import com.brivafen.zhihu.activity.EditAccountActivity;
import com.brivafen.zhihu.activity.Feedback;
import com.brivafen.zhihu.activity.SettingActivity;
import com.brivafen.zhihu.activity.acount;
import com.brivafen.zhihu.activity.setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings' switch cycle and distance levels, and the checks made before asking the server.
 */
public class SettingsRulesTest extends AppTest {

	@Test
	public void switchesStoredOffShowOffThenTurnOnAndOffAgain() {
		// The switches keep their state as strings in the "_config" preferences, so the test
		// writes "2" for every key before the screen is built, and the screen must read it at
		// setup.
		SharedPreferences config = app.getSharedPreferences("_config", Context.MODE_PRIVATE);
		for (String key : SettingsJobsTest.SWITCH_KEYS) {
			config.edit().putString(key, "2").commit();
		}
		setting settings = Robolectric.buildActivity(setting.class).setup().get();
		// Index i pairs a switch view, its image and its preference key from SettingsJobsTest, so
		// each of the four is clicked twice: "2" to "1" and back to "2", with the image following
		// each time.
		for (int i = 0; i < 4; i++) {
			int image = SettingsJobsTest.SWITCH_IMAGES[i];
			String key = SettingsJobsTest.SWITCH_KEYS[i];
			assertEquals(R.drawable.unselect_img, SettingsJobsTest.image(settings, image));
			settings.findViewById(SettingsJobsTest.SWITCHES[i]).performClick();
			assertEquals(R.drawable.select_img, SettingsJobsTest.image(settings, image));
			assertEquals("1", config.getString(key, null));
			settings.findViewById(SettingsJobsTest.SWITCHES[i]).performClick();
			assertEquals(R.drawable.unselect_img, SettingsJobsTest.image(settings, image));
			assertEquals("2", config.getString(key, null));
		}
	}

	@Test
	public void distanceIsLowBelow35MiddleBelow70AndHighFrom70() {
		// With no level stored yet, getDistance reports the lowest level.
		assertEquals("低", SettingActivity.getDistance(app, SettingActivity.SETTING, SettingActivity.SEEKBAR));
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		SeekBar bar = activity.findViewById(R.id.distance_bar);
		// Progress values sit on either side of each cut: 34 and 35 around the first, 69 and 70
		// around the second, and 100 at the top.
		int[] progress = {34, 35, 69, 70, 100};
		String[] level = {"低", "中", "中", "高", "高"};
		for (int i = 0; i < progress.length; i++) {
			bar.setProgress(progress[i]);
			// The activity itself listens to the bar, so releasing the bar is simulated by calling
			// onStopTrackingTouch directly; it both toasts the level and stores it.
			activity.onStopTrackingTouch(bar);
			assertEquals(level[i], ShadowToast.getTextOfLatestToast());
			assertEquals(level[i], SettingActivity.getDistance(app, SettingActivity.SETTING, SettingActivity.SEEKBAR));
		}
	}

	@Test
	public void phoneCodeMustHaveOneToSixCharacters() {
		EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
		EditText code = edit.findViewById(R.id.ed_edit_account_validate);
		// An empty code and a seven-character one both fall outside one to six characters.
		for (String wrong : new String[] {"", "1234567"}) {
			code.setText(wrong);
			// The toast record is cleared before each click, so the asserted toast comes from this
			// submit and not from the previous one.
			ShadowToast.reset();
			edit.findViewById(R.id.tv_edit_account_submit).performClick();
			assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void withoutAStoredUserAccountAndFeedbackAskToLogInAgain() {
		// No user is stored in this test, so the account screen complains as soon as it is set up.
		Robolectric.buildActivity(acount.class).setup();
		assertEquals("账号错误请重新登录", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		Feedback feedback = Robolectric.buildActivity(Feedback.class).setup().get();
		((EditText) feedback.findViewById(R.id.ed_fb_01)).setText("体温曲线看不清楚了啊!");
		// Submitting feedback with text still needs a stored user and gives the same complaint.
		feedback.findViewById(R.id.tv_fb_sumbit).performClick();
		assertEquals("账号错误请重新登录", ShadowToast.getTextOfLatestToast());
	}
}
