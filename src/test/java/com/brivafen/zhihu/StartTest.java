package com.brivafen.zhihu;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.brivafen.zhihu.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
	@Test
	public void launcherStarts() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("智虎手环", ((TextView) splash.findViewById(R.id.sp_tv)).getText().toString());
	}
}
