package br.com.daldavia.handsfreemusiclite.gui;

import android.os.Bundle;
import android.preference.Preference;

import br.com.daldavia.handsfreemusiclite.R;
import br.com.daldavia.handsfreemusiclite.imgproc.BitmapWorkerTask;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The three switches that aux/PreferencesRetriever reads, saved under its keys. The thumbnail
 * switch also turns the thumbnail cache on and off.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		findPreference("keyPrefAlbumThumbnails").setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						if ((Boolean) newValue)
							BitmapWorkerTask.enableBitmapCache();
						else
							BitmapWorkerTask.disableBitmapCache();
						return true;
					}
				});
	}
}
