/*
 * Edits the sound preferences: an on/off checkbox, a volume list, an output stream list and a test
 * entry. onAttach fetches the application, and onCreate builds the volume choices and takes the
 * stream choices from the game settings' streamList. While resumed, each preference change is
 * written into the game settings and pushed straight to the application's SoundPlayer. The test
 * entry plays a random loaded sound.
 */
package com.oblenex.sapper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.Random;

public class SettingsSound extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	private Preference soundTest;
	private ListPreference soundStream, soundVolume;
	private CheckBoxPreference soundMode;
	private AnalyticsApplication application = null;
			
	private void refreshSummaries(){
		if (soundVolume.getValue() == null)	soundVolume.setValue("default");
		// Each '%' is doubled so that a percent label still shows its sign when the list formats
		// the summary.
		soundVolume.setSummary(soundVolume.getEntry().toString().replace("%", "%%"));
		// Volume, stream and the test entry are enabled only while sound is switched on.
		soundVolume.setEnabled(soundMode.isChecked());
		if (soundStream.getValue() == null){
			OptionList list = application.getGameSettings().streamList;
			int defaultIdx = SoundPlayer.defaultStreamType;
			// With no stored stream, the key of the streamList entry at
			// SoundPlayer.defaultStreamType becomes the value.
			soundStream.setValue(((defaultIdx<0||defaultIdx>=list.entries.size()) ? null : (OptionEntry)list.entries.get(defaultIdx)).key);
		}
		soundStream.setSummary(soundStream.getEntry());
		soundStream.setEnabled(soundMode.isChecked());
		
		this.soundTest.setEnabled(soundMode.isChecked());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		application = (AnalyticsApplication) activity.getApplication();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_sound);
		
		soundMode = (CheckBoxPreference) findPreference(getString(R.string.key_sound_mode));
		soundMode.setChecked(application.getGameSettings().soundEnabled);
		
		// Index 0 is the "default" choice; index i from 1 to 19 stores (i-1)*5+5, which equals 5i,
		// so the values run 5, 10, ... 95, with labels from the percent format string.
		String[] percentList = new String[20];
		String[] percentText = new String[20];
		percentList[0] = "default";
		percentText[0] = getString(R.string.settings_default_entry);
		for(int i=1; i<20; i++){
			percentList[i] = String.valueOf((i-1)*5+5);
			percentText[i] = getString(R.string.settings_percent_entry, (i-1)*5+5);
		}
			
		soundVolume = (ListPreference) findPreference(getString(R.string.key_sound_volume));
		soundVolume.setEntryValues(percentList);
		soundVolume.setEntries(percentText);
		
		// Entry values are streamList's keys and entry texts are its labels, both arrays sized to
		// its entry count.
		String[] streamEntries = (String[])
				application.getGameSettings().streamList
				.getKeys().toArray(new String[application.getGameSettings().streamList.entries.size()]);
		String[] streamTexts = (String[])
				application.getGameSettings().streamList
				.getLabels().toArray(new String[application.getGameSettings().streamList.entries.size()]);
		
		soundStream = (ListPreference) findPreference(getString(R.string.key_sound_stream));
		soundStream.setEntryValues(streamEntries);
		soundStream.setEntries(streamTexts);
		
		soundTest = findPreference(getString(R.string.key_sound_test));
		soundTest.setOnPreferenceClickListener(this);
		
	}
	
	@Override
	public void onDestroy() { super.onDestroy(); }

	@Override
	public void onPause() {
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference.getKey().equals(getString(R.string.key_sound_test))){
			SoundPlayer player = application.getSoundPlayer();
			// Plays only when the player is enabled, allowed to play and has at least one loaded
			// sound; nextInt(size) picks an index from 0 to size-1.
			if(player.enabled&&player.playEnabled&&player.loadedIds.size()!=0){
				Random rand = new Random();
				player.playLoadedSound(player.loadedIds.valueAt(rand.nextInt(player.loadedIds.size())));
			}
		}
		// Returning false leaves the click to the default preference handling.
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		refreshSummaries();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(getString(R.string.key_sound_mode).equals(key)){
			application.getGameSettings().soundEnabled = soundMode.isChecked();
			// The change reaches the SoundPlayer at once, not only the stored settings.
			application.getSoundPlayer().setEnabled(application.getGameSettings().soundEnabled);
		} else if(getString(R.string.key_sound_volume).equals(key)){
			String value = soundVolume.getValue();
			// "default" or an unparsable value becomes -1, and the same value goes to both sound
			// and music volume.
			application.getGameSettings().soundVolume = "default".equals(value) ?
					-1 : IntParser.parseIntOrDefault(value, -1);
			application.getSoundPlayer().setSoundVolume(application.getGameSettings().soundVolume);
			application.getSoundPlayer().setMusicVolume(application.getGameSettings().soundVolume);
		} else if(getString(R.string.key_sound_stream).equals(key)){
			String value = soundStream.getValue();
			// The stream is stored as an index into streamList, the same indexing that
			// refreshSummaries uses for its default.
			application.getGameSettings().soundStreamType = application.getGameSettings().streamList
					.indexOf(value, SoundPlayer.defaultStreamType);
			application.getSoundPlayer().setStreamType(application.getGameSettings().soundStreamType);
		}
		refreshSummaries();
	}

}
