package com.oblenex.sapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;

import java.util.ArrayList;

/**
 * Drives the speech settings screen from the answers of TtsService: status codes (see
 * TtsProgressListener and TtsService) and the lists of engines and voices.
 */
final class TtsStatusReceiver extends BroadcastReceiver
{
	final SettingsTts fragment;

	TtsStatusReceiver(SettingsTts fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if (fragment.getActivity() == null)
			return;
		if (TtsService.ACTION_DATA.equals(intent.getAction()))
		{
			if (intent.hasExtra("TtsService.DRIVERS"))
				fillList(fragment.ttsDriverPref, R.string.settings_tts_driver_default_entry,
					intent.getParcelableArrayListExtra("TtsService.DRIVERS"));
			else if (intent.hasExtra("TtsService.VOICES"))
				fillList(fragment.ttsVoicePref, R.string.settings_tts_voice_default_entry,
					intent.getParcelableArrayListExtra("TtsService.VOICES"));
			return;
		}
		String info = intent.getStringExtra("TtsService.INFO");
		boolean success = !"Unsuccess".equals(info);
		boolean test = info != null && info.equals(fragment.testCommand);
		switch (intent.getIntExtra("TtsService.STATUS", -1))
		{
		case 1: // a new engine is being started: its voices must be asked for again
			fragment.reloadNeeded = fragment.testEnabled;
			break;
		case 4: // the engine is initialized and speaks
		case 10: // answer to IS_CREATED
		case 12: // answer to IS_INITIALIZED
			if (success)
				engineReady();
			break;
		case 5: // the test phrase is being spoken: a second press stops it
			if (test)
			{
				fragment.testSpeaking = true;
				fragment.testInProgress = false;
			}
			break;
		case 6: // stopped (a stop may name no utterance)
			if (test || info == null)
			{
				fragment.testSpeaking = false;
				fragment.testInProgress = false;
			}
			break;
		case 7: // done
		case 8: // error
			if (test)
			{
				fragment.testSpeaking = false;
				fragment.testInProgress = false;
			}
			break;
		default:
			break;
		}
	}

	// Enables the speech preferences and asks the service for its engines and the engine for its
	// voices, once, and again after the engine was changed.
	private void engineReady()
	{
		if (fragment.testEnabled && !fragment.reloadNeeded)
			return;
		Context context = fragment.getActivity().getApplicationContext();
		if (!fragment.testEnabled)
		{
			fragment.testEnabled = true;
			fragment.ttsDriverPref.setEnabled(true);
			fragment.ttsVoicePref.setEnabled(true);
			fragment.ttsVolumePref.setEnabled(true);
			fragment.ttsRatePref.setEnabled(true);
			fragment.ttsPitchPref.setEnabled(true);
			fragment.ttsStreamPref.setEnabled(true);
			fragment.ttsTestPref.setEnabled(true);
			SpeechController.sendGetFlag(context, "TtsService.DRIVERS");
		}
		fragment.reloadNeeded = false;
		TtsService.requestVoiceData(fragment.getActivity(),
			fragment.analyticsApplication.getGameSettings().settingsStore);
	}

	// "default" first, then each name with its label.
	private void fillList(ListPreference preference, int defaultLabel, ArrayList list)
	{
		fragment.entryValues.clear();
		fragment.entryLabels.clear();
		fragment.entryValues.add("default");
		fragment.entryLabels.add(fragment.getString(defaultLabel));
		if (list != null)
			for (Object item : list)
			{
				fragment.entryValues.add(((NamedLabel)item).name);
				fragment.entryLabels.add(((NamedLabel)item).label);
			}
		preference.setEntryValues((CharSequence[])fragment.entryValues.toArray(new String[fragment.entryValues.size()]));
		preference.setEntries((CharSequence[])fragment.entryLabels.toArray(new String[fragment.entryLabels.size()]));
		fragment.refreshSummaries(true);
	}
}
