package com.oblenex.sapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would (the Application from the manifest, then the launcher activity
 * from the package's launch intent) and writes a PNG of the screen to target/screen-NAME.png.
 * -Dscreen=game|settings|about then starts that screen behind the integrity check, as the menu
 * would (-Dlevel=trainee|beginner|intermediate|expert for the game).
 * Run: mvn test -Dtest=Launch [-Dscreen=game -Dlevel=beginner]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class Launch {
	static final String[][] LEVELS = {
		{"trainee", "6", "6", "6"}, {"beginner", "8", "8", "10"},
		{"intermediate", "16", "16", "40"}, {"expert", "16", "30", "99"}};

	// The intent that MainActivity builds for a level.
	static Intent levelIntent(String name) {
		for (String[] level : LEVELS)
			if (level[0].equals(name))
				return new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
					.putExtra("level_name", level[0])
					.putExtra("level_rows", Integer.parseInt(level[1]))
					.putExtra("level_cols", Integer.parseInt(level[2]))
					.putExtra("level_mines", Integer.parseInt(level[3]));
		throw new IllegalArgumentException(name);
	}

	// The launcher activity, started from the package's launch intent.
	static ActivityController<? extends Activity> launcher() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		return Robolectric.buildActivity(type, launch).setup();
	}

	static Activity startLauncher() throws ClassNotFoundException {
		return launcher().get();
	}

	// Sounds and tracks prepare as on a device, and no toast of an earlier test is pending:
	// the app's process-wide state starts anew with each test.
	static void reset() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
		SpeechController.toastShowing = false;
		java.lang.reflect.Field pending = SpeechController.class.getDeclaredField("pendingMessages");
		pending.setAccessible(true);
		((java.util.List<?>) pending.get(null)).clear();
		// FileProvider keeps the files folder of the first test's app for the life of the process.
		java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	// Draws the window once, as a device would, and returns its pixels.
	static Bitmap draw(Activity activity) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "main");
		Activity activity = startLauncher();
		Context context = RuntimeEnvironment.getApplication();
		if (screen.equals("game"))
			activity = Robolectric.buildActivity(GameActivity.class, levelIntent(System.getProperty("level", "beginner"))).setup().get();
		else if (screen.equals("settings"))
			activity = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup().get();
		else if (screen.equals("about"))
			activity = Robolectric.buildActivity(AboutActivity.class, new Intent(context, AboutActivity.class)).setup().get();
		File file = new File("target/screen-" + screen + ".png");
		FileOutputStream out = new FileOutputStream(file);
		draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + file.getAbsolutePath());
	}
}
