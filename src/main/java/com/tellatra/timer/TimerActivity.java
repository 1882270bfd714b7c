/*
 * Runs a countdown timer screen made of a circular PaintView, a time label and a start/pause
 * button. Tapping the circle opens a 24-hour TimePickerDialog, and the chosen hours and minutes
 * become the countdown length. The Countdown subclass redraws the arc and the HH:MM:SS label on
 * each tick. When it finishes it vibrates and starts a looping ring sound. The lifecycle hooks
 * hold a full wake lock and a MediaPlayer only between resume and pause, so pluginOnCreate must
 * run before pluginOnResume to create the lock.
 */
package com.tellatra.timer;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tellatra.timer.util.PausableCountDownTimer;
import com.tellatra.timer.view.PaintView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TimerActivity extends BaseActivity {
	static final int ID_BG2 = 4097;
	static final int ID_START = 4098;
	static final int ID_VIEW = 4099;
	private static String CURR_APK_NAME = "timer";
	private static String[] MYSTRING_CN = {"倒计时","点击圆环中间初始数值，输入你需要倒计时的时长，点击下方开始按键就会开始倒计时",
			"倒计时是一款简易、方便并可精确计时的安卓应用，它可以帮助您在任何情况下轻松计时","安卓应用分享",
			"倒计时是一款简易、方便并可精确计时的安卓应用，它可以帮助您在任何情况下轻松计时。点击下载：http://cn.toolsite.example/soft/detail/480?stype1=toolboxshare&stype2=plugin_timer",
			"http://cn.toolsite.example/feedback?stype1=feedback_20&stype2=plugin_timer"};
	private static String[] MYSTRING_EN = {"Timer","A small utility to help you countdown",
			"Click the circle in the middle to set the time to countdown, when finishes, it will play music and vibrate to notify you.",
			"APP Share",
			"Click the circle in the middle to set the time to countdown, when finishes, it will play music and vibrate to notify you. Download:http://en.toolsite.example/soft/detail/151?stype1=toolboxshare&stype2=plugin_timer",
			"http://en.toolsite.example/feedback?stype1=feedback_20&stype2=plugin_timer"};
	/**
	 * OTHERSTRING slots: 0 is the idle label text, 1 is the toast shown when the picker opens, and
	 * 2 is the label text after finishing.
	 */
	private static String[] OTHERSTRING_CN = {"设置时间","请设置小时与分钟","计时完成"};
	private static String[] OTHERSTRING_EN = {"Set the time","Set the hours and minutes","Complete"};
	private String[] STRING = new String[0];
	private String[] OTHERSTRING = new String[0];

	/**
	 * Besides returning the main table, this fills OTHERSTRING as a side effect. OTHERSTRING
	 * starts as an empty array, so getLayoutBody and the click handler can only index into it
	 * after this has run.
	 */
	@Override
	public String[] getStringArray(){
		if(mIsLangChinese){
			STRING = MYSTRING_CN;
			OTHERSTRING =OTHERSTRING_CN;
			return STRING;
		}else{
			STRING = MYSTRING_EN;
			OTHERSTRING =OTHERSTRING_EN;
			return STRING;
		}
	}

	@Override
	public String getPluginApkname() {
		return CURR_APK_NAME;
	}

	long MillisInFuture;
	private Countdown countdown; 
	private PaintView view;
	private TextView showTimeText;
	private ImageView startImg,bg;
	private RelativeLayout layout;
	private boolean isFirstClick = true;
	private boolean stopVibrator = false;
	long time;
	StringBuilder builder = new StringBuilder();
	long overTime,hh,mm,ss;
	private TimePickerDialog tpd = null;
	private int mHours;
	private int mMinutes;
	private boolean isStart = false;
	private Vibrator mVibrator;
	private MediaPlayer mPlayer;
	/**
	 * True while onFinish has not started the ring on the current player. It turns false once the
	 * ring plays.
	 */
	private boolean isFirstPlayer = true;
	private PowerManager.WakeLock wakeLock = null; // 设置锁屏常亮的锁
	private PowerManager powerManager = null;
	long shockTime;
	long []shockpattern = {500,500,500,500};
	/**
	 * If more than this many milliseconds pass between the last tick and onFinish, the finish is
	 * silent: no vibration and no ring. It starts at 20 s and drops to 1 s once the circle is
	 * tapped after the dialog has been shown.
	 */
	private long vibrationTime = 20*1000;
	private boolean isFirstShowDialog = true;

	@Override
	public View getLayoutBody() {
		mVibrator = (Vibrator) (mHostActivity.getSystemService(Context.VIBRATOR_SERVICE));
		countdown = new Countdown();
		Display display;
		if(mStartFromToolbox)display = mHostActivity.getWindowManager().getDefaultDisplay();
		else display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width1 = display.getWidth();
		@SuppressWarnings("deprecation")
		int height1 = display.getHeight();
		// The display sizes read above are overwritten by the host's display metrics, and these
		// values drive every proportion below.
		DisplayMetrics dm = mHostActivity.getResources().getDisplayMetrics();
		width1  = dm.widthPixels;
		height1 = dm.heightPixels;
		layout = new RelativeLayout(mHostActivity);
		ViewGroup.LayoutParams l = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		layout.setLayoutParams(l);
		layout.setBackgroundColor(Color.WHITE);
		showTimeText = new TextView(mHostActivity);
		view = new PaintView(mHostActivity);
		view.setId(ID_VIEW);
		view.setOnClickListener(clickListener);
		view.setCircleSize(width1,height1,showTimeText);
		ViewGroup.LayoutParams l1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(l1);
		RelativeLayout.LayoutParams r1 = new RelativeLayout.LayoutParams(l1);
		r1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		// A negative bottom margin pushes the centered circle downward; for example, a height of
		// 680 px gives -208 px.
		r1.bottomMargin = -(height1 * 208/680);
		layout.addView(view ,r1);
		showTimeText = new TextView(mHostActivity);
		showTimeText.setLayoutParams(l1);
		showTimeText.setTextSize(30);
		showTimeText.setText(OTHERSTRING[0]);
		showTimeText.getPaint().setFakeBoldText(true); // 加粗
		showTimeText.setTextColor(Color.rgb(64, 64, 64));
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(l1);
		textParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// The label's top margin scales with height; a height of 800 puts it 260 px from the top.
		textParams.topMargin = height1 * 260/800;
		layout.addView(showTimeText,textParams);
		startImg = new ImageView(mHostActivity);
		startImg.setId(ID_START);
		// The button stays disabled until onTimeSet enables it, so pause and resume cannot run
		// before a duration exists.
		startImg.setEnabled(false);
		startImg.setImageDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, "start.png"));
		startImg.setLayoutParams(l1);
		startImg.setOnClickListener(clickListener);
		// The button is square at 64/383 of the width; a width of 383 px gives a 64 px button.
		RelativeLayout.LayoutParams startParams = new RelativeLayout.LayoutParams(width1 * 64/383,width1 * 64/383);
		startParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		startParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		// Two small screen sizes get tighter margins. For 320x240, integer math gives 320*35/679 =
		// 16 px; other sizes use 100/679 of the height.
		if(height1 == 320 && width1 == 240)
			startParams.bottomMargin = height1*35/679;
		else if (height1 == 480 && width1 == 320)	
			startParams.bottomMargin = height1*40/679;
		else
			startParams.bottomMargin = height1*100/679;
		layout.addView(startImg ,startParams);
		return layout;
	}


	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == ID_START){
				// isStart tracks whether the timer is running, so one button alternates between
				// pause and resume.
				if(isStart){
					startImg.setImageDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, "start.png"));
					isStart = false;
					countdown.pause();
				}else{
					startImg.setImageDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, "pause.png"));
					isStart = true;
					countdown.resume();
				}
			}else if (v.getId() == ID_VIEW){
				// Once the picker has been shown, any tap on the circle cuts vibrationTime to 1 s
				// and pauses a ring that is playing.
				if(!isFirstShowDialog){
					vibrationTime = 1000;
					if(!isFirstPlayer){
						mPlayer.pause();
						isFirstPlayer = true;
					}

				}
				// isFirstClick is true until onFinish runs. While true, a tap opens the picker;
				// afterwards a tap cancels the timer and resets the label and the circle color.
				if(isFirstClick){

					if(tpd == null)
						initTimePickerDialog();
					tpd.show();
					Toast.makeText(mHostActivity, OTHERSTRING[1], Toast.LENGTH_LONG).show();
					isFirstShowDialog = false;
				}
				else{
					countdown.cancel();
					showTimeText.setText(OTHERSTRING[0]);
					isFirstClick = true;
					view.paintBigBlack.setColor(Color.rgb(241, 140, 244));
					view.invalidate();
				}
			}
		}
	};

	void initTimePickerDialog(){
		TimePickerDialog.OnTimeSetListener otsl = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				//triggered when user is done setting the time and has clicked OK
				mHours = hourOfDay;
				mMinutes = minute;
				countdown.setMillisInFuture(getMilliseconds());
				countdown.start();
				isStart = true;
				stopVibrator = false;
				startImg.setEnabled(true);
				tpd.dismiss();
			}    		
		};
		// The dialog opens at 0:00 in 24-hour mode, so the hour (0–23) and minute (0–59) are read
		// as a duration, not a clock time.
		tpd = new TimePickerDialog(mHostActivity,otsl, 0,0, true);
	}

	private long getMilliseconds() {
		// For example, 1 h 30 min gives 3600000 + 1800000 = 5400000 ms. The largest pick, 23:59,
		// gives 86340000, which still fits in int.
		return mHours * 3600000 + mMinutes* 60000;
	}

	class Countdown extends PausableCountDownTimer {
		long oldss = 0;

		@Override
		public void onTick(long millisUntilFinished) { 
			// Every tick resets the button to the pause image and disables the circle, so taps on
			// the circle have no effect mid-count.
			startImg.setImageDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, "pause.png"));
			view.setEnabled(false);
			overTime = millisUntilFinished;
			view.setAngle(getMilliseconds(), overTime);
			setBuilder();
			// Stores the time of the last tick; onFinish compares against it to tell whether the
			// finish came late.
			time = SystemClock.elapsedRealtime();
		}

		@Override
		public void onFinish() { 
			isFirstClick = false;
			view.setEnabled(true);
			// For example, if the last tick came at 100000 ms of elapsed realtime and the finish
			// arrives at 125000, the 25000 ms gap exceeds the 20000 default, so the finish stays
			// silent.
			if (SystemClock.elapsedRealtime() - time > vibrationTime){
				Log.e("vibrationTime", vibrationTime+"");
				stopVibrator = true;
			}
			showTimeText.setText(OTHERSTRING[2]);
			startImg.setImageDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, "start.png"));
			startImg.setEnabled(false);
			overTime = 0;
			// Sets the builder to zero directly, because setBuilder is not called after the last
			// tick.
			builder.setLength(0);
			builder.append("00:00:00");
			view.setAngle(0, 0);

			if(!stopVibrator)mVibrator.vibrate(200);
			if(stopVibrator)Log.e("cancel", "cancel");

			if (mPlayer != null && !stopVibrator) {
				try {
					// isFirstPlayer guards against calling start again while the looping ring is
					// already playing; the view click sets it back to true after pausing, and
					// pluginOnPause when it releases the player.
					if (isFirstPlayer)
					{	
						mPlayer.start();
						isFirstPlayer = false;
					}				                                  
				} catch (Exception e) {
					Log.e("isFirstPlayer", e.toString());
				}
			}
		}
	} 

	@Override
	public void pluginOnResume() {
		wakeLock.acquire();    
		// Builds the path "<files dir>/<plugin apk name>/res/raw/", where the toolbox-hosted sound
		// file lives.
		String soundFilePathPrefix=mHostActivity.getFilesDir().getAbsolutePath()+"/"+getPluginApkname()+"/res/raw/";
		mPlayer = new MediaPlayer();
		mPlayer.setLooping(true);
		try {
			if(mStartFromToolbox){
				soundFilePathPrefix = soundFilePathPrefix + "ring.mp3"; 
				// setDataSource receives the descriptor while the stream is still open;
				// try-with-resources then closes the stream.
				try (FileInputStream soundStream = new FileInputStream(new File(soundFilePathPrefix))) {
					mPlayer.setDataSource(soundStream.getFD());
				}
			}
			else{
				Uri uri=Uri.parse("android.resource://" + mHostActivity.getPackageName() + "/" + ResourceIdHelper.getResourceId(mHostActivity, "raw", "ring")); 
				mPlayer.setDataSource(mHostActivity, uri);
			}
			// Preparation runs in the background; the looping ring is played only later, when
			// onFinish calls start.
			mPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.e("e1", e.toString());
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e("e2", e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("e3", e.toString());
		}
	}

	@Override
	public void pluginOnPause() {
		// Releases the lock taken in pluginOnResume and frees this player. Resetting isFirstPlayer
		// lets the next resume's new player be started by onFinish.
		wakeLock.release(); 
		if (mPlayer.isPlaying()){
			mPlayer.stop();
		}
		mPlayer.release();
		isFirstPlayer = true;
	}

	@Override
	public void pluginOnDestroy() {
		// Setting stopVibrator here silences any finish callback that still arrives.
		stopVibrator = true;
		countdown.cancel();
	}

	@Override
	public void pluginOnCreate() {
		powerManager = (PowerManager)mHostActivity.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on at full brightness while held, from resume to pause.
		wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
	}

	public void setBuilder(){
		builder.setLength(0);
		// For example, overTime 3725000 gives hh 1, mm 62 % 60 = 2 and ss 3725 % 60 = 5, which
		// displays as "01:02:05". Hours are not wrapped, but the picker caps them at 23.
		hh = overTime/3600000;
		mm = (overTime/60000)%60;
		ss = (overTime/1000)%60;
		if(hh < 10)
			builder.append("0" + hh + ":");
		else
			builder.append(hh + ":");
		if(mm < 10)
			builder.append("0" + mm + ":");
		else
			builder.append(mm + ":");
		if(ss < 10)
			builder.append("0" + ss);
		else
			builder.append(ss);
		showTimeText.setText(builder.toString());
	}

}
