/*
 * Base for plugin screens that run either as a normal Activity or inside a host Activity supplied
 * through setActivity, chosen by a flag read from the saved-instance Bundle in onCreate. onCreate
 * builds a vertical container that holds a generated title bar above the subclass's getLayoutBody
 * view, installs it on the host, then calls pluginOnCreate. The other lifecycle methods call their
 * plugin hook and forward to super only in standalone mode. Title-bar clicks lead to back, share,
 * feedback and help actions, which act through the host and read their text from the subclass's
 * string array. Images come from app resources when standalone and from files under the plugin
 * directory otherwise.
 */
package com.tellatra.timer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * 插件Activity的基类，布局由标题栏和主体组成。
 * 尺寸按450x800的参考屏幕等比缩放。
 */
public abstract class BaseActivity extends Activity {

	// 1.全局常量区+成员区
	// 字符常量
	static final String EXTRA_START_FROM_TOOLBOX = "KEY_START_FROM_OTHER_ACTIVITY";

	/**
	 * Read only in onCreate from the saved-instance Bundle, so it stays false when onCreate gets a
	 * null Bundle; true means super lifecycle calls are skipped and the host's window and
	 * resources are used.
	 */
	protected boolean mStartFromToolbox = false;
	// 成员变量
	protected Activity mHostActivity;
	/**
	 * Created in getContentView unless a subclass has already set it, in which case that container
	 * is reused.
	 */
	protected LinearLayout mContainer;
	/**
	 * True only when the default locale's language code is exactly "zh"; set in onCreate before
	 * getContentView and pluginOnCreate run, so subclasses can read it there.
	 */
	protected boolean mIsLangChinese;
	
	/**
	 * Entries are read by position: 0 app name and title, 1 help text, 2 description, 3 share
	 * subject, 4 share text, 5 feedback URI, so the array needs at least six entries.
	 */
	public abstract String[] getStringArray();
	/**
	 * Names the directory under the app's files dir that decodeBitmap reads plugin images from in
	 * toolbox mode.
	 */
	public abstract String getPluginApkname();

	/**
	 * Called from getContentView during onCreate, before pluginOnCreate, and placed below the
	 * title bar.
	 */
	public abstract View getLayoutBody();

	public abstract void pluginOnCreate();

	public abstract void pluginOnResume();

	public abstract void pluginOnPause();

	public abstract void pluginOnDestroy();


	// 2.外部调用接口区，不允许private

	/**
	 * 解图：非工具箱启动时从资源中取，工具箱启动时从插件目录解图
	 */
	protected final Drawable decodeBitmap(final Context context, final boolean startFromToolbox, String assetPath) {
		// Resource-mode example: "titlebar_back.png" loses its extension and becomes the drawable
		// name "titlebar_back"; assetPath must contain a dot, since lastIndexOf returning -1 makes
		// substring throw.
		Drawable drawable = null;
		
		if (!startFromToolbox) {
			assetPath = assetPath.substring(0, assetPath.lastIndexOf("."));
			// The ID comes from reflection on R; an unknown name yields -1, which getDrawable
			// rejects with a NotFoundException.
			drawable = context.getResources().getDrawable(ResourceIdHelper.getResourceId(context, "drawable", assetPath));
		} else {
			//插件目录里的图解出来后要根据机器的解析度来缩放
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			int dpi = dm.densityDpi;

			String filesDir =  context.getFilesDir().getAbsolutePath();
			// Plugin images are read from the drawable-xhdpi folder under <files dir>/<plugin apk
			// name>/res whatever the device density.
			BitmapDrawable bd = new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(filesDir + "/" + getPluginApkname() + "/res/drawable-xhdpi/" + assetPath));
			drawable = bd;
			int screendpi = bd.getBitmap().getDensity();
			// Scaling the bitmap's own density by dpi/240 makes the drawable's intrinsic size
			// bitmap pixels × dpi/240: a 60 px image reports 120 px on a 480 dpi screen and stays
			// 60 px at 240 dpi.
			screendpi = screendpi * dpi / 240;
			bd.setTargetDensity(screendpi);
		}
		return drawable;
	}

	/**
	 * Must be called before onCreate in toolbox mode, since onCreate assigns the host itself only
	 * when standalone; views, intents and broadcasts here all go through this host.
	 */
	public void setActivity(Activity activity) {
		mHostActivity = activity;
	}

	public final void onGoBack() {
		// Standalone the host is this Activity; in toolbox mode this closes the host instead.
		mHostActivity.finish();
	}

	public final void jumpFeedBack() {
		// Entry 5 of the string array is parsed as a URI and handed to whatever app handles
		// ACTION_VIEW for it.
		mHostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStringArray()[5])));
	}

	public final void jumpShare() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// The wildcard text type lets any text-accepting share target appear; entries 3 and 4
		// become subject and body.
		sendIntent.setType("text/*");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getStringArray()[3]);
		sendIntent.putExtra(Intent.EXTRA_TEXT, getStringArray()[4]);
		mHostActivity.startActivity(sendIntent);
	}

	public final void jumpHelp() {
		Display display;
		if(mStartFromToolbox) {
			// In toolbox mode super.onCreate never ran on this instance, so the host's window
			// manager supplies the display size.
			display = mHostActivity.getWindowManager().getDefaultDisplay(); 
		} else {
			display = getWindowManager().getDefaultDisplay(); 
		}
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		Intent intent = new Intent();
		intent.setAction("tooxbox.action.JUMP_HELP");
		intent.putExtra("helpText", getStringArray()[1]);
		intent.putExtra("appName", getStringArray()[0]);
		intent.putExtra("appDescribe", getStringArray()[2]);
		intent.putExtra("width", screenWidth);
		intent.putExtra("height", screenHeight);
		// Sent as a broadcast, so whichever receiver registers for this action shows the help;
		// width and height carry the raw display size in pixels.
		mHostActivity.sendBroadcast(intent);							
	}

	// 3.Activity生命周期区

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			// The toolbox flag arrives in the saved-instance Bundle rather than the Intent; with a
			// null Bundle the screen runs standalone.
			mStartFromToolbox = savedInstanceState.getBoolean(EXTRA_START_FROM_TOOLBOX, false);
		}
		// 获取语言
		mIsLangChinese = Locale.getDefault().getLanguage().equals("zh");
		// Standalone, the host is this object and the framework's onCreate runs; in toolbox mode
		// both are skipped and mHostActivity must already be set.
		if(!mStartFromToolbox) {
			mHostActivity = this;
			super.onCreate(savedInstanceState);  
		}
		// The layout is built before pluginOnCreate, so the subclass's body view already exists
		// when its create hook runs.
		mHostActivity.setContentView(getContentView());
		pluginOnCreate();
	}

	protected View getContentView() {
		// Views are appended, not replaced, so calling this again on the same container adds
		// another title bar and body.
		if(mContainer == null) {
			mContainer = new LinearLayout(mHostActivity);
		}
		mContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mContainer.setBackgroundColor(SCREEN_BACKGROUND);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		mContainer.addView(getLayoutTitleBar());
		mContainer.addView(getLayoutBody());
		return mContainer;
	}

	// 5.模板打造区
	protected View getLayoutTitleBar() {
		int screenWidth;
		int screenHeight;
		Display display;
		// Same host-or-self display choice as in jumpHelp.
		if(mStartFromToolbox) {
			display = mHostActivity.getWindowManager().getDefaultDisplay(); 
		} else {
			display = getWindowManager().getDefaultDisplay(); 
		}
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// 布局整体
		RelativeLayout layoutContent = new RelativeLayout(mHostActivity);
		// Sizes scale with integer arithmetic: on 720x1280 the bar is 1280*65/800 = 104 px tall
		// and the back button 720*50/450 = 80 by 1280*38/800 = 60 px; division truncates, so
		// 720*12/450 = 19.2 gives a 19 px margin.
		ViewGroup.LayoutParams lpC = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight * 65 / 800);
		layoutContent.setLayoutParams(lpC);
		layoutContent.setBackgroundColor(TITLEBAR_BACKGROUND);

		// 后退按钮
		ImageView btnBack = new ImageView(mHostActivity);
		btnBack.setId(ID_4_BTN_BACK);
		btnBack.setOnClickListener(mTitleBarOnClickListener);
		btnBack.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_BACK));
		RelativeLayout.LayoutParams lpBack = new RelativeLayout.LayoutParams(
				screenWidth * 50 / 450, screenHeight * 38 / 800);
		lpBack.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lpBack.leftMargin = screenWidth * 12 / 450;
		btnBack.setLayoutParams(lpBack);

		// 分界线1
		ImageView titleBarLineSepartor1 = new ImageView(mHostActivity);
		titleBarLineSepartor1.setId(ID_5_BTN_HELP_BT);
		titleBarLineSepartor1.setBackgroundColor(TITLEBAR_LINE_SEPARTOR_COLOR);
		// The separator width is a fixed 3 pixels and does not scale with the screen.
		ViewGroup.LayoutParams lpSeparator1 = new ViewGroup.LayoutParams(TITLEBAR_LINE_SEPARTOR_WIDTH, screenHeight * 45 / 800);
		RelativeLayout.LayoutParams titleBarLineSepartor1Ly = new RelativeLayout.LayoutParams(lpSeparator1);
		titleBarLineSepartor1Ly.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		titleBarLineSepartor1Ly.addRule(RelativeLayout.RIGHT_OF, ID_4_BTN_BACK);
		titleBarLineSepartor1Ly.leftMargin = screenWidth * 12 / 450;
		titleBarLineSepartor1Ly.rightMargin = screenWidth * 12 / 450;
		titleBarLineSepartor1.setLayoutParams(titleBarLineSepartor1Ly);

		// 标题文本
		TextView titleBarText = new TextView(mHostActivity);
		titleBarText.setTextColor(TITLEBAR_TEXT_COLOR);
		titleBarText.setText(getStringArray()[0]);
		// setTextSize with a bare number uses scaled-pixel units, so the title follows font-size
		// settings rather than the screen-ratio scaling.
		titleBarText.setTextSize(TITLEBAR_TEXT_SIZE);
		RelativeLayout.LayoutParams lpTitleBarText = new RelativeLayout.LayoutParams
				(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpTitleBarText.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lpTitleBarText.addRule(RelativeLayout.RIGHT_OF, ID_5_BTN_HELP_BT);
		titleBarText.setLayoutParams(lpTitleBarText);

		// 分界线2
		ImageView titleBarLineSepartor2 = new ImageView(mHostActivity);
		titleBarLineSepartor2.setBackgroundColor(TITLEBAR_LINE_SEPARTOR_COLOR);
		lpSeparator1 = new ViewGroup.LayoutParams(TITLEBAR_LINE_SEPARTOR_WIDTH, screenHeight * 45 / 800);
		titleBarLineSepartor2.setLayoutParams(lpSeparator1);

		// 帮助文字说明、分享和反馈按钮的布局
		
		//帮助文字说明按钮
		ImageView btnHelp = new ImageView(mHostActivity);
		// This icon has no listener; a tap on it passes through the non-clickable button row to
		// helpBt, which lies beneath at the right edge and is wide enough (45/450 against
		// 12+18/450) to cover it.
		btnHelp.setId(ID_4_BTN_HELP);
		btnHelp.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_HELP));
		LinearLayout.LayoutParams lpBtnHelp = new LinearLayout.LayoutParams(screenWidth * 18
				/ 450, screenHeight * 26 / 800);
		lpBtnHelp.leftMargin = screenWidth * 12 / 450;
		lpBtnHelp.rightMargin = screenWidth * 12 / 450;
		btnHelp.setLayoutParams(lpBtnHelp);

		//分享按钮
		ImageView btnShare = new ImageView(mHostActivity);
		btnShare.setId(ID_4_BTN_SHARE);
		btnShare.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_SHARE));
		LinearLayout.LayoutParams lpBtnShare = new LinearLayout.LayoutParams(screenWidth * 26 
				/ 450, screenHeight * 26 / 800);
		lpBtnShare.leftMargin = screenWidth * 12 / 450;
		lpBtnShare.rightMargin = screenWidth * 12 / 450;
		btnShare.setLayoutParams(lpBtnShare);
		btnShare.setOnClickListener(mTitleBarOnClickListener);

		//反馈按钮
		ImageView btnFeedback = new ImageView(mHostActivity);
		btnFeedback.setId(ID_4_BTN_FEEDBACK);
		btnFeedback.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_FEEDBACK));
		LinearLayout.LayoutParams lpBtnFeedback = new LinearLayout.LayoutParams(screenWidth * 26
				/ 450, screenHeight * 26 / 800);
		lpBtnFeedback.leftMargin = screenWidth * 12 / 450;
		lpBtnFeedback.rightMargin = screenWidth * 12 / 450;
		btnFeedback.setLayoutParams(lpBtnFeedback);
		btnFeedback.setOnClickListener(mTitleBarOnClickListener);

		// 透明的帮助点击区域，位于标题栏最右侧
		Button helpBt = new Button(mHostActivity);
		helpBt.setId(ID_5_BTN_HELP_BT);
		// Zero alpha hides the button's default background, leaving an invisible but clickable
		// area.
		helpBt.getBackground().setAlpha(0);
		RelativeLayout.LayoutParams helpBtLp = new RelativeLayout.LayoutParams(screenWidth * 45 / 450, screenHeight * 55 / 800);
		helpBtLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		helpBtLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		helpBt.setLayoutParams(helpBtLp);
		helpBt.setOnClickListener(mTitleBarOnClickListener);


		LinearLayout.LayoutParams lpBtnContainer = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout btnContainer = new LinearLayout(mHostActivity);
		// Right gravity packs the row against the bar's right edge in the order separator, share,
		// feedback, help.
		btnContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		btnContainer.setLayoutParams(lpBtnContainer);
		btnContainer.setOrientation(LinearLayout.HORIZONTAL);
		btnContainer.addView(titleBarLineSepartor2);
		btnContainer.addView(btnShare);
		btnContainer.addView(btnFeedback);
		btnContainer.addView(btnHelp);

		//各元素添加到标题栏里
		layoutContent.addView(helpBt);
		layoutContent.addView(btnBack);
		layoutContent.addView(titleBarLineSepartor1);
		layoutContent.addView(titleBarText);
		layoutContent.addView(btnContainer);

		return layoutContent;
	}

	// 标题栏点击事件
	private View.OnClickListener mTitleBarOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case ID_4_BTN_BACK:
				onGoBack();
				break;
			case ID_4_BTN_SHARE:
				jumpShare();
				break;
			case ID_4_BTN_FEEDBACK:
				jumpFeedBack();
				break;
			case ID_5_BTN_HELP_BT:
				jumpHelp();
				break;
			}
		}
	};

	@Override
	public void onResume() {
		// The plugin hook runs first; super is skipped in toolbox mode, matching onCreate, which
		// never called it there.
		pluginOnResume();
		if(!mStartFromToolbox) {
			super.onResume();
		}
	}

	@Override
	public void onPause() {
		pluginOnPause();
		if(!mStartFromToolbox) {
			super.onPause();
		}
	}

	@Override
	public void onDestroy() {
		// Same order as onResume: hook first, then super only when standalone.
		pluginOnDestroy();
		if(!mStartFromToolbox) {
			super.onDestroy();
		}
	}

	// 6.其他工具区
	// 常量区
	static final int SCREEN_BACKGROUND = 0xFF292929; // 屏幕背景色

	// 默认标题栏
	static final int TITLEBAR_BACKGROUND = 0xFF1E1E1E;
	static final int TITLEBAR_LINE_SEPARTOR_COLOR = 0xFF6B6B6B;
	static final int TITLEBAR_LINE_SEPARTOR_WIDTH = 3;
	static final int TITLEBAR_TEXT_COLOR = 0xFF0099FF;
	static final int TITLEBAR_TEXT_SIZE = 24;
	static final int TITLEBAR_ITEM_MARGIN = 10;

	// 后退按钮
	static final String TITLEBAR_IMG_BACK = "titlebar_back.png";
	/**
	 * These IDs are set on the generated views and matched both in mTitleBarOnClickListener and in
	 * the RIGHT_OF layout rules.
	 */
	static final int ID_4_BTN_BACK = 0x1001;

	// 帮助按钮
	static final int ID_4_BTN_HELP = 0x1004;
	static final String TITLEBAR_IMG_HELP = "titlebar_help.png";
	static final int ID_5_BTN_HELP_BT = 0x1005;

	// 分享按钮
	static final int ID_4_BTN_SHARE = 0x1002;
	static final String TITLEBAR_IMG_SHARE = "titlebar_share.png";

	// 反馈按钮
	static final int ID_4_BTN_FEEDBACK = 0x1003;
	static final String TITLEBAR_IMG_FEEDBACK = "titlebar_feedback.png";
}
