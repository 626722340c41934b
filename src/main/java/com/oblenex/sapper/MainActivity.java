/*
 * Level picker: four buttons start GameActivity with the level's name, rows, columns and mine
 * count as extras, unless the application is marked unoriginal, in which case a message is spoken
 * instead. onCreate also fills the shared AppSettings with display metrics, the orientation to
 * lock to, and accessibility and text-to-speech preferences. It then passes the speech settings to
 * SpeechController, adds an ad banner, reports a screen view to analytics, and loads sounds and
 * music tracks into the shared SoundPlayer. The options menu opens settings and about screens and
 * toggles blind mode and sound. onDestroy stops speech, destroys the banner and releases the sound
 * player.
 */
package com.oblenex.sapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Activity, позволяющая выбирать уровень игры.
 *
 * @see Activity
 */
public class MainActivity extends Activity implements View.OnClickListener {
	private String screenName;
	Context appContext;
	private AdView adView;
	private Tracker tracker;
	private Button expertButton;
	private Button traineeButton;
	private Button beginnerButton;
	/**
	 * Created in onCreate and made non-cancelable, so it can only be left through its own buttons.
	 */
	private ExitDialog quitDialog = null;
	private Button intermediateButton;
	/**
	 * Back presses are ignored while this is true; this class never sets it back to false, but
	 * other classes in the package can.
	 */
	boolean quitDialogShown = false;

	/**
	 * super.onBackPressed is never called, so Back does not finish the activity directly; it only
	 * opens the exit dialog.
	 */
	@Override
	public void onBackPressed() {
		if (quitDialog != null && !quitDialogShown) {
			quitDialogShown = true;
			quitDialog.show(getFragmentManager(), quitDialog.getClass().getName());
		}
	}

	@Override
	public void onClick(View view) {
		Intent intentGame;

		switch (view.getId()) {

			// Level sizes: trainee 6×6 with 6 mines, beginner 8×8 with 10, intermediate 16×16 with
			// 40, expert 16 rows by 30 columns with 99.
			case R.id.btnGameTrainee:
				intentGame = new Intent(appContext, GameActivity.class);

				intentGame.putExtra("level_name", "trainee");
				intentGame.putExtra("level_rows", 6);
				intentGame.putExtra("level_cols", 6);
				intentGame.putExtra("level_mines", 6);

				// The intent is built first but discarded when the app is marked unoriginal; the
				// message is spoken and no game starts.
				if (((AnalyticsApplication) getApplication()).isUnoriginal) {
					SpeechController.speakResource(getApplicationContext(), R.string.security_app_unoriginal);
				} else {
					startActivity(intentGame);
				}

				break;

			case R.id.btnGameBeginner:
				intentGame = new Intent(appContext, GameActivity.class);

				intentGame.putExtra("level_name", "beginner");
				intentGame.putExtra("level_rows", 8);
				intentGame.putExtra("level_cols", 8);
				intentGame.putExtra("level_mines", 10);

				if (((AnalyticsApplication) getApplication()).isUnoriginal) {
					SpeechController.speakResource(getApplicationContext(), R.string.security_app_unoriginal);
				} else {
					startActivity(intentGame);
				}

				break;

			case R.id.btnGameIntermediate:
				intentGame = new Intent(appContext, GameActivity.class);

				intentGame.putExtra("level_name", "intermediate");
				intentGame.putExtra("level_rows", 16);
				intentGame.putExtra("level_cols", 16);
				intentGame.putExtra("level_mines", 40);

				if (((AnalyticsApplication) getApplication()).isUnoriginal) {
					SpeechController.speakResource(getApplicationContext(), R.string.security_app_unoriginal);
				} else {
					startActivity(intentGame);
				}

				break;

			case R.id.btnGameExpert:
				intentGame = new Intent(appContext, GameActivity.class);

				intentGame.putExtra("level_name", "expert");
				intentGame.putExtra("level_rows", 16);
				intentGame.putExtra("level_cols", 30);
				intentGame.putExtra("level_mines", 99);

				if (((AnalyticsApplication) getApplication()).isUnoriginal) {
					SpeechController.speakResource(getApplicationContext(), R.string.security_app_unoriginal);
				} else {
					startActivity(intentGame);
				}

				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean screenReader = false;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		appContext = getApplicationContext();
		traineeButton = (Button) findViewById(R.id.btnGameTrainee);
		beginnerButton = (Button) findViewById(R.id.btnGameBeginner);
		intermediateButton = (Button) findViewById(R.id.btnGameIntermediate);
		expertButton = (Button) findViewById(R.id.btnGameExpert);
		quitDialog = new ExitDialog(this);
		quitDialog.setCancelable(false);
		traineeButton.setOnClickListener(this);
		beginnerButton.setOnClickListener(this);
		intermediateButton.setOnClickListener(this);
		expertButton.setOnClickListener(this);

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();

		// The settings fields receive the display's density, its width and height in pixels, and
		// the is_portrait resource.
		display.getMetrics(outMetrics);
		((AnalyticsApplication) getApplication()).getGameSettings().density = outMetrics.density;
		((AnalyticsApplication) getApplication()).getGameSettings().screenWidth = outMetrics.widthPixels;
		((AnalyticsApplication) getApplication()).getGameSettings().screenHeight = outMetrics.heightPixels;
		((AnalyticsApplication) getApplication()).getGameSettings().isPortrait = getResources().getBoolean(R.bool.is_portrait);

		// Reading isPortrait back from the settings requires the assignments above to have run
		// first.
		AppSettings gameSettings = ((AnalyticsApplication) getApplication()).getGameSettings();
		boolean isPortrait = ((AnalyticsApplication) getApplication()).getGameSettings().isPortrait;
		int orientation;

		// Ориентация экрана по текущему повороту дисплея
		switch (display.getRotation()) {
			// ROTATION_90 and the default case map to the normal orientation, while 180 and 270
			// map to the reverse ones.
			case Surface.ROTATION_90:
				orientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				orientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
		}

		// The orientation is only stored in the settings; this activity does not apply it to
		// itself.
		gameSettings.orientation = orientation;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(gameSettings.context);

		// The value is clamped to -1..1: "5" gives 1, "-3" gives -1 and an unparsable "x" gives 0.
		gameSettings.accessibilityState = Math.min(1, Math.max(-1,
				IntParser.parseIntOrDefault(preferences.getString(gameSettings.context.getString(R.string.key_blind_mode), "0"), 0)));

		// blindMode ends up true exactly when isScreenReaderEnabled returns false.
		if (!gameSettings.isScreenReaderEnabled()) {
			screenReader = true;
		}

		gameSettings.blindMode = screenReader;

		String ttsDriver = preferences.getString(gameSettings.context.getString(R.string.key_tts_driver), "default");

		// "default" maps to TtsService.NO_DRIVER, and likewise to NO_VOICE below; rate, pitch and
		// volume become -1 when "default" or unparsable.
		gameSettings.settingsStore.setDriver("default".equals(ttsDriver) ? TtsService.NO_DRIVER : ttsDriver);

		String ttsVoice = preferences.getString(gameSettings.context.getString(R.string.key_tts_voice), "default");

		gameSettings.settingsStore.setVoice("default".equals(ttsVoice) ? TtsService.NO_VOICE : ttsVoice);

		String ttsRate = preferences.getString(gameSettings.context.getString(R.string.key_tts_rate), "default");

		gameSettings.settingsStore.setRate(!"default".equals(ttsRate) ? IntParser.parseIntOrDefault(ttsRate, -1) : -1);

		String ttsPitch = preferences.getString(gameSettings.context.getString(R.string.key_tts_pitch), "default");

		gameSettings.settingsStore.setPitch(!"default".equals(ttsPitch) ? IntParser.parseIntOrDefault(ttsPitch, -1) : -1);

		String ttsVolume = preferences.getString(gameSettings.context.getString(R.string.key_tts_volume), "default");

		gameSettings.settingsStore.setVolume(!"default".equals(ttsVolume) ? IntParser.parseIntOrDefault(ttsVolume, -1) : -1);

		String ttsStream = preferences.getString(gameSettings.context.getString(R.string.key_tts_stream), "default");

		gameSettings.settingsStore.stream = gameSettings.streamList.indexOf(ttsStream, -1);

		// Speech settings reach SpeechController only when blindMode is false.
		if (!((AnalyticsApplication) getApplication()).getGameSettings().blindMode) {
			SpeechController.sendSettings(appContext, ((AnalyticsApplication) getApplication()).getGameSettings().settingsStore);
		}

		adView = new AdView(appContext);

		if (adView != null) {
			LinearLayout llButtons = (LinearLayout) findViewById(R.id.llMainLevels);
			LinearLayout.LayoutParams bannerLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			bannerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			// The margin scales with the display density; at density 2.0 it is 40 px.
			bannerLayoutParams.bottomMargin = (int) (20 * ((AnalyticsApplication) getApplication()).getGameSettings().density);
			// The ID comes from the application object, so the banner gets the same view ID each
			// time this activity is recreated.
			adView.setId(((AnalyticsApplication) getApplication()).adViewId);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(getString(R.string.main_banner_id));
			adView.setAdListener(new AdEventListener((AnalyticsApplication) getApplication(), adView));
			llButtons.addView(adView, bannerLayoutParams);
		}

		// The suffix reads "off)" when blindMode is true and "on)" when it is false, so a title T
		// becomes "T (Blind Mode on)" with blind mode off.
		screenName = getTitle() + (" (Blind Mode " + (((AnalyticsApplication) getApplication()).getGameSettings().blindMode ? "off)" : "on)"));
		tracker = ((AnalyticsApplication) getApplication()).getTracker();
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Short sounds are loaded first; the four music tracks then receive handles from addTrack,
		// and the soundOpen handle is played at the end of onCreate.
		if (((AnalyticsApplication) getApplication()).getSoundPlayer() != null) {
			((AnalyticsApplication) getApplication()).getSoundPlayer().loadSound(R.raw.newgame);
			((AnalyticsApplication) getApplication()).getSoundPlayer().loadSound(R.raw.boom);
			((AnalyticsApplication) getApplication()).getSoundPlayer().loadSound(R.raw.check_off);
			((AnalyticsApplication) getApplication()).getSoundPlayer().loadSound(R.raw.check_on);
			((AnalyticsApplication) getApplication()).getSoundPlayer().loadSound(R.raw.lock);
			((AnalyticsApplication) getApplication()).getSoundPlayer().loadSound(R.raw.open);
			((AnalyticsApplication) getApplication()).getSoundPlayer().loadSound(R.raw.openaround);
			((AnalyticsApplication) getApplication()).getSoundPlayer().loadSound(R.raw.border);
			((AnalyticsApplication) getApplication()).getSoundPlayer().setSoundVolume(((AnalyticsApplication)
					getApplication()).getGameSettings().soundVolume);
			// The handles are static so code outside this activity can play the same tracks
			// through AppSettings.
			AppSettings.soundLose = ((AnalyticsApplication) getApplication()).getSoundPlayer().addTrack(R.raw.gameover);
			AppSettings.soundOpen = ((AnalyticsApplication) getApplication()).getSoundPlayer().addTrack(R.raw.start);
			AppSettings.soundWin = ((AnalyticsApplication) getApplication()).getSoundPlayer().addTrack(R.raw.record);
			AppSettings.soundTick = ((AnalyticsApplication) getApplication()).getSoundPlayer().addTrack(R.raw.triumph);
			((AnalyticsApplication) getApplication()).getSoundPlayer().setMusicVolume(((AnalyticsApplication) getApplication()).getGameSettings().soundVolume);
			((AnalyticsApplication) getApplication()).getSoundPlayer().setEnabled(((AnalyticsApplication) getApplication()).getGameSettings().soundEnabled);
			((AnalyticsApplication) getApplication()).getSoundPlayer().setStreamType(((AnalyticsApplication)
					getApplication()).getGameSettings().soundStreamType);
		}

		((AnalyticsApplication) getApplication()).getSoundPlayer().bindVolumeControl(this);
		((AnalyticsApplication) getApplication()).getSoundPlayer().playTrack(AppSettings.soundOpen);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When unoriginal, the menu is never inflated, and onPrepareOptionsMenu skips its lookups
		// for the same reason, because findItem would return null.
		if (!((AnalyticsApplication) getApplication()).isUnoriginal) {
			getMenuInflater().inflate(R.menu.main, menu);

			MenuItem itemBlind = menu.findItem(R.id.menu_blind);

			// The blind-mode item is visible only when isScreenReaderEnabled returns true.
			itemBlind.setVisible(((AnalyticsApplication) getApplication()).getGameSettings().isScreenReaderEnabled());
			itemBlind.setChecked(((AnalyticsApplication) getApplication()).getGameSettings().blindMode);

			MenuItem itemSound = menu.findItem(R.id.menu_sound);

			itemSound.setChecked(((AnalyticsApplication) getApplication()).getGameSettings().soundEnabled);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The sound player is released and its field nulled here, so the next getSoundPlayer call
		// builds a new one.
		SpeechController.stopTts(appContext);

		if (adView != null) {
			adView.destroy();
		}

		if (((AnalyticsApplication) getApplication()).getSoundPlayer() != null) {
			((AnalyticsApplication) getApplication()).getSoundPlayer().release();
			((AnalyticsApplication) getApplication()).soundPlayer = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.menu_settings:
				startActivity(new Intent(appContext, SettingsActivity.class));
				break;
			case R.id.menu_about:
				startActivity(new Intent(appContext, AboutActivity.class));
				break;

			case R.id.menu_blind:
				// setBlindMode returns whether the change was applied; the checkmark flips only
				// when it returns true.
				if (((AnalyticsApplication) getApplication()).getGameSettings().setBlindMode(!item.isChecked())) {
					item.setChecked(!item.isChecked());
				}

				break;

			case R.id.menu_sound:
				// After a successful change, the player is switched to the stored value rather
				// than to the item's new check state.
				if (((AnalyticsApplication) getApplication()).getGameSettings().setSoundEnabled(!item.isChecked())) {
					item.setChecked(!item.isChecked());
					((AnalyticsApplication) getApplication()).getSoundPlayer().setEnabled(
							((AnalyticsApplication) getApplication()).getGameSettings().soundEnabled);
				}

				break;
			default:
				break;
		}

		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// With ads disabled, onResume has already paused and hidden the banner, so it is not
		// paused again here.
		if (adView != null) {
			if (((AnalyticsApplication) getApplication()).adsEnabled) {
				adView.pause();
			}
		}

		super.onPause();
	}

	/**
	 * Check states are refreshed each time the menu opens, since the settings screen can change
	 * them between openings.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!((AnalyticsApplication) getApplication()).isUnoriginal) {
			MenuItem itemBlind = menu.findItem(R.id.menu_blind);

			itemBlind.setVisible(((AnalyticsApplication) getApplication()).getGameSettings().isScreenReaderEnabled());
			itemBlind.setChecked(((AnalyticsApplication) getApplication()).getGameSettings().blindMode);

			MenuItem itemSound = menu.findItem(R.id.menu_sound);

			itemSound.setChecked(((AnalyticsApplication) getApplication()).getGameSettings().soundEnabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (adView != null) {
			if (((AnalyticsApplication) getApplication()).adsEnabled) {
				adView.setVisibility(View.VISIBLE);
				adView.resume();
			} else {
				adView.pause();
				adView.setVisibility(View.GONE);
			}
		}

		// Focus moves to the level prompt on each resume, and the unoriginal message below is
		// spoken again on every resume.
		TextView textView = (TextView) findViewById(R.id.tvSelectLevel);

		textView.requestFocus();

		if (((AnalyticsApplication) getApplication()).isUnoriginal) {
			SpeechController.speakResource(getApplicationContext(), R.string.security_app_unoriginal);
		}
	}
}
