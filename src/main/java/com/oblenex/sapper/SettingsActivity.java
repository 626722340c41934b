/*
 * Hosts the settings screens as preference headers from the settings_headers resource, and lets
 * only fragments named in those headers be launched. Activity results go on to the SettingsTts
 * fragment found under fragmentId.
 */
package com.oblenex.sapper;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {

	public int fragmentId = -1;
	
	@Override
	protected boolean isValidFragment(String fragmentName) {
		List<Header> headerList = new ArrayList<Header>();
		// Loads the same resource as onBuildHeaders, so the check matches the headers shown.
		loadHeadersFromResource(R.xml.settings_headers, headerList);
		for(Header header : headerList)
			if(fragmentName.equals(header.fragment)) return true;
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Fragment fragment = getFragmentManager().findFragmentById(fragmentId);
		// Results are dropped unless the fragment under fragmentId is a SettingsTts.
		if(fragment instanceof SettingsTts && fragment != null)
			((SettingsTts)fragment).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBuildHeaders(List<Header> target){
		loadHeadersFromResource(R.xml.settings_headers, target);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){		
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.activity_title, getString(R.string.settings_title)));
	}

}
