/*
 * Edits the board cell-size preferences: one shared size, one size for each level (trainee,
 * beginner, intermediate, expert), and a checkbox choosing between them. onAttach fetches the
 * application before onCreate needs its game settings, and onCreate fills every list with the same
 * choices. While resumed, the fragment listens for preference changes, copies each new value into
 * the application's game settings as an integer, and refreshes summaries and enabled states.
 */
package com.oblenex.sapper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

public class SettingsField extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference allCellSize, traineeCellSize, beginnerCellSize, 
			intermediateCellSize, expertCellSize;
	private CheckBoxPreference copyCellSize;
	private AnalyticsApplication application = null;
	
	/**
	 * Fills a missing value with "default" and shows the chosen entry's label as the summary. The
	 * shared list is enabled only when the checkbox is checked, and the four level lists only when
	 * it is not.
	 */
	private void refreshSummaries(){
		if (allCellSize.getValue() == null)
			allCellSize.setValue("default");
		allCellSize.setSummary(allCellSize.getEntry());
		allCellSize.setEnabled(copyCellSize.isChecked());
		
		if (traineeCellSize.getValue() == null)
			traineeCellSize.setValue("default");
		traineeCellSize.setSummary(traineeCellSize.getEntry());
		traineeCellSize.setEnabled(!copyCellSize.isChecked());
		
		if (beginnerCellSize.getValue() == null)
			beginnerCellSize.setValue("default");
		beginnerCellSize.setSummary(beginnerCellSize.getEntry());
		beginnerCellSize.setEnabled(!copyCellSize.isChecked());
		
		if (intermediateCellSize.getValue() == null)
			intermediateCellSize.setValue("default");
		intermediateCellSize.setSummary(intermediateCellSize.getEntry());
		intermediateCellSize.setEnabled(!copyCellSize.isChecked());
		
		if (expertCellSize.getValue() == null)
			expertCellSize.setValue("default");
		expertCellSize.setSummary(expertCellSize.getEntry());
		expertCellSize.setEnabled(!copyCellSize.isChecked());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Must run before onCreate, which reads the game settings through this field.
		application = (AnalyticsApplication) activity.getApplication();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be added from the resource before findPreference can return the
		// lists set up below.
		addPreferencesFromResource(R.xml.settings_field);
		
		// Index 0 is the "default" choice, and indices 1 to 91 hold size i+10, so the list runs
		// from 11 to 101.
		String[] square_sizes = new String[92];
		String[] square_labels = new String[92];
		square_sizes[0] = "default";
		square_labels[0] = getString(R.string.settings_default_entry);
		for(int i=1; i<92; i++){
			square_sizes[i] = String.valueOf(i+10);
			square_labels[i] = String.valueOf(i+10);
		}
		
		allCellSize = (ListPreference) findPreference(getString(R.string.key_all_cell_size));
		allCellSize.setEntries(square_labels);
		allCellSize.setEntryValues(square_sizes);
		
		copyCellSize = (CheckBoxPreference) findPreference(getString(R.string.key_copy_cell_size));
		// The checkbox starts from isCustomLevel in the game settings.
		copyCellSize.setChecked(application.getGameSettings().isCustomLevel);
		
		traineeCellSize = (ListPreference) findPreference(getString(R.string.key_trainee_cell_size));
		// The title and dialog title are built from shared format strings with the level name
		// filled in.
		traineeCellSize.setTitle(getString(R.string.settings_level_cell_size_title, getString(R.string.trainee)));
		traineeCellSize.setDialogTitle(getString(R.string.settings_level_cell_size_dialog, getString(R.string.trainee)));
		traineeCellSize.setEntries(square_labels);
		traineeCellSize.setEntryValues(square_sizes);
		
		beginnerCellSize = (ListPreference) findPreference(getString(R.string.key_beginner_cell_size));
		beginnerCellSize.setTitle(getString(R.string.settings_level_cell_size_title, getString(R.string.beginner)));
		beginnerCellSize.setDialogTitle(getString(R.string.settings_level_cell_size_dialog, getString(R.string.beginner)));
		beginnerCellSize.setEntries(square_labels);
		beginnerCellSize.setEntryValues(square_sizes);
		
		intermediateCellSize = (ListPreference) findPreference(getString(R.string.key_intermediate_cell_size));
		intermediateCellSize.setTitle(getString(R.string.settings_level_cell_size_title, getString(R.string.intermediate)));
		intermediateCellSize.setDialogTitle(getString(R.string.settings_level_cell_size_dialog, getString(R.string.intermediate)));
		intermediateCellSize.setEntries(square_labels);
		intermediateCellSize.setEntryValues(square_sizes);
		
		expertCellSize = (ListPreference) findPreference(getString(R.string.key_expert_cell_size));
		expertCellSize.setTitle(getString(R.string.settings_level_cell_size_title, getString(R.string.expert)));
		expertCellSize.setDialogTitle(getString(R.string.settings_level_cell_size_dialog, getString(R.string.expert)));
		expertCellSize.setEntries(square_labels);
		expertCellSize.setEntryValues(square_sizes);
	}
	
	@Override
	public void onPause() {
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		// Refreshed on every resume, so summaries and enabled states match the current values.
		refreshSummaries();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each key updates one field of the game settings; any other key changes nothing but still
		// refreshes the summaries.
		if(getString(R.string.key_copy_cell_size).equals(key)){
			application.getGameSettings().isCustomLevel = copyCellSize.isChecked();
		} else if(getString(R.string.key_all_cell_size).equals(key)){
			String value = allCellSize.getValue();
			// Both "default" and unparsable text become 40, so "25" gives 25 and "default" gives
			// 40.
			application.getGameSettings().customSize = "default".equals(value) ?
					40 : IntParser.parseIntOrDefault(value, 40);
		} else if(getString(R.string.key_trainee_cell_size).equals(key)){
			String value = traineeCellSize.getValue();
			application.getGameSettings().traineeSize = "default".equals(value) ?
					40 : IntParser.parseIntOrDefault(value, 40);
		} else if(getString(R.string.key_beginner_cell_size).equals(key)){
			String value = beginnerCellSize.getValue();
			application.getGameSettings().beginnerSize = "default".equals(value) ?
					40 : IntParser.parseIntOrDefault(value, 40);
		} else if(getString(R.string.key_intermediate_cell_size).equals(key)){
			String value = intermediateCellSize.getValue();
			application.getGameSettings().intermediateSize = "default".equals(value) ?
					40 : IntParser.parseIntOrDefault(value, 40);
		} else if(getString(R.string.key_expert_cell_size).equals(key)){
			String value = expertCellSize.getValue();
			application.getGameSettings().expertSize = "default".equals(value) ?
					40 : IntParser.parseIntOrDefault(value, 40);
		}
		refreshSummaries();
	}

}
