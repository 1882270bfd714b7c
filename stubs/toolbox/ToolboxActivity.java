// Stand-in for the toolbox app that hosts the timer as a plug-in; the real toolbox is not to be
// had. It does the host's part only: it installs the plug-in's images and ring sound where the
// plug-in reads them, hands the plug-in its own window and lifecycle, and shows the help that the
// plug-in broadcasts.
package toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tellatra.timer.TimerActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ToolboxActivity extends Activity {
	static final String PLUGIN_APK_NAME = "timer";

	public TimerActivity plugin;

	private final BroadcastReceiver helpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new AlertDialog.Builder(ToolboxActivity.this)
					.setTitle(intent.getStringExtra("appName"))
					.setMessage(intent.getStringExtra("helpText"))
					.show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			install("drawable-xhdpi");
			install("raw");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		registerReceiver(helpReceiver, new IntentFilter("tooxbox.action.JUMP_HELP"), Context.RECEIVER_NOT_EXPORTED);
		plugin = new TimerActivity();
		plugin.setActivity(this);
		Bundle start = new Bundle();
		start.putBoolean("KEY_START_FROM_OTHER_ACTIVITY", true);
		plugin.onCreate(start);
	}

	/** Copies one folder of the plug-in's res/ to <files dir>/timer/res/, as installing it would. */
	private void install(String folder) throws IOException {
		File to = new File(getFilesDir(), PLUGIN_APK_NAME + "/res/" + folder);
		to.mkdirs();
		for (File file : new File("src/main/res", folder).listFiles()) {
			Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		plugin.onResume();
	}

	@Override
	protected void onPause() {
		plugin.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(helpReceiver);
		plugin.onDestroy();
		super.onDestroy();
	}
}
