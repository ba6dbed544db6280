package com.renmezo.ltm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.renmezo.ltm.testing.AppTestRunner;
import com.renmezo.ltm.testing.StandInServers;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program on its host: the stand-in server, then the launcher activity that the
 * manifest names, as a device would. Prints the texts of the shown views and writes a PNG of the
 * screen to target/screenshots/start.png.
 */
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		// The exit code is 0 only when the test passed and 1 otherwise, so a calling script can
		// check it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(AppTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {
		@Rule public final StandInServers servers = new StandInServers();

		@Test
		public void start() throws Exception {
			String pkg = RuntimeEnvironment.getApplication().getPackageName();
			// The launch intent comes from the manifest's launcher entry, and its component class
			// is loaded by name, so whichever activity the manifest names is started.
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			// Runs work posted during setup, such as layout, before the views are read and
			// measured.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			View decor = activity.getWindow().getDecorView();
			System.out.println("Screen of " + launcher.getName() + ":");
			print(decor);
			// Sized to the laid-out decor view; a zero width or height would make createBitmap
			// throw.
			Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bmp));
			File out = new File("target/screenshots/start.png");
			// Creates target/screenshots when it is absent; the result of mkdirs is not checked.
			out.getParentFile().mkdirs();
			try (FileOutputStream fos = new FileOutputStream(out)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			System.out.println("Screenshot: " + out.getAbsolutePath());
		}

		private static void print(View v) {
			// isShown also checks ancestors, and returning here skips the whole hidden subtree.
			if (!v.isShown()) {
				return;
			}
			// Buttons and edit texts are TextViews too, so their labels are printed; empty texts
			// are not.
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				System.out.println("  " + ((TextView) v).getText());
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					print(((ViewGroup) v).getChildAt(i));
				}
			}
		}
	}
}
