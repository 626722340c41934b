/*
 * Application object that lazily creates the shared helpers (Security, AppSettings, SoundPlayer
 * and the analytics Tracker), which activities reach by casting getApplication(). onCreate must
 * set app and appContext before any getter runs, because the getters pass them to constructors. It
 * then loads cell sizes from the default SharedPreferences into AppSettings and creates the sound
 * player and Security. Next it runs signature, installer and environment checks, writing each
 * result to Security's log buffer, and appends that buffer to log.txt in private storage. The
 * outcome lands in isUnoriginal, which MainActivity reads to block games and skip the menu.
 */
package com.oblenex.sapper;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.oblenex.security.EmulatorDetector;
import com.oblenex.security.EnvironmentChecks;
import com.oblenex.security.Security;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Класс главного приложения и управления вспомогательными классами.
 *
 * @see Application
 */
public class AnalyticsApplication extends Application {
	/**
	 * Set at the start of onCreate; a getter called before then passes null to the helper's
	 * constructor.
	 */
	private AnalyticsApplication app = null;
	private Context appContext = null;
	private Security security = null;
	private AppSettings gameSettings = null;
	/**
	 * Package-private so MainActivity.onDestroy can null it after release, which makes the next
	 * getSoundPlayer build a fresh player from current preferences.
	 */
	SoundPlayer soundPlayer = null;
	private Tracker tracker;
	public Resources resources = null;
	/**
	 * Both IDs are drawn from AppSettings.nextUniqueId when the application object is constructed;
	 * MainActivity gives adViewId to its banner.
	 */
	public int adViewId = AppSettings.nextUniqueId();
	public int recordsAdViewId = AppSettings.nextUniqueId();
	/**
	 * Read by MainActivity.onPause and onResume to decide whether the banner is resumed and shown
	 * or paused and hidden.
	 */
	public boolean adsEnabled = true;
	/**
	 * Written once, at the end of onCreate, as the negation of the local isOriginal.
	 */
	boolean isUnoriginal = false;
	public boolean soundEnabled = true;

	/**
	 * Lazy and unsynchronized, unlike getTracker, so it relies on being first called from the main
	 * thread.
	 */
	public final Security getSecurity() {
		if (security == null) {
			security = new Security(appContext);
		}

		return security;
	}

	/**
	 * Получает настройки приложения.
	 *
	 * @return настройки приложения
	 */
	public final AppSettings getGameSettings() {
		if (gameSettings == null) {
			gameSettings = new AppSettings(app);
		}

		return gameSettings;
	}

	/**
	 * Получает менеджер проигрывания звуков и музыки.
	 *
	 * @return менеджер проигрывания звуков и музыки
	 */
	public final SoundPlayer getSoundPlayer() {
		// The sound preferences are copied into the settings before the player is constructed,
		// because the constructor receives the enabled flag and stream type from there.
		if (soundPlayer == null) {
			AppSettings settings = getGameSettings();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings.context);

			settings.soundEnabled = preferences.getBoolean(settings.context.getString(R.string.key_sound_mode), true);

			String soundVolume = preferences.getString(settings.context.getString(R.string.key_sound_volume), "default");

			// A stored "70" gives 70; "default" or an unparsable value such as "abc" gives -1.
			settings.soundVolume = !soundVolume.equals("default") ? IntParser.parseIntOrDefault(soundVolume, -1) : -1;

			String soundStream = preferences.getString(settings.context.getString(R.string.key_sound_stream), "default");

			// The stored stream name is looked up in streamList; an unset preference arrives here
			// as "default".
			settings.soundStreamType = settings.streamList.indexOf(soundStream, SoundPlayer.defaultStreamType);
			soundPlayer = new SoundPlayer(appContext, getGameSettings().soundEnabled, getGameSettings().soundStreamType);
		}

		return soundPlayer;
	}

	/**
	 * Получает трекер для Google Analytics.
	 *
	 * @return трекер для Google Analytics
	 */
	public final synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);

			// The tracker's configuration comes from the R.xml.global_tracker resource.
			tracker = analytics.newTracker(R.xml.global_tracker);
		}

		return tracker;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		appContext = getApplicationContext();

		// A failure here is swallowed and resources stays null.
		try {
			resources = getResources();
		} catch (Throwable e) {
		}

		AppSettings settings = getGameSettings();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings.context);

		// The key_copy_cell_size preference defaults to true when it has never been saved.
		settings.isCustomLevel = preferences.getBoolean(settings.context.getString(R.string.key_copy_cell_size), true);

		String allCellSize = preferences.getString(settings.context.getString(R.string.key_all_cell_size), "default");

		// Each cell size follows the same rule: "56" gives 56, while "default" or an unparsable
		// value gives 40.
		settings.customSize = !"default".equals(allCellSize) ? IntParser.parseIntOrDefault(allCellSize, 40) : 40;

		String traineeCellSize = preferences.getString(settings.context.getString(R.string.key_trainee_cell_size), "default");

		settings.traineeSize = !"default".equals(traineeCellSize) ? IntParser.parseIntOrDefault(traineeCellSize, 40) : 40;

		String beginnerCellSize = preferences.getString(settings.context.getString(R.string.key_beginner_cell_size), "default");

		settings.beginnerSize = !"default".equals(beginnerCellSize) ? IntParser.parseIntOrDefault(beginnerCellSize, 40) : 40;

		String intermediateCellSize = preferences.getString(settings.context.getString(R.string.key_intermediate_cell_size),
				"default");

		settings.intermediateSize = !"default".equals(intermediateCellSize) ? IntParser.parseIntOrDefault(intermediateCellSize, 40) : 40;

		String expertCellSize = preferences.getString(settings.context.getString(R.string.key_expert_cell_size), "default");

		settings.expertSize = !"default".equals(expertCellSize) ? IntParser.parseIntOrDefault(expertCellSize, 40) : 40;

		// Creating the player here also loads the sound preferences; getSecurity sets the security
		// field that the check block below reads.
		getSoundPlayer();
		getSecurity();

		boolean isOriginal;

		// Проверка подписи, установщика и среды выполнения с записью результатов в журнал
		if (security == null) {
			isOriginal = false;
		} else {
			String packageName = getPackageName();
			// Locale.US keeps the timestamp in ASCII digits whatever the device locale is.
			String dateTime = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());

			security.log.append(Security.lineBreak).append("----------");
			security.log.append(Security.lineBreak).append(dateTime);
			security.log.append(Security.lineBreak).append(Security.getDeviceInfo());
			security.log.append(Security.lineBreak);

			StringBuilder androidInfo = new StringBuilder();

			androidInfo.append("Android version: ").append(Build.VERSION.RELEASE).append(" (API ")
					.append(Build.VERSION.SDK_INT).append(")");

			if (security.isCyanogenMod()) {
				androidInfo.append(Security.lineBreak).append("Firmware: CyanogenMod");
			}

			security.log.append(androidInfo.toString());

			// Line "#01" records the package name, followed by (*) when the signature check passed
			// and (!) when it failed.
			boolean isAuthentic = security.nvIsAuthenticMySignature(packageName);

			security.log.append(Security.lineBreak).append(Security.lineBreak).append("#01:\t").append(packageName)
					.append(isAuthentic ? "\t(*)" : "\t(!)");

			boolean hasInstaller;

			// getInstallerPackageName returns null for an unknown installer, and appending a null
			// String writes "null" into line "#02".
			if (packageName != null && !packageName.isEmpty()) {
				String installerPackageName = security.context.getPackageManager().getInstallerPackageName(packageName);

				security.log.append(Security.lineBreak).append("#02:\t").append(installerPackageName);

				// Only when the installer is the Play Store package is that package's signature
				// also checked, against the given digest string.
				if ("com.android.vending".equals(installerPackageName)) {
					security.nvIsAuthenticSignature("com.android.vending", "ad0af4970f58265c0fc96eb816b50ee9869684f8");
				}

				// The (*) mark and hasInstaller = true follow whenever the package name is
				// non-empty, whichever installer was reported.
				security.log.append("\t(*)");
				hasInstaller = true;
			} else {
				hasInstaller = false;
			}

			// Both the installer step and the own-signature check must pass for the app to count
			// as original so far.
			isOriginal = hasInstaller && isAuthentic;
			// Line "#03" gets the name of each environment check that fires; on a device where
			// none fires it stays as a bare "#03:".
			security.log.append(Security.lineBreak).append("#03:");

			boolean isRealDevice;

			// Every check runs even after one has fired, so the log lists all hits instead of only
			// the first.
			if (EmulatorDetector.hasPipes()) {
				security.log.append("\tPipes");
				isRealDevice = false;
			} else {
				isRealDevice = true;
			}

			if (EmulatorDetector.hasQEmuDrivers()) {
				security.log.append("\tQEmuDrivers");
				isRealDevice = false;
			}

			if (EmulatorDetector.isEmulatorBuild()) {
				security.log.append("\tEmulatorBuild");
				isRealDevice = false;
			}

			if (EmulatorDetector.hasEmulatorAdb()) {
				security.log.append("\tEmulatorAdb");
				isRealDevice = false;
			}

			if (EnvironmentChecks.hasAppAnalysisPackage(security.context)) {
				security.log.append("\tAppAnalysisPackage");
				isRealDevice = false;
			}

			if (EnvironmentChecks.hasTaintClass()) {
				security.log.append("\tTaintClass");
				isRealDevice = false;
			}

			if (EnvironmentChecks.hasTaintMemberVariables()) {
				security.log.append("\tTaintMemberVariables");
				isRealDevice = false;
			}

			// isUserAMonkey reports whether the UI is being driven by the monkey test tool.
			if (ActivityManager.isUserAMonkey()) {
				security.log.append("\tUserAMonkey");
				isRealDevice = false;
			}

			if (!isRealDevice) {
				isOriginal = false;
			}

			// A compromised result clears isOriginal on its own, even when every other check
			// passed.
			if (security.isCompromised()) {
				isOriginal = false;
			}

			security.log.append(Security.lineBreak).append("-----");
		}

		// When security is null, isOriginal was set to false, so the app is marked unoriginal.
		isUnoriginal = !isOriginal;

		if (security != null) {
			// The buffer is cleared before writing, so text from a failed write is lost rather
			// than written twice; MODE_APPEND keeps entries from earlier launches, so the file
			// grows on every start.
			if (security.log.length() != 0) {
				try {
					FileOutputStream stream = security.context.openFileOutput("log.txt", Context.MODE_APPEND);
					// getBytes uses the platform default charset.
					byte[] bytes = security.log.toString().getBytes();

					security.log.setLength(0);
					stream.write(bytes);
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
