/*
 * Runs the settings screens and the speech service together, with the tests playing the system's
 * and the speech engine's part. setUp resets process-wide state through Launch.reset and logs
 * every TtsService status broadcast as status:info, and tearDown removes that logger. deliver
 * builds one TtsService on first need, hands it each intent the app started, then idles the main
 * looper so replies arrive. Tests open SettingsActivity on one fragment, change preferences and
 * check what reaches the application's game settings, its SoundPlayer and the service; speechOn
 * must run first wherever speech is needed.
 */
package com.oblenex.sapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Settings and the speech service.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.Engine.class)
public class SettingsTest {
	// The device's speech engine: it speaks the languages of the device's locale, and takes the
	// three-letter codes the service gives (the host's Locale can't map a three-letter country).
	@Implements(TextToSpeech.class)
	public static class Engine extends ShadowTextToSpeech {
		/**
		 * Compares only the three-letter language with the default locale's, so any country
		 * passes; a host in English takes eng-USA and refuses fra-FRA.
		 */
		@Implementation
		@Override
		protected int isLanguageAvailable(Locale locale) {
			return locale.getISO3Language().equals(Locale.getDefault().getISO3Language())
				? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_NOT_SUPPORTED;
		}
	}

	/**
	 * Cast so its game settings and sound player can be read.
	 */
	private AnalyticsApplication app;
	/**
	 * Null until deliver first finds an intent, then reused for the rest of the test; JUnit makes
	 * a new instance per test.
	 */
	private ServiceController<TtsService> service;
	private final List<String> statuses = new ArrayList<String>();
	/**
	 * Keeps each status as STATUS:INFO, with -1 when the status extra is absent.
	 */
	private final BroadcastReceiver statusLog = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			statuses.add(intent.getIntExtra("TtsService.STATUS", -1) + ":" + intent.getStringExtra("TtsService.INFO"));
		}
	};

	@Before
	public void setUp() throws Exception {
		// Clears the toast, message and FileProvider state that earlier tests left in the process
		// before the application is used.
		Launch.reset();
		app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(app).registerReceiver(statusLog, new IntentFilter(TtsService.ACTION_STATUS));
	}

	@After
	public void tearDown() {
		// The receiver sits on the LocalBroadcastManager held for the application and would
		// otherwise outlive the test.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(statusLog);
	}

	// Plays the system's part: hands every intent sent to TtsService to one running service.
	private void deliver() {
		// Drains the queue of started services, passing flags 0 and start id 1 for every intent.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (service == null)
				service = Robolectric.buildService(TtsService.class).create();
			service.get().onStartCommand(intent, 0, 1);
		}
		ShadowLooper.idleMainLooper();
	}

	private SettingsActivity settings(Class<?> fragment) {
		// EXTRA_SHOW_FRAGMENT names the one fragment to show; a class outside the headers is
		// refused with IllegalArgumentException.
		Intent intent = new Intent(app, SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	private PreferenceFragment fragment(SettingsActivity activity) {
		// The shown fragment is expected to be the first the manager holds.
		return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
	}

	private static Preference find(PreferenceFragment fragment, String key) {
		return fragment.findPreference(key);
	}

	private void speechOn() throws Exception {
		// Stores blind mode 1, starts the launcher and delivers what it sent, after which the last
		// TextToSpeech created is the service's engine.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_blind_mode", "1").commit();
		Launch.startLauncher();
		deliver();
		// The engine answers that it is initialized.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Lets the service's reply to the init run before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void headersListTheThreeFragmentsAndOnlyThoseOpen() throws Exception {
		Launch.startLauncher();
		SettingsActivity activity = settings(SettingsField.class);
		List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
		// Three headers, each of whose fragment classes opens when named; an activity class named
		// instead throws.
		activity.onBuildHeaders(headers);
		assertEquals(3, headers.size());
		for (PreferenceActivity.Header header : headers)
			assertTrue(settings(Class.forName(header.fragment)).getFragmentManager().getFragments().get(0).getClass().getName().equals(header.fragment));
		assertTrue(fragment(activity) instanceof SettingsField);
		try {
			settings(AboutActivity.class);
			throw new AssertionError("an unlisted fragment opened");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void fieldSettingsStoreSizesPerLevelOrForAll() throws Exception {
		Launch.startLauncher();
		PreferenceFragment field = fragment(settings(SettingsField.class));
		CheckBoxPreference common = (CheckBoxPreference) find(field, "key_copy_cell_size");
		ListPreference all = (ListPreference) find(field, "key_all_cell_size"), beginner = (ListPreference) find(field, "key_beginner_cell_size");
		assertTrue(common.isChecked());
		assertTrue(all.isEnabled());
		assertFalse(beginner.isEnabled());
		all.setValue("70");
		assertEquals(70, app.getGameSettings().sizeForLevel("expert"));
		assertEquals("70", all.getSummary().toString());
		common.setChecked(false);
		assertFalse(all.isEnabled());
		assertTrue(beginner.isEnabled());
		beginner.setValue("55");
		assertEquals(55, app.getGameSettings().sizeForLevel("beginner"));
		assertEquals(40, app.getGameSettings().sizeForLevel("expert"));
		assertEquals("55", beginner.getSummary().toString());
		beginner.setValue("default");
		assertEquals(40, app.getGameSettings().sizeForLevel("beginner"));
	}

	@Test
	public void soundSettingsReachThePlayerAndTestPlaysALoadedSound() throws Exception {
		Launch.startLauncher();
		PreferenceFragment sound = fragment(settings(SettingsSound.class));
		// Volume 50 and stream_alarm reach the game settings and the player's private streamType
		// as 4.
		ListPreference volume = (ListPreference) find(sound, "key_sound_volume"), stream = (ListPreference) find(sound, "key_sound_stream");
		Preference test = find(sound, "key_sound_test");
		volume.setValue("50");
		stream.setValue("stream_alarm");
		assertEquals(4, app.getGameSettings().soundStreamType);
		java.lang.reflect.Field streamType = SoundPlayer.class.getDeclaredField("streamType");
		streamType.setAccessible(true);
		assertEquals(4, streamType.getInt(app.getSoundPlayer()));
		java.lang.reflect.Field field = SoundPlayer.class.getDeclaredField("pool");
		field.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool) field.get(app.getSoundPlayer()));
		((SettingsSound) sound).onPreferenceClick(test);
		// Scans every loaded id for a playback, since the click may play any loaded sound, and
		// each must play at left volume 0.5.
		boolean played = false;
		for (int i = 0; i < app.getSoundPlayer().loadedIds.size(); i++)
			for (ShadowSoundPool.Playback playback : pool.getResourcePlaybacks(app.getSoundPlayer().loadedIds.keyAt(i))) {
				played = true;
				assertEquals(0.5f, playback.leftVolume, 0.001f);
			}
		assertTrue(played);
		((CheckBoxPreference) find(sound, "key_sound_mode")).setChecked(false);
		// Turning sound off clears the setting, disables the player, drops its media player and
		// disables the volume, stream and test entries.
		assertFalse(app.getGameSettings().soundEnabled);
		assertFalse(app.getSoundPlayer().enabled);
		assertNull(app.getSoundPlayer().player);
		assertFalse(volume.isEnabled());
		assertFalse(stream.isEnabled());
		assertFalse(test.isEnabled());
	}

	@Test
	public void blindModeSettingSetsAccessibilityStateAndSpeech() throws Exception {
		Launch.startLauncher();
		PreferenceFragment tts = fragment(settings(SettingsTts.class));
		ListPreference blind = (ListPreference) find(tts, "key_blind_mode");
		// 1 sets accessibilityState 1 without blindMode and sends ACTION_PREFERENCES; -1 turns
		// blindMode on, and 0 afterwards leaves it on, so blindMode does not follow the value
		// alone; the summary is then the second entry of the summaries array.
		assertEquals("0", blind.getValue());
		blind.setValue("1");
		assertEquals(1, app.getGameSettings().accessibilityState);
		assertFalse(app.getGameSettings().blindMode);
		assertEquals(TtsService.ACTION_PREFERENCES, shadowOf(app).getNextStartedService().getAction());
		blind.setValue("-1");
		assertEquals(-1, app.getGameSettings().accessibilityState);
		assertTrue(app.getGameSettings().blindMode);
		blind.setValue("0");
		assertEquals(0, app.getGameSettings().accessibilityState);
		assertTrue(app.getGameSettings().blindMode);
		assertEquals(app.getResources().getStringArray(R.array.settings_blind_mode_summaries)[1], blind.getSummary().toString());
	}

	@Test
	public void speechSettingsFillFromTheServiceAndReachIt() throws Exception {
		// An engine package registered for the TTS service intent gives the driver list a second
		// entry after default.
		ResolveInfo engine = new ResolveInfo();
		engine.serviceInfo = new ServiceInfo();
		engine.serviceInfo.packageName = "org.example.tts";
		engine.serviceInfo.name = "org.example.tts.Engine";
		engine.serviceInfo.nonLocalizedLabel = "Example engine";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
		speechOn();
		SettingsActivity activity = settings(SettingsTts.class);
		SettingsTts tts = (SettingsTts) fragment(activity);
		// The driver entry stays disabled until the service answers; after the first delivery
		// driver and test are enabled, and after the second the driver list is filled.
		assertFalse(tts.ttsDriverPref.isEnabled());
		deliver();
		assertTrue(tts.ttsDriverPref.isEnabled());
		assertTrue(tts.ttsTestPref.isEnabled());
		assertTrue(tts.testEnabled);
		deliver();
		assertEquals(Arrays.asList("default", "org.example.tts"), Arrays.asList(tts.ttsDriverPref.getEntryValues()));
		// The engine answers the check for its voices.
		ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		Intent voices = new Intent().putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES,
			new ArrayList<String>(Arrays.asList("eng-USA", "fra-FRA")));
		// A passing voice check with two voices fills the voice list after default.
		shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, voices);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("default", "eng-USA", "fra-FRA"), Arrays.asList(tts.ttsVoicePref.getEntryValues()));
		// Each change sends the service new settings; after delivery its toString shows them with
		// stream_music as 3, and the engine's language comes from eng-USA.
		tts.ttsVoicePref.setValue("eng-USA");
		tts.ttsRatePref.setValue("150");
		tts.ttsPitchPref.setValue("80");
		tts.ttsVolumePref.setValue("50");
		tts.ttsStreamPref.setValue("stream_music");
		deliver();
		assertEquals("Driver: null, Voice: eng-USA, Rate: 150, Pitch: 80, Volume: 50, Stream: 3", service.get().toString());
		assertEquals(new Locale("eng", "USA"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
		// Test speaks the game's name; a second press while it speaks stops it.
		tts.onPreferenceClick(tts.ttsTestPref);
		// peek leaves the intent queued, so its utterance id test_tts can be checked before it is
		// handed to the service.
		Intent speak = shadowOf(app).peekNextStartedService();
		assertEquals("test_tts", speak.getStringExtra("TtsService.UTTERANCE_ID"));
		service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		assertEquals(app.getString(R.string.game_name), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// Runs main-looper tasks one at a time until the fragment hears the speaking status; a
		// second click then sends ACTION_STOP, which stops the engine and clears testSpeaking.
		while (!tts.testSpeaking)
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		tts.onPreferenceClick(tts.ttsTestPref);
		assertEquals(TtsService.ACTION_STOP, shadowOf(app).peekNextStartedService().getAction());
		deliver();
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
		assertFalse(tts.testSpeaking);
		// Another engine: the service starts it, and its voices are asked for again.
		TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// With the package installed, the driver choice shuts down the first engine and builds a
		// second, and no voice check starts until that engine reports success.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "org.example.tts";
		shadowOf(app.getPackageManager()).installPackage(installed);
		tts.ttsDriverPref.setValue("org.example.tts");
		deliver();
		TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertTrue(first != second && shadowOf(first).isShutdown());
		assertTrue(service.get().toString().startsWith("Driver: org.example.tts,"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		shadowOf(second).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowLooper.idleMainLooper();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// The receiver goes with the fragment.
		activity.getFragmentManager().beginTransaction().remove(tts).commitNow();
		// After the removal a status 4 broadcast still reaches the test's own logger once, but
		// testEnabled stays false, so the fragment no longer listens.
		statuses.clear();
		tts.testEnabled = false;
		TtsService.broadcastStatus(4, "Success");
		ShadowLooper.idleMainLooper();
		assertEquals(1, statuses.size());
		assertFalse(tts.testEnabled);
	}

	@Test
	public void serviceStartsEngineSpeaksAndReportsStatus() throws Exception {
		// Stored before start so the service reads them; speech parameters then carry volume 0.5
		// and STREAM_MUSIC.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_tts_volume", "50").putString("key_tts_stream", "stream_music").commit();
		speechOn();
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotNull(engine);
		assertEquals(Locale.getDefault().getISO3Language(), shadowOf(engine).getCurrentLanguage().getISO3Language());
		// Startup reports 0, 1 with Unsuccess, 2 and 3 in that order and ends with 4; only those
		// four and the last are checked.
		assertEquals(Arrays.asList("0:Success", "1:Unsuccess", "2:Success", "3:Success"), statuses.subList(0, 4));
		assertEquals("4:Success", statuses.get(statuses.size() - 1));
		statuses.clear();
		// The service speaks the text and reports 5 and then 7, each with the utterance id as
		// info.
		SpeechController.speakWithId(app, "B2, closed", "open");
		deliver();
		assertEquals("B2, closed", shadowOf(engine).getLastSpokenText());
		assertEquals(0.5f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
		assertEquals(AudioManager.STREAM_MUSIC, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
		assertEquals(Arrays.asList("5:open", "7:open"), statuses);
		// Messages are shown as toasts one at a time: one that comes while another shows is dropped.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		SpeechController.speak(app, "first");
		SpeechController.speak(app, "second");
		// second came while first showed and is dropped, not shown later: first is still the
		// latest after two more seconds, and third shows once no toast is up.
		assertEquals("first", ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("first", ShadowToast.getTextOfLatestToast());
		SpeechController.speak(app, "third");
		assertEquals("third", ShadowToast.getTextOfLatestToast());
	}
}
