/*
 * Holds the game's shared settings: static track indexes and a wrapping id counter, the board size
 * for each level, display metrics, screen reader state and audio stream choices. The constructor
 * needs the application to build the TtsSettings store and the six stream options. setBlindMode
 * and setSoundEnabled commit a preference synchronously and change their field only when the
 * commit succeeds, so the field never runs ahead of what was saved. isScreenReaderEnabled lets
 * accessibilityState override the system's answer.
 */
package com.oblenex.sapper;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.CaptioningManager;

import com.accessibility.compat.AccessibilityState;
import com.accessibility.compat.Captioning;
import com.accessibility.compat.NoCaptioning;
import com.accessibility.compat.Platform;
import com.accessibility.compat.SdkVersion;
import com.accessibility.compat.SystemCaptioning;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Global sound track indexes plus the level sizes, display, speech and audio-stream preferences for
 * the running game.
 */
public final class AppSettings {

	/**
	 * Track indexes that stay -1 until one is assigned; playTrack ignores a negative index, so an
	 * unassigned track plays nothing.
	 */
	public static int soundOpen = -1, soundLose = -1, soundWin = -1, soundTick = -1;


	private static final AtomicInteger idCounter = new AtomicInteger(1); // Must start from 1, not 0!
	/**
	 * Hands out ids from 1 to 0x00FFFFFF and returns the value from before the increment. The
	 * compare-and-set loop retries when another thread moved the counter in between, so concurrent
	 * calls never get the same value. Once 0x00FFFFFF has been returned, the counter wraps to 1,
	 * which is handed out next.
	 */
	public static int nextUniqueId()
	{
		int n, tmp;
		do
		{
			n = idCounter.get();
			tmp = n + 1;
			if (tmp > 0x00FFFFFF)
				tmp = 1; // Must start from 1, not 0!
		}
		while (!idCounter.compareAndSet(n, tmp));
		return n;
	}

	public int expertSize ,
			intermediateSize ,
			customSize ,
			beginnerSize ,
			traineeSize;

	boolean blindMode;
	public boolean isCustomLevel = false;

	private AnalyticsApplication application = null;
	Context context = null;

	public TtsSettings settingsStore;

	public int accessibilityState;
	public boolean isPortrait;
	public boolean soundEnabled = true;
	public int screenWidth, screenHeight, orientation;
	public int soundVolume = -1;

	public float density;
	public int soundStreamType = SoundPlayer.defaultStreamType;
	public OptionList streamList = new OptionList();

    public AppSettings(AnalyticsApplication app)
    {
        application = app;
        context = application.getApplicationContext();
        settingsStore = new TtsSettings(context);
        // The order of these six entries must keep matching SoundPlayer.streamTypes, whose values
        // follow this list's order.
        streamList.add(new OptionEntry("stream_voice", context.getString(R.string.settings_stream_voice)));
        streamList.add(new OptionEntry("stream_system", context.getString(R.string.settings_stream_system)));
        streamList.add(new OptionEntry("stream_ring", context.getString(R.string.settings_stream_ring)));
        streamList.add(new OptionEntry("stream_music", context.getString(R.string.settings_stream_music)));
        streamList.add(new OptionEntry("stream_alarm", context.getString(R.string.settings_stream_alarm)));
        streamList.add(new OptionEntry("stream_notification", context.getString(R.string.settings_stream_notification)));
    }

	
	// Get size by current game level.
	public final int sizeForLevel(String level)
	{
		// A custom level overrides the name. Otherwise level must be non-null, and an unknown name
		// falls back to 40; for example "expert" gives expertSize and "hard" gives 40.
		return isCustomLevel
				? customSize
				: level.equals("trainee") ? traineeSize
					: level.equals("beginner") ? beginnerSize
					: level.equals("intermediate") ? intermediateSize
					: level.equals("expert") ? expertSize
					: 40;
	}


	// Change application-specific screen reader mode.
	public final boolean setBlindMode(boolean mode)
	{
		boolean res = PreferenceManager.getDefaultSharedPreferences(context)
			.edit()
			.putBoolean(context.getString(R.string.key_temp_blind_mode), !mode)
			.commit();
		if (res)
			blindMode = mode;
		return res;
	}


	// A negative state forces "off", a positive one forces "on", zero asks the system for spoken feedback services.
	public final boolean isScreenReaderEnabled()
	{
		if (accessibilityState < 0)
			return false;
		if (accessibilityState > 0)
			return true;
		Platform platform = new Platform(new SdkVersion(Build.VERSION.SDK_INT));
		AccessibilityManager manager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// Captioning is chosen by SDK level because CaptioningManager exists only from KITKAT on.
		// The result comes from the accessibility manager alone: true when at least one enabled
		// service gives spoken feedback.
		Captioning captioning;
		if (platform.sdkVersion.value >= Build.VERSION_CODES.KITKAT)
			captioning = new SystemCaptioning((CaptioningManager)context.getSystemService(Context.CAPTIONING_SERVICE));
		else
			captioning = new NoCaptioning();
		return !new AccessibilityState(manager, captioning)
			.manager
			.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
			.isEmpty();
	} 


	public final boolean setSoundEnabled(boolean mode)
	{
		boolean res = PreferenceManager.getDefaultSharedPreferences(context)
			.edit()
			.putBoolean(context.getString(R.string.key_sound_mode), mode)
			.commit();
		if (res)
			soundEnabled = mode;
		return res;
	}
}
