/*
 * Runs TimerActivity as a plug-in inside ToolboxActivity. The host's onCreate copies the
 * drawable-xhdpi and raw folders into its files dir, creates the plug-in and hands it the host.
 * The host then forwards resume and pause to the plug-in. The tests check that the plug-in's
 * container is what the host shows and that its images come from the copied files. They also check
 * that a countdown still ends ringing, that pausing the host releases the wake lock, that the help
 * broadcast becomes a host dialog, and that back finishes the host. Timing and taps reuse
 * TimerActivityTest's static helpers.
 */
package com.tellatra.timer;

import static com.tellatra.timer.TimerActivityTest.field;
import static com.tellatra.timer.TimerActivityTest.ok;
import static com.tellatra.timer.TimerActivityTest.pass;
import static com.tellatra.timer.TimerActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.time.Duration;

import toolbox.ToolboxActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolboxTest {
	private ActivityController<ToolboxActivity> host;
	private TimerActivity plugin;
	private ViewGroup titleBar;
	private ViewGroup body;

	@Before
	public void startInHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
		host = Robolectric.buildActivity(ToolboxActivity.class).setup();
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		// The host builds the plug-in itself in onCreate, so the test takes it from the host
		// instead of building an activity.
		plugin = host.get().plugin;
		titleBar = (ViewGroup) plugin.mContainer.getChildAt(0);
		body = (ViewGroup) plugin.mContainer.getChildAt(1);
	}

	@Test
	public void timerRunsInTheHostWithItsFilesFromTheFilesDir() throws Exception {
		ViewGroup content = host.get().findViewById(android.R.id.content);
		// The plug-in draws into the host's window: its container is the first child of the host's
		// content view.
		assertSame(plugin.mContainer, content.getChildAt(0));
		ImageView start = body.findViewById(TimerActivity.ID_START);
		// This is where the host copied the start image, and where the plug-in loads it from when
		// started by another activity.
		File startPng = new File(host.get().getFilesDir(), "timer/res/drawable-xhdpi/start.png");
		assertTrue(((BitmapDrawable) start.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(startPng.getPath())));

		tap(body.findViewById(TimerActivity.ID_VIEW));
		ok((TimePickerDialog) ShadowDialog.getLatestDialog(), 0, 1);
		pass(60_000);
		assertEquals("Complete", ((TextView) body.getChildAt(1)).getText().toString());
		assertTrue(((MediaPlayer) field(plugin, "mPlayer")).isPlaying());

		// The host's onPause calls the plug-in's onPause first, which releases the wake lock.
		host.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void helpShowsInTheHost() {
		tap(titleBar.findViewById(BaseActivity.ID_5_BTN_HELP_BT));
		// The host's receiver turns the help broadcast into an AlertDialog, titled with appName
		// and carrying helpText as its message.
		ShadowAlertDialog help = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Timer", help.getTitle().toString());
		assertEquals("A small utility to help you countdown", help.getMessage().toString());
	}

	@Test
	public void backFinishesTheHost() {
		tap(titleBar.findViewById(BaseActivity.ID_4_BTN_BACK));
		// The plug-in was given the host through setActivity, so back finishes the host.
		assertTrue(host.get().isFinishing());
	}
}
