/*
 * Starts the in-process server, launches the app's launcher activity under Robolectric and follows
 * it to whatever comes next: either the second activity or an update dialog. Each screen's visible
 * texts are printed and its view tree is drawn into a PNG. The waiting loop advances the main
 * looper and also sleeps in real time, so work outside the looper gets real time to answer. It
 * stops at the first next activity, dialog or 20-second timeout.
 */
package com.brivafen.zhihu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivafen.zhihu.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.server.AppServer;

/**
 * Starts the app: the server replacement, then the launcher (SplashActivity) under Robolectric on
 * a phone with Bluetooth LE, following it to the next screen. Each screen's visible texts are
 * printed and its picture saved as target/screens/N-Name.png.
 *
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		AppServer.start();
		// The feature is set before launch, so hasSystemFeature(FEATURE_BLUETOOTH_LE) reports true
		// to the app.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(splash.getWindow().getDecorView(), "1-SplashActivity");

		// The version check goes out; with no newer release the splash moves on after its delay.
		Intent next = null;
		// A wall-clock limit, not looper time, because the loop also waits on real time.
		long end = System.currentTimeMillis() + 20000;
		while (next == null && ShadowDialog.getLatestDialog() == null
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			next = shadowOf(splash).getNextStartedActivity();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog with no started activity is taken as the update prompt and ends the run.
		if (next == null && dialog != null) {
			show(dialog.getWindow().getDecorView(), "2-update");
			return;
		}
		if (next == null) {
			System.out.println("no next screen");
			return;
		}
		// Robolectric only records the started intent. The next activity is built by hand from the
		// intent's class name and given that intent.
		Activity second = Robolectric
				.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		// One second of looper time lets work the new screen posted during setup run before it is
		// drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		show(second.getWindow().getDecorView(), "2-" + second.getClass().getSimpleName());
	}

	private static void show(View root, String name) throws Exception {
		System.out.println("== " + name);
		texts(root);
		// The root must already be laid out, since createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   picture: " + file);
	}

	private static void texts(View view) {
		// An invisible or gone view hides its whole subtree, so none of its texts are printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// Empty text falls back to the hint in parentheses. Views with neither print nothing.
			String text = tv.getText().length() > 0 ? tv.getText().toString()
					: tv.getHint() != null ? "(" + tv.getHint() + ")" : "";
			if (text.length() > 0) {
				System.out.println("   " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i));
			}
		}
	}
}
