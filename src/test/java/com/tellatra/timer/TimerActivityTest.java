/*
 * Drives TimerActivity under Robolectric only through its own views and clock. Each test starts
 * from the resumed activity and the views that launch finds inside mContainer. It then taps views,
 * confirms the time picker and advances the main looper's clock to check the countdown text, the
 * start image, the ring angle, vibration, the looping ring sound, flashes, the wake lock, and the
 * intents and broadcasts sent. The helpers tap, ok and pass run posted work after each action, so
 * every assertion sees its effects, and field reads private state by reflection. ToolboxTest
 * reuses these static helpers.
 */
package com.tellatra.timer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellatra.timer.view.PaintView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimerActivityTest {
	/**
	 * Rebuilt for each test by launch, so no test sees another test's activity.
	 */
	private ActivityController<TimerActivity> controller;
	private TimerActivity activity;
	private ViewGroup titleBar;
	private PaintView ring;
	private TextView time;
	private ImageView start;

	@Before
	public void launch() {
		// The host knows the ring's media; a length that outlasts each test, since Robolectric's
		// looping playback posts its events twice on every loop.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
		// setup() runs create, start and resume, so the wake lock and the prepared player already
		// exist when a test begins.
		controller = Robolectric.buildActivity(TimerActivity.class).setup();
		activity = controller.get();
		// Frames take no time, so time passes only where a test lets it.
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		// The container holds the title bar as child 0 and the timer body as child 1.
		titleBar = (ViewGroup) activity.mContainer.getChildAt(0);
		// The body's ids repeat the title bar's share and feedback ids, so look inside the body.
		ViewGroup body = (ViewGroup) activity.mContainer.getChildAt(1);
		ring = body.findViewById(TimerActivity.ID_VIEW);
		start = body.findViewById(TimerActivity.ID_START);
		// The body's second child is the text that shows the remaining time or the status.
		time = (TextView) body.getChildAt(1);
	}

	@Test
	public void launchShowsTitleBarAndRingAndHoldsWakeLockWhileResumed() throws Exception {
		assertEquals("Timer", ((TextView) titleBar.getChildAt(3)).getText().toString());
		for (int id : new int[] {BaseActivity.ID_4_BTN_BACK, BaseActivity.ID_4_BTN_SHARE,
				BaseActivity.ID_4_BTN_FEEDBACK, BaseActivity.ID_4_BTN_HELP}) {
			assertTrue(titleBar.findViewById(id).isShown());
		}
		assertEquals("Set the time", time.getText().toString());
		// The start button stays disabled until a time has been set.
		assertFalse(start.isEnabled());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		MediaPlayer player = (MediaPlayer) field(activity, "mPlayer");
		assertTrue(wakeLock.isHeld());
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());

		// Pausing releases both the wake lock and the player, which moves the player to END.
		controller.pause();
		assertFalse(wakeLock.isHeld());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void setTimeRunsTheCountdown() throws Exception {
		tap(ring);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		// The picker opens as a 24-hour picker at 00:00, so its values read as hours and minutes
		// of countdown.
		assertTrue(shadowOf(picker).getIs24HourView());
		assertEquals(0, shadowOf(picker).getHourOfDay());
		assertEquals(0, shadowOf(picker).getMinute());
		assertEquals("Set the hours and minutes", ShadowToast.getTextOfLatestToast());

		// Worked case: 2 minutes is 120 000 ms, and after 30 000 ms, 90 000 ms remain, which shows
		// as 00:01:30. The ring angle is 360 × 90 000 / 120 000 = 270.
		ok(picker, 0, 2);
		pass(30_000);
		assertEquals("00:01:30", time.getText().toString());
		assertTrue(start.isEnabled());
		assertTrue(shows(start, R.drawable.pause));
		assertEquals(270f, (float) field(ring, "angle"), 0.5f);
	}

	@Test
	public void startButtonPausesAndResumes() {
		// After 30 s of 2 minutes, a tap pauses the countdown. The 20 s that pass while paused
		// leave 00:01:30, and 10 s after resuming it reads 00:01:20.
		setTime(0, 2);
		pass(30_000);
		tap(start);
		assertTrue(shows(start, R.drawable.start));
		pass(20_000);
		assertEquals("00:01:30", time.getText().toString());

		tap(start);
		pass(10_000);
		assertEquals("00:01:20", time.getText().toString());
	}

	@Test
	public void finishShowsCompleteVibratesRingsAndFlashes() throws Exception {
		setTime(0, 1);
		// A 1-minute countdown reaches zero after exactly 60 000 ms of looper time.
		pass(60_000);
		assertEquals("Complete", time.getText().toString());
		assertTrue(shows(start, R.drawable.start));
		assertFalse(start.isEnabled());
		ShadowVibrator vibrator = shadowOf(activity.getSystemService(android.os.Vibrator.class));
		// Each buzz lasts 200 ms, so it is off by 300 ms and on again by 600 ms, when the 500 ms
		// repeat has fired.
		assertEquals(200, vibrator.getMilliseconds());
		assertTrue(vibrator.isVibrating());
		pass(300);
		assertFalse(vibrator.isVibrating());
		pass(300);
		assertTrue("the finish repeats every 500 ms", vibrator.isVibrating());
		MediaPlayer player = (MediaPlayer) field(activity, "mPlayer");
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		int flashes = (int) field(ring, "num");
		// The ring's flash counter rises by 2 over each second of the finish.
		pass(1_000);
		assertEquals(flashes + 2, (int) field(ring, "num"));

		pass(60_000);
		int last = (int) field(ring, "num");
		pass(1_000);
		assertEquals("the repeats stop after a minute", last, (int) field(ring, "num"));
	}

	@Test
	public void zeroDurationCompletesAtOnce() {
		// A 00:00 time completes as soon as OK is pressed, with no time passing.
		setTime(0, 0);
		assertEquals("Complete", time.getText().toString());
	}

	@Test
	public void tapAfterFinishSilencesAndClears() throws Exception {
		setTime(0, 1);
		pass(61_000);
		MediaPlayer player = (MediaPlayer) field(activity, "mPlayer");
		assertTrue(player.isPlaying());

		// A tap on the ring after the finish stops the sound and resets the status text before any
		// picker is used.
		tap(ring);
		assertFalse(player.isPlaying());
		assertEquals("Set the time", time.getText().toString());
		// The latest dialog is dismissed so that the next tap must open a picker that shows.
		ShadowDialog.getLatestDialog().dismiss();
		tap(ring);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void leavingWhileRingingKeepsLaterFinishesRinging() throws Exception {
		setTime(0, 1);
		pass(61_000);
		// Pausing releases the player, and resuming gives mPlayer a new player, which is the one
		// read below.
		controller.pause().resume();
		MediaPlayer player = (MediaPlayer) field(activity, "mPlayer");
		// As on Android, a call in the wrong state leaves the player in error.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		tap(ring);
		setTime(0, 1);
		pass(61_000);
		assertTrue(player.isPlaying());
	}

	@Test
	public void backFinishes() {
		tap(titleBar.findViewById(BaseActivity.ID_4_BTN_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareAndFeedbackStartTheirActivities() {
		tap(titleBar.findViewById(BaseActivity.ID_4_BTN_SHARE));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/*", share.getType());
		assertEquals("APP Share", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The share text is entry 4 of the activity's string array, and the feedback URI is entry
		// 5.
		assertEquals(activity.getStringArray()[4], share.getStringExtra(Intent.EXTRA_TEXT));

		tap(titleBar.findViewById(BaseActivity.ID_4_BTN_FEEDBACK));
		Intent feedback = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, feedback.getAction());
		assertEquals(Uri.parse(activity.getStringArray()[5]), feedback.getData());
	}

	@Test
	public void helpButtonBroadcastsTheHelp() {
		View help = titleBar.findViewById(BaseActivity.ID_5_BTN_HELP_BT);
		assertTrue(help instanceof Button);
		tap(help);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent intent = sent.get(sent.size() - 1);
		assertEquals("tooxbox.action.JUMP_HELP", intent.getAction());
		assertEquals("A small utility to help you countdown", intent.getStringExtra("helpText"));
		assertEquals("Timer", intent.getStringExtra("appName"));
		assertEquals(activity.getStringArray()[2], intent.getStringExtra("appDescribe"));
		// The broadcast carries the default display's size in pixels.
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), intent.getIntExtra("width", 0));
		assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight(), intent.getIntExtra("height", 0));
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseLocaleShowsChineseTexts() {
		assertEquals("倒计时", ((TextView) titleBar.getChildAt(3)).getText().toString());
		assertEquals("设置时间", time.getText().toString());
		tap(ring);
		assertEquals("请设置小时与分钟", ShadowToast.getTextOfLatestToast());
		ok((TimePickerDialog) ShadowDialog.getLatestDialog(), 0, 0);
		assertEquals("计时完成", time.getText().toString());
	}

	@Test
	public void timeTextSplitsHoursMinutesAndSeconds() {
		// 3 723 000 ms is 3 723 s, which is 1 h, 2 min and 3 s.
		activity.overTime = 3_723_000;
		activity.setBuilder();
		assertEquals("01:02:03", time.getText().toString());
		// 45 296 999 ms is 12 h (43 200 s), 34 min (2 040 s) and 56.999 s. The partial second is
		// dropped, giving 12:34:56.
		activity.overTime = 45_296_999;
		activity.setBuilder();
		assertEquals("12:34:56", time.getText().toString());
	}

	@Test
	public void resourceIdsAreFoundByNameAndOthersGiveMinusOne() {
		assertEquals(R.raw.ring, ResourceIdHelper.getResourceId(activity, "raw", "ring"));
		// A name that is not found, including an empty one, gives -1 instead of an id.
		assertEquals(-1, ResourceIdHelper.getResourceId(activity, "drawable", "missing"));
		assertEquals(-1, ResourceIdHelper.getResourceId(activity, "drawable", ""));
	}

	private void setTime(int hours, int minutes) {
		tap(ring);
		ok((TimePickerDialog) ShadowDialog.getLatestDialog(), hours, minutes);
	}

	/**
	 * Sets the picker, then presses OK, then runs what the click posted, so the countdown has
	 * started when it returns.
	 */
	static void ok(TimePickerDialog picker, int hours, int minutes) {
		picker.updateTime(hours, minutes);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * checkedPerformClick fails on a view that is not shown or not enabled, and returns false when
	 * no click listener handles it. The assertion catches both.
	 */
	static void tap(View view) {
		assertTrue(shadowOf(view).checkedPerformClick());
		shadowOf(getMainLooper()).idle();
	}

	static void pass(long millis) {
		// Moves the looper's clock forward by millis and runs each task that falls due on the way,
		// including repeats posted meanwhile.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Compares pixels instead of drawable instances, because the view and the resource lookup
	 * return separate objects for the same image.
	 */
	private boolean shows(ImageView view, int drawable) {
		BitmapDrawable expected = (BitmapDrawable) activity.getResources().getDrawable(drawable);
		return ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(expected.getBitmap());
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
	 * throws NoSuchFieldException.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
