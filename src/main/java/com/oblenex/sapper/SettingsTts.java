/*
 * A settings screen for text-to-speech and blind-mode preferences. onCreate builds the choice
 * lists for each list preference, disables the TTS controls, registers a TtsStatusReceiver for
 * TtsService status and data broadcasts, and asks for the service status when blind mode is off.
 * onResume starts listening for shared-preference changes and refreshes the summaries, and onPause
 * stops listening. Each change is written into the game settings' settingsStore and forwarded
 * through SpeechController, followed by a spoken "updating" message. The test preference starts or
 * stops a spoken sample, depending on the test flags.
 */
package com.oblenex.sapper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

public class SettingsTts extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate; onCreate, onResume and
     * the change listener all read game settings through it.
     */
    AnalyticsApplication analyticsApplication;

    /**
     * All preference references are looked up once in onCreate, after the XML is loaded.
     */
    private ListPreference blindModePref;
    ListPreference ttsDriverPref;
    ListPreference ttsVoicePref;
    ListPreference ttsVolumePref;
    ListPreference ttsRatePref;
    ListPreference ttsPitchPref;
    ListPreference ttsStreamPref;
    Preference ttsTestPref;

    /**
     * Registered with the local broadcast manager in onCreate and unregistered in onDestroy; both
     * use the application context so the pair matches.
     */
    private BroadcastReceiver ttsReceiver = null;
    /**
     * Utterance id passed with the test phrase so the spoken sample can be told apart from other
     * speech.
     */
    String testCommand = null;

    boolean settingsChanged = false;
    boolean pendingUpdate = false;
    boolean reloadNeeded = false;

    /**
     * onPreferenceClick acts only when testEnabled is true and testInProgress is false;
     * testSpeaking then picks between starting the sample and stopping speech.
     */
    boolean testEnabled = false;
    boolean testSpeaking = false;
    boolean testInProgress = false;

    /**
     * Scratch lists reused for every preference in onCreate and cleared before each use; toArray
     * copies their contents into a new array, so later reuse does not change earlier preferences.
     */
    ArrayList entryValues = new ArrayList();
    ArrayList entryLabels = new ArrayList();



    /**
     * Always refreshes the blind-mode summary; the TTS preferences are defaulted and summarised
     * only when sendPrefs is true, which onResume passes as the blind-mode flag and the blind-mode
     * change branch passes as false.
     */
    final void refreshSummaries(boolean sendPrefs) {
        if (blindModePref.getValue() == null) {
                // Blind-mode values start at -1, so index 1 selects the value "0".
                blindModePref.setValueIndex(1);
        }
        // The summaries array is indexed by the position of the selected value, so it must list
        // its items in the same order as the entries; for example, value "0" picks summary 1.
        blindModePref.setSummary(getResources().getStringArray(R.array.settings_blind_mode_summaries)[
                blindModePref.findIndexOfValue(
                    blindModePref.getValue())]);

        if (sendPrefs) {
            // Driver and voice are also reset when the stored value is not among the current
            // entries, because onCreate gives them only the single "default" choice.
            if (ttsDriverPref.getValue() == null
                    || ttsDriverPref.findIndexOfValue(ttsDriverPref.getValue()) < 0) {
                ttsDriverPref.setValue("default");
            }
            ttsDriverPref.setSummary(ttsDriverPref.getEntry());

            if (ttsVoicePref.getValue() == null
                    || ttsVoicePref.findIndexOfValue(ttsVoicePref.getValue()) < 0) {
                ttsVoicePref.setValue("default");
            }
            ttsVoicePref.setSummary(ttsVoicePref.getEntry());

            if (ttsVolumePref.getValue() == null) {
                ttsVolumePref.setValue("default");
            }
            // ListPreference formats its summary with the selected entry, so a literal "%" in a
            // label such as "50%" is doubled to "50%%" and shows as "50%".
            ttsVolumePref.setSummary(ttsVolumePref.getEntry().toString().replace("%", "%%"));

            if (ttsRatePref.getValue() == null) {
                ttsRatePref.setValue("default");
            }
            ttsRatePref.setSummary(ttsRatePref.getEntry().toString().replace("%", "%%"));

            if (ttsPitchPref.getValue() == null) {
                ttsPitchPref.setValue("default");
            }
            ttsPitchPref.setSummary(ttsPitchPref.getEntry().toString().replace("%", "%%"));

            if (ttsStreamPref.getValue() == null) {
                ttsStreamPref.setValue("default");
            }
            ttsStreamPref.setSummary(ttsStreamPref.getEntry());
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed on unfiltered, and TtsService.handleCheckResult decides what to
        // do from the request code.
        TtsService.handleCheckResult(requestCode, resultCode, data);
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Remember our application
        analyticsApplication = (AnalyticsApplication)activity.getApplication();

        // Remember our fragmentId
        ((SettingsActivity)activity).fragmentId = getId();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings_tts);

        // Initialize our preferences
        blindModePref = (ListPreference)findPreference(getString(R.string.key_blind_mode));
        blindModePref.setEntries(R.array.settings_blind_mode_entries);
        entryValues.clear();
        // Values start from -1
        for (int i = 0; i < blindModePref.getEntries().length; i++) {
            entryValues.add(String.valueOf(i - 1));
        }
        blindModePref.setEntryValues((CharSequence[])entryValues.toArray(
                new String[entryValues.size()]));

        // Driver and voice start with only a "default" choice and stay disabled until something
        // else enables them.
        entryValues.clear();
        entryLabels.clear();
        entryValues.add("default");
        entryLabels.add(getString(R.string.settings_tts_driver_default_entry));
        ttsDriverPref = (ListPreference)findPreference(getString(R.string.key_tts_driver));
        ttsDriverPref.setEntryValues((CharSequence[])entryValues.toArray(
                new String[entryValues.size()]));
        ttsDriverPref.setEntries((CharSequence[])entryLabels.toArray(
                new String[entryLabels.size()]));
        ttsDriverPref.setEnabled(false);

        entryValues.clear();
        entryLabels.clear();
        entryValues.add("default");
        entryLabels.add(getString(R.string.settings_tts_voice_default_entry));
        ttsVoicePref = (ListPreference)findPreference(getString(R.string.key_tts_voice));
        ttsVoicePref.setEntryValues((CharSequence[])entryValues.toArray(
                new String[entryValues.size()]));
        ttsVoicePref.setEntries((CharSequence[])entryLabels.toArray(
                new String[entryLabels.size()]));
        ttsVoicePref.setEnabled(false);

        entryValues.clear();
        entryLabels.clear();
        entryValues.add("default");
        entryLabels.add(getString(R.string.settings_default_entry));
        // Volume offers "default" plus 5 to 100 in steps of 5, which makes 21 choices, each
        // labelled through the percent format string.
        for (int i = 5; i <= 100; i += 5) {
            entryValues.add(String.valueOf(i));
            entryLabels.add(getString(R.string.settings_percent_entry, i));
        }
        ttsVolumePref = (ListPreference)findPreference(getString(R.string.key_tts_volume));
        ttsVolumePref.setEntryValues((CharSequence[])entryValues.toArray(
                new String[entryValues.size()]));
        ttsVolumePref.setEntries((CharSequence[])entryLabels.toArray(
                new String[entryLabels.size()]));
        ttsVolumePref.setEnabled(false);

        entryValues.clear();
        entryLabels.clear();
        entryValues.add("default");
        entryLabels.add(getString(R.string.settings_default_entry));
        // Rate offers "default" plus 10 to 300 in steps of 10, which makes 31 choices.
        for (int i = 10; i <= 300; i += 10) {
            entryValues.add(String.valueOf(i));
            entryLabels.add(getString(R.string.settings_percent_entry, i));
        }
        ttsRatePref = (ListPreference)findPreference(getString(R.string.key_tts_rate));
        ttsRatePref.setEntryValues((CharSequence[])entryValues.toArray(
                new String[entryValues.size()]));
        ttsRatePref.setEntries((CharSequence[])entryLabels.toArray(
                new String[entryLabels.size()]));
        ttsRatePref.setEnabled(false);

        entryValues.clear();
        entryLabels.clear();
        entryValues.add("default");
        entryLabels.add(getString(R.string.settings_default_entry));
        // Pitch uses the same 10 to 300 range as rate.
        for (int i = 10; i <= 300; i += 10) {
            entryValues.add(String.valueOf(i));
            entryLabels.add(getString(R.string.settings_percent_entry, i));
        }
        ttsPitchPref = (ListPreference)findPreference(getString(R.string.key_tts_pitch));
        ttsPitchPref.setEntryValues((CharSequence[])entryValues.toArray(
                new String[entryValues.size()]));
        ttsPitchPref.setEntries((CharSequence[])entryLabels.toArray(
                new String[entryLabels.size()]));
        ttsPitchPref.setEnabled(false);

        entryValues.clear();
        entryLabels.clear();
        entryValues.add("default");
        entryLabels.add(getString(R.string.settings_default_entry));
        // Keys and labels come from the same stream list and are appended in the same order, so
        // each label stays paired with its key by position.
        entryValues.addAll(analyticsApplication.getGameSettings().streamList.getKeys());
        entryLabels.addAll(analyticsApplication.getGameSettings().streamList.getLabels());
        ttsStreamPref = (ListPreference)findPreference(getString(R.string.key_tts_stream));
        ttsStreamPref.setEntryValues((CharSequence[])entryValues.toArray(
                new String[entryValues.size()]));
        ttsStreamPref.setEntries((CharSequence[])entryLabels.toArray(
                new String[entryLabels.size()]));
        ttsStreamPref.setEnabled(false);

        ttsTestPref = findPreference(getString(R.string.key_tts_test));
        ttsTestPref.setOnPreferenceClickListener(this);
        ttsTestPref.setEnabled(false);

        // Create the TTS status receiver
        ttsReceiver = new TtsStatusReceiver(this);

        // Activate the TTS status receiver
        IntentFilter preferencesRelatedIntent = new IntentFilter();
        preferencesRelatedIntent.addAction(TtsService.ACTION_STATUS);
        preferencesRelatedIntent.addAction(TtsService.ACTION_DATA);

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(ttsReceiver, preferencesRelatedIntent);

        // Requesting TTS status...
        if (!analyticsApplication.getGameSettings().blindMode) {
            SpeechController.sendCheckFlag(getActivity().getApplicationContext(),
                    "TtsService.IS_CREATED");
        }
    }



    @Override
    public void onDestroy() {
        // Stops a test sample that is still speaking so it does not outlive the screen, then
        // unregisters the receiver before the fragment is destroyed.
        if (testSpeaking) {
            SpeechController.stopSpeaking(getActivity().getApplicationContext());
        }

        // Close receivers
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .unregisterReceiver(ttsReceiver);

        super.onDestroy();
    }



    @Override
    public void onPause() {
        SharedPreferences settings = getPreferenceManager().getSharedPreferences();
        // Pairs with the registration in onResume, so changes are only handled while the fragment
        // is in the foreground.
        settings.unregisterOnSharedPreferenceChangeListener(this);

        super.onPause();
    }



    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals(getString(R.string.key_tts_test))) {
            // Hear the currently selected settings
            if (testEnabled && !testInProgress) {
                // Set before speaking or stopping, so further presses are ignored while
                // testInProgress stays true.
                testInProgress = true;

                if (!testSpeaking) {
                    // While no test phrase is spoken, the game name is spoken under the id kept in
                    // testCommand; otherwise the press stops it.
                    testCommand = "test_tts";
                    SpeechController.speakWithId(getActivity().getApplicationContext(),
                            getString(R.string.game_name), testCommand);
                } else {
                    SpeechController.stopSpeaking(getActivity().getApplicationContext());
                }
            }
        }

        // Returning false leaves the preference's default click handling in place.
        return false;
    }



    @Override
    public void onResume() {
        super.onResume();

        // Register to changes
        SharedPreferences settings = getPreferenceManager().getSharedPreferences();
        // Registration comes before the refresh, so any value that refreshSummaries resets and
        // persists is also reported to onSharedPreferenceChanged.
        settings.registerOnSharedPreferenceChangeListener(this);

        // Refresh
        refreshSummaries(analyticsApplication.getGameSettings().blindMode);
    }



    @Override
    public void onSharedPreferenceChanged(SharedPreferences settings, String key) {
        // The screen-reader state is read before accessibilityState is overwritten, so old and new
        // can be compared; a value that cannot be parsed becomes 0.
        if (getString(R.string.key_blind_mode).equals(key)) {
            boolean isOldScreenReaderEnabled = analyticsApplication.getGameSettings()
                    .isScreenReaderEnabled();
            int accessibilityState = IntParser.parseIntOrDefault(
                    blindModePref.getValue(), 0);
            analyticsApplication.getGameSettings().accessibilityState = accessibilityState;
            // Blind mode is set to the opposite of the new screen-reader state.
            analyticsApplication.getGameSettings()
                    .setBlindMode(!analyticsApplication.getGameSettings().isScreenReaderEnabled());

            // Screen reader going from on to off turns blind mode on and stops TTS; going from off
            // to on sends the whole settings store; with no change, only the blind-mode summary is
            // refreshed.
            if (isOldScreenReaderEnabled && analyticsApplication.getGameSettings().blindMode) {
                SpeechController.stopTts(getActivity().getApplicationContext());
            } else if (!isOldScreenReaderEnabled && !analyticsApplication.getGameSettings().blindMode) {
                SpeechController.sendSettings(getActivity().getApplicationContext(),
                                analyticsApplication.getGameSettings().settingsStore);
            } else {
                refreshSummaries(false);
            }
        } else if (getString(R.string.key_tts_driver).equals(key)) {
            String value = ttsDriverPref.getValue();
            // "default" is stored and sent as TtsService.NO_DRIVER instead of the literal string.
            if ("default".equals(value)) {
                value = TtsService.NO_DRIVER;
            }
            analyticsApplication.getGameSettings().settingsStore.setDriver(value);
            SpeechController.sendStringExtra(getActivity().getApplicationContext(),
                    "TtsService.DRIVER", value);
        } else if (getString(R.string.key_tts_voice).equals(key)) {
            String value = ttsVoicePref.getValue();
            if ("default".equals(value)) {
                value = TtsService.NO_VOICE;
            }
            analyticsApplication.getGameSettings().settingsStore.setVoice(value);
            SpeechController.sendStringExtra(getActivity().getApplicationContext(),
                    "TtsService.VOICE", value);
        } else if (getString(R.string.key_tts_rate).equals(key)) {
            String value = ttsRatePref.getValue();
            // -1 stands for the default rate and is also the fallback for a value that cannot be
            // parsed; for example, "150" gives 150 and "default" gives -1.
            int rate = -1;
            if (!"default".equals(value)) {
                rate = IntParser.parseIntOrDefault(value, -1);
            }
            analyticsApplication.getGameSettings().settingsStore.setRate(rate);
            SpeechController.sendIntExtra(getActivity().getApplicationContext(),
                    "TtsService.RATE", rate);
        } else if (getString(R.string.key_tts_pitch).equals(key)) {
            String value = ttsPitchPref.getValue();
            // Same mapping as rate: "default" or an unparsable value gives -1.
            int pitch = -1;
            if (!"default".equals(value)) {
                pitch = IntParser.parseIntOrDefault(value, -1);
            }
            analyticsApplication.getGameSettings().settingsStore.setPitch(pitch);
            SpeechController.sendIntExtra(getActivity().getApplicationContext(),
                    "TtsService.PITCH", pitch);
        } else if (getString(R.string.key_tts_volume).equals(key)) {
            String value = ttsVolumePref.getValue();
            // Same mapping as rate: "default" or an unparsable value gives -1.
            int volume = -1;
            if (!"default".equals(value)) {
                volume = IntParser.parseIntOrDefault(value, -1);
            }
            analyticsApplication.getGameSettings().settingsStore.setVolume(volume);
            SpeechController.sendIntExtra(getActivity().getApplicationContext(),
                    "TtsService.VOLUME", volume);
        } else if (getString(R.string.key_tts_stream).equals(key)) {
            String value = ttsStreamPref.getValue();
            // The stream is stored and sent as the key's position in the stream list, with -1
            // passed as the result when the key is not found.
            int stream = analyticsApplication.getGameSettings().streamList.indexOf(value, -1);
            analyticsApplication.getGameSettings().settingsStore.stream = stream;
            SpeechController.sendIntExtra(getActivity().getApplicationContext(),
                    "TtsService.STREAM", stream);
        }

        // Runs after every key, including the blind-mode branch and any key not matched above.
        SpeechController.speakResource(getActivity().getApplicationContext(),
                R.string.settings_tts_updating);
    }



}
