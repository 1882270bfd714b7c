package com.tellatra.timer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import toolbox.ToolboxActivity;

/**
 * The start: launches the timer as Android does from the launcher, under Robolectric as the
 * Android host, prints what the screen shows and saves a screenshot under target/.
 * mvn test -Dtest=TimerStart            (standalone)
 * mvn test -Dtest=TimerStart -Dtoolbox  (inside the toolbox stand-in)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TimerStart {

	@Test
	public void start() throws Exception {
		// The host's media framework knows the ring's length, as Android's would.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1200, 0));
		Context app = RuntimeEnvironment.getApplication();
		// The presence of -Dtoolbox, with any value, selects the host. Without it the launcher
		// activity from the manifest starts.
		boolean toolbox = System.getProperty("toolbox") != null;
		Class<? extends Activity> started = ToolboxActivity.class;
		if (!toolbox) {
			// This is null if no activity is marked as the launcher, and the next line would then
			// throw.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			started = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		}
		Activity activity = Robolectric.buildActivity(started).setup().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("Started " + activity.getClass().getName() + (toolbox ? " hosting the timer plug-in" : ""));
		printTexts(root);
		// At w360dp-h640dp-xhdpi, twice the dp size, the screen is 720 × 1280 pixels.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// FileOutputStream throws if target/ does not exist. mvn test creates it.
		File png = new File("target", toolbox ? "screen-toolbox.png" : "screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Prints only text that is shown and not empty, so hidden or blank views are skipped.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  shows: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
