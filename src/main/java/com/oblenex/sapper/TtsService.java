/*
 * Runs one Android TextToSpeech engine inside a started service that is controlled by intents to
 * onStartCommand and reports back through local broadcasts: ACTION_STATUS carries a numeric status
 * and an info string, and ACTION_DATA carries lists or single values. Settings live in a
 * TtsSettings object. startEngine creates the engine, and the asynchronous onInit callback then
 * applies language, rate, pitch, volume and stream and registers a progress listener. Speech and
 * timed silences start only after the language is set, and only while the engine is idle unless
 * the ignore flag is set. The static helpers depend on appContext, so they broadcast nothing until
 * onCreate or onStartCommand has run.
 */
package com.oblenex.sapper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class TtsService extends Service implements TextToSpeech.OnInitListener {
	/**
	 * Set to the service in onCreate, and again in onStartCommand if it is still null. Every
	 * static helper checks it and returns false while it is null, so an activity's calls to
	 * handleCheckResult send nothing until the service exists.
	 */
	private static Context appContext = null;
	public static final String ACTION_STATUS = TtsService.class.getName() + ".action.STATUS";
	public static final String ACTION_PREFERENCES = TtsService.class.getName() + ".action.PREFERENCES";
	public static final String ACTION_CHECK = TtsService.class.getName() + ".action.CHECK";
	public static final String ACTION_GET = TtsService.class.getName() + ".action.GET";
	public static final String ACTION_DATA = TtsService.class.getName() + ".action.DATA";
	public static final String ACTION_SPEAK = TtsService.class.getName() + ".action.SPEAK";
	public static final String ACTION_SILENCE = TtsService.class.getName() + ".action.SILENCE";
	public static final String ACTION_STOP = TtsService.class.getName() + ".action.STOP";
	/**
	 * Both markers are null, and the code compares against them with !=, so those tests are plain
	 * null checks. Setting a preference to either marker clears it.
	 */
	public static final String NO_DRIVER = null;
	public static final String NO_VOICE = null;
	
	private TextToSpeech engine = null;
	private TtsSettings preferences = null;
	/**
	 * Two copies of the same speak parameters: the HashMap serves the pre-Lollipop speak overload
	 * and the Bundle serves the newer one. applyVolume and applyStream update both so that either
	 * path speaks with the same volume and stream.
	 */
	private HashMap utteranceParams = new HashMap();
	private Bundle speakParams = new Bundle();
	private int queueMode = TextToSpeech.QUEUE_FLUSH;
	private boolean ignoreFlag = false;
	/**
	 * initialized follows onInit's status, while languageReady follows setLanguage. Only
	 * languageReady gates isReady, and with it speaking, silencing and stopping.
	 */
	private boolean initialized = false;
	private boolean languageReady = false;
	private Handler handler = new Handler();
	/**
	 * True from the start of a silence request until endSilence or stopSpeaking clears it. The
	 * IS_SPEAKING check counts this state as speaking.
	 */
	boolean silencing = false;
	
	/**
	 * Joins the ISO3 language, then the ISO3 country, then the variant, adding the country only
	 * when present and the variant only after a country. For example, en_US with "-" gives
	 * "eng-USA", and a null locale gives "".
	 */
	private static String localeToId(Locale locale, String splitBy) {
		StringBuilder builder = new StringBuilder();
		if (locale != null) {
			builder.append(locale.getISO3Language());
			if (!locale.getCountry().isEmpty()) {
				builder.append(splitBy).append(locale.getISO3Country());
				if (!locale.getVariant().isEmpty()) {
					builder.append(splitBy).append(locale.getVariant());
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Splits on the literal separator, with Pattern.quote keeping "-" from being read as regex,
	 * into at most three parts, so "eng-USA" becomes Locale("eng","USA"). The null test must come
	 * before isEmpty, and a null or empty id returns defaultId.
	 */
	private static Locale parseLocale(String id, String splitBy, Locale defaultId) {
		Locale result = defaultId;
		if (id != NO_VOICE && !id.isEmpty()) {
			String[] parsed = id.split(Pattern.quote(splitBy), 3);
			if (parsed.length == 1) {
				result = new Locale(parsed[0]);
			} else if (parsed.length == 2) {
				result = new Locale(parsed[0], parsed[1]);
			} else if (parsed.length == 3) {
				result = new Locale(parsed[0], parsed[1], parsed[2]);
			}
		}
		return result;
	}

	/**
	 * Speech is stopped while the engine is still set, because stopSpeaking needs isReady. Status
	 * 9 reports whether there was an engine to shut down.
	 */
	private void release() {
		stopSpeaking();
		if (engine != null) {
			engine.shutdown();
			engine = null;
			initialized = false;
			languageReady = false;
			broadcastStatus(9, "Success");
		} else {
			broadcastStatus(9, "Unsuccess");
		}
	}

	/**
	 * Meant for an activity's result callback. Each voice name from the check activity becomes a
	 * NamedLabel titled with the display name of its parsed locale. The list goes out under the
	 * same "TtsService.VOICES" extra that getVoiceList uses.
	 */
	public static boolean handleCheckResult(int request, int result, Intent data) {
		ArrayList voices = new ArrayList();
		ArrayList<String> available = data != null ? data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES) : null;
		// 2002 must match the request code used in requestVoiceData. A broadcast is always sent,
		// with an empty list when the check did not pass or named no voices.
		if (request == 2002 && result == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS && available != null) {
			for (String voice : available) {
				voices.add(new NamedLabel(voice, parseLocale(voice, "-", Locale.getDefault()).getDisplayName()));
			}
		}
		return broadcastList("TtsService.VOICES", voices);
	}

	/**
	 * Opens the check-data activity of the configured driver, using the 2002 request code that
	 * handleCheckResult expects. The call returns false only when the activity or the settings are
	 * null.
	 */
	public static boolean requestVoiceData(Activity activity, TtsSettings settings) {
		boolean result = false;
		if (activity != null && settings != null) {
			Intent check = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			check.setPackage(settings.getDriver());
			activity.startActivityForResult(check, 2002);
			result = true;
		}
		return result;
	}

	/**
	 * The loop runs at most once, because release() sets engine to null. It returns false only
	 * when an engine exists and the driver is unchanged, so the caller must reapply settings
	 * itself; on true, onInit applies language, rate, pitch, volume and stream once the new engine
	 * is ready.
	 */
	private boolean startEngine(String lastDriver) {
		while (engine != null) {
			if (preferences.matchesDriver(lastDriver)) {
				return false; // no change of driver
			} else {
				broadcastStatus(14, toString());
				release();
			}
		}
		// A driver whose package cannot be found is cleared before the engine is built. Status 1
		// then carries "Unsuccess" instead of the settings string.
		if (!isPackageInstalled(preferences.getDriver())) {
			preferences.setDriver(NO_DRIVER);
			broadcastStatus(1, "Unsuccess");
		} else {
			broadcastStatus(1, toString());
		}
		// The constructor returns at once and onInit arrives later, so the flags are reset here
		// and isReady stays false until the language is applied.
		engine = new TextToSpeech(appContext, this, preferences.getDriver());
		initialized = false;
		languageReady = false;
		silencing = false;
		return true;
	}
	
	/**
	 * Every caller passes a list of NamedLabel items, which travel as a parcelable list under the
	 * given extra name.
	 */
	private static boolean broadcastList(String extra, ArrayList list) {
		boolean result = false;
		if (appContext != null) {
			result = LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(ACTION_DATA).putParcelableArrayListExtra(extra, list));
		}
		return result;
	}
	
	/**
	 * Does nothing unless the service isReady. removeCallbacksAndMessages(null) drops every
	 * pending task on this handler, including all pending silence ends. Status 6 is sent only when
	 * a silence was cut short.
	 */
	private void stopSpeaking() {
		if (isReady()) {
			engine.stop();
			if (silencing) {
				handler.removeCallbacksAndMessages(null);
				silencing = false;
				broadcastStatus(6, null);
			}
		}
	}

	/**
	 * Package-visible and static so that the listener classes can report too. Receivers read the
	 * "TtsService.STATUS" code and the "TtsService.INFO" text, and the info may be null.
	 */
	static boolean broadcastStatus(int status, String info) {
		boolean result = false;
		if (appContext != null) {
			result = LocalBroadcastManager.getInstance(appContext).sendBroadcast(
					new Intent(ACTION_STATUS)
							.putExtra("TtsService.STATUS", status)
							.putExtra("TtsService.INFO", info)
					);
		}
		return result;
	}
	
	/**
	 * A null or empty id returns false without a lookup. Any exception from getPackageInfo, such
	 * as a missing package, also counts as not installed.
	 */
	private static boolean isPackageInstalled(String id) {
		boolean result = false;
		if (appContext != null && id != NO_DRIVER && !id.isEmpty()) {
			try {
				appContext.getPackageManager().getPackageInfo(id, PackageManager.GET_META_DATA);
				result = true;
			} catch (Exception error) {
				result = false;
			}
		}
		return result;
	}
	
	// A silent utterance has ended: the service may speak again.
	static void endSilence(TtsService service) {
		service.silencing = false;
	}

	private boolean isReady() {
		return engine != null && languageReady;
	}

	/**
	 * Uses the saved voice id, or else the id of the default locale. setLanguage returns negative
	 * codes for missing data or an unsupported language, so a result of >= 0 accepts a language,
	 * country or variant match. On failure the voice preference is cleared, so the next attempt
	 * falls back to the default locale.
	 */
	private boolean applyLanguage() {
		boolean result = false;
		if (engine != null) {
			result =
					engine.setLanguage(parseLocale(
					preferences.voice != NO_VOICE ? preferences.voice : localeToId(Locale.getDefault(), "-"),
					"-",
					Locale.getDefault()
					)) >= 0;
		}
		languageReady = result;
		if (!languageReady) {
			preferences.setVoice(NO_VOICE);
			broadcastStatus(3, "Unsuccess");
		} else {
			broadcastStatus(3, "Success");
		}
		return languageReady;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private ArrayList getVoiceList() {
		ArrayList result = new ArrayList();
		// Voice enumeration needs API 21, and the engine gives its voices only once it is
		// initialized. Older devices and an engine still connecting get an empty list.
		if (engine != null && initialized && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			for (Voice voice : engine.getVoices()) {
				result.add(new NamedLabel(localeToId(voice.getLocale(), "-"), voice.getName()));
			}
		}
		return result;
	}

	/**
	 * Rates are stored as percentages and divided by 100, so 150 gives the engine 1.5. At -1, the
	 * system default is used, read as 100 (1.0) when unset.
	 */
	private boolean applyRate() {
		broadcastStatus(14, toString());
		boolean result = false;
		if (engine != null) {
			// -1 means the system default rate
			result =
			engine.setSpeechRate((float)(
			preferences.rate!=-1||preferences.context==null ? preferences.rate :
			Settings.Secure.getInt(preferences.context.getContentResolver(), Settings.Secure.TTS_DEFAULT_RATE, 100)
			) / 100) == TextToSpeech.SUCCESS;
		}
		return result;
	}
	
	/**
	 * Uses the same percentage scheme as applyRate, so a pitch of 80 is sent as 0.8.
	 */
	private boolean applyPitch() {
		broadcastStatus(14, toString());
		boolean result = false;
		if (engine != null) {
			// -1 means the system default pitch
			result =
			engine.setPitch(
			(float)(
			preferences.pitch!=-1||preferences.context==null ? preferences.pitch :
			Settings.Secure.getInt(preferences.context.getContentResolver(), Settings.Secure.TTS_DEFAULT_PITCH, 100)
			) / 100) == TextToSpeech.SUCCESS;
		}
		return result;
	}
	
	/**
	 * Below 100, the volume is stored as a fraction, so 40 becomes 0.4 (the string "0.4" in the
	 * HashMap). At 100 or above, the key is removed. Only the maps change, so this works without
	 * an engine and takes effect at the next speak.
	 */
	private boolean applyVolume() {
		broadcastStatus(14, toString());
		if (preferences.getVolume() < 100) {
			utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf((float)preferences.getVolume() / 100));
			speakParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, (float)preferences.getVolume() / 100);
		} else {
			if (utteranceParams.containsKey(TextToSpeech.Engine.KEY_PARAM_VOLUME)) {
				utteranceParams.remove(TextToSpeech.Engine.KEY_PARAM_VOLUME);
			}
			if (speakParams.containsKey(TextToSpeech.Engine.KEY_PARAM_VOLUME)) {
				speakParams.remove(TextToSpeech.Engine.KEY_PARAM_VOLUME);
			}
		}
		return true;
	}
	
	/**
	 * A negative stream removes the key from both maps. A stream of zero or more is stored as a
	 * string for the legacy map and as an int for the Bundle.
	 */
	private boolean applyStream() {
		broadcastStatus(14, toString());
		if (preferences.stream >= 0) {
			utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.toString(preferences.stream));
			speakParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, preferences.stream);
		} else {
			if (utteranceParams.containsKey(TextToSpeech.Engine.KEY_PARAM_STREAM)) {
				utteranceParams.remove(TextToSpeech.Engine.KEY_PARAM_STREAM);
			}
			if (speakParams.containsKey(TextToSpeech.Engine.KEY_PARAM_STREAM)) {
				speakParams.remove(TextToSpeech.Engine.KEY_PARAM_STREAM);
			}
		}
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	appContext = this;
        preferences = new TtsSettings(appContext);
    	broadcastStatus(0, "Success");
	}

	@Override
	public void onDestroy() {
		release();
    	broadcastStatus(16, "Success");
		super.onDestroy();
	}

	/**
	 * If applyLanguage fails, rate, pitch, volume, stream and the listener are all skipped and
	 * isReady stays false. Below API 15, the legacy completion listener is used instead of the
	 * progress listener.
	 */
	@Override
	public void onInit(int status) {
		initialized = status == TextToSpeech.SUCCESS;
		broadcastStatus(2, initialized ? "Success" : "Unsuccess");
		if (initialized) {
			if (applyLanguage()) {
				applyRate();
				applyPitch();
				applyVolume();
				applyStream();
				boolean listenerOK = false;
				if (engine != null) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						listenerOK = engine.setOnUtteranceCompletedListener(new LegacyUtteranceListener(this)) == TextToSpeech.SUCCESS;
					} else {
						listenerOK = engine.setOnUtteranceProgressListener(new TtsProgressListener(this)) == TextToSpeech.SUCCESS;
					}
				}
				broadcastStatus(4, listenerOK ? "Success" : "Unsuccess");
			}
		} else {
			// A failed init opens the install-data activity. The NEW_TASK flag is needed because
			// the activity starts from a service context.
			Intent install = new Intent();
			install.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (appContext != null) {
				appContext.startActivity(install);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        if (appContext == null) {
	        	appContext = this;
	        }
	        if (preferences == null) {
	        	preferences = new TtsSettings(appContext);
	        }
	        if (ACTION_PREFERENCES.equals(intent.getAction())) {
	        	if (intent != null) {
	        		// A snapshot of the settings before the change, so startEngine can compare the
	        		// incoming driver with the previous one.
	        		TtsSettings options = new TtsSettings(appContext);
	        		options.copyFrom(preferences);
	        		if (intent.hasExtra("TtsService.PREFERENCES")) {
						preferences.copyFrom(intent.getParcelableExtra("TtsService.PREFERENCES"));
		        		// If the engine restarts, onInit applies everything. Otherwise the
		        		// settings are applied now, and the && chain stops at the first failure,
		        		// so volume and stream are applied only after language, rate and pitch all
		        		// succeed.
		        		if (!startEngine(options.getDriver()) && applyLanguage() && applyRate() && applyPitch()) {
							applyVolume();
							applyStream();
		        		}
	        		} else if (intent.hasExtra("TtsService.DRIVER")) {
		        		preferences.setDriver(intent.getStringExtra("TtsService.DRIVER"));
	        			// When the driver is unchanged, startEngine returns false and nothing else
	        			// is applied.
	        			startEngine(options.getDriver());
	        		} else if (intent.hasExtra("TtsService.VOICE")) {
		        		preferences.setVoice(intent.getStringExtra("TtsService.VOICE"));
	        			if (engine != null) {
		        			applyLanguage();
	        			}
	        		} else if (intent.hasExtra("TtsService.RATE")) {
		        		preferences.setRate(intent.getIntExtra("TtsService.RATE", -1));
	        			if (engine != null) {
		        			applyRate();
	        			}
	        		} else if (intent.hasExtra("TtsService.PITCH")) {
		        		preferences.setPitch(intent.getIntExtra("TtsService.PITCH", -1));
	        			if (engine != null) {
		        			applyPitch();
	        			}
	        		} else if (intent.hasExtra("TtsService.VOLUME")) {
		        		// Volume and stream are applied even without an engine, since they only
		        		// change the parameter maps.
		        		preferences.setVolume(intent.getIntExtra("TtsService.VOLUME", -1));
		        		applyVolume();
	        		} else if (intent.hasExtra("TtsService.STREAM")) {
		        		preferences.stream = intent.getIntExtra("TtsService.STREAM", -1);
		        		applyStream();
	        		} else if (intent.hasExtra("TtsService.QUEUE")) {
		        		queueMode = intent.getIntExtra("TtsService.QUEUE", TextToSpeech.QUEUE_FLUSH);
	        		} else if (intent.hasExtra("TtsService.IGNORE")) {
						ignoreFlag = intent.getBooleanExtra("TtsService.IGNORE", false);
	        		}
	        	}
	        } else if (ACTION_CHECK.equals(intent.getAction())) {
        		// Statuses 10 to 12 report increasing readiness (created, initialized, language
        		// set), each with the settings string on success.
        		if (intent.getBooleanExtra("TtsService.IS_CREATED", false)) {
					broadcastStatus(10, engine != null ? toString() : "Unsuccess");
        		} else if (intent.getBooleanExtra("TtsService.IS_LOADED", false)) {
					broadcastStatus(11, engine != null && initialized ? toString() : "Unsuccess");
        		} else if (intent.getBooleanExtra("TtsService.IS_INITIALIZED", false)) {
					broadcastStatus(12, isReady() ? toString() : "Unsuccess");
        		} else if (intent.getBooleanExtra("TtsService.IS_SPEAKING", false)) {
					broadcastStatus(13, engine != null && (engine.isSpeaking() || silencing) ? "Success" : "Unsuccess");
        		}
	        } else if (ACTION_GET.equals(intent.getAction())) {
	        	if (intent.getBooleanExtra("TtsService.DRIVERS", false)) {
					ArrayList drivers = new ArrayList();
					if (engine != null) {
			            // The engine list can only be queried through an existing engine, so
			            // without one an empty list is broadcast.
			            for (TextToSpeech.EngineInfo driver : engine.getEngines()) {
			            	drivers.add(new NamedLabel(driver.name, driver.label));
			            }
			        }
			        broadcastList("TtsService.DRIVERS", drivers);
	        	} else if (intent.getBooleanExtra("TtsService.VOICES", false)) {
					broadcastList("TtsService.VOICES", getVoiceList());
	        	} else if (intent.getBooleanExtra("TtsService.QUEUE", false)) {
					if (appContext != null) {
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(ACTION_DATA).putExtra("TtsService.QUEUE", queueMode));
					}
	        	} else if (intent.getBooleanExtra("TtsService.IGNORE", false)) {
					if (appContext != null) {
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(ACTION_DATA).putExtra("TtsService.IGNORE", ignoreFlag));
					}
	        	}
	        } else if (ACTION_SPEAK.equals(intent.getAction())) {
        		// The extras are checked first and their values again after reading, because
        		// hasExtra passes even for a null value. A busy engine with ignoreFlag off drops
        		// the request without any broadcast.
        		if (
        				intent != null
        				&& intent.hasExtra("TtsService.TEXT")
        				&& intent.hasExtra("TtsService.UTTERANCE_ID")
        				&& isReady()
        				&& (ignoreFlag || !engine.isSpeaking())
        				) {
        			String text = intent.getStringExtra("TtsService.TEXT");
        			String id = intent.getStringExtra("TtsService.UTTERANCE_ID");
        			if (
        					isReady()
        					&& text != null
        					&& id != null
        					&& (ignoreFlag || !engine.isSpeaking())
        					) {
	    				// Below Lollipop, the id travels inside the HashMap. Below API 15, status
	    				// 5 is sent here, as the silence branch also does when it starts.
	    				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
		    				utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
		        			engine.speak(text, queueMode, utteranceParams);
		        			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
		        				broadcastStatus(5, id);
		        			}
	    				} else {
		    				speakParams.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
		        			engine.speak(text, queueMode, speakParams, id);
	    				}
        			}
        		}
	        } else if (ACTION_SILENCE.equals(intent.getAction())) {
        		if (
        				intent != null
        				&& intent.hasExtra("TtsService.MSEC")
        				&& intent.hasExtra("TtsService.UTTERANCE_ID")
        				&& isReady()
        				&& (ignoreFlag || !engine.isSpeaking())
        				) {
        			// A missing or non-positive duration defaults to 0 and the request is dropped.
        			int msec = intent.getIntExtra("TtsService.MSEC", 0);
        			String id = intent.getStringExtra("TtsService.UTTERANCE_ID");
        			if (
        					isReady()
        					&& msec > 0
        					&& id != null
        					&& (ignoreFlag || !engine.isSpeaking())
        					) {
	    				// a silent utterance that ends after the given delay
	    				silencing = true;
	    				broadcastStatus(5, id);
	    				// Runs on the service's handler after msec milliseconds, unless
	    				// stopSpeaking removes it first.
	    				handler.postDelayed(new SpeakDoneTask(this, id), msec);
	    			}
    			}
	        } else if (ACTION_STOP.equals(intent.getAction())) {
        		stopSpeaking();
        	}
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public String toString() {
		return preferences != null ? preferences.toString() : "Unknown";
	}

}
