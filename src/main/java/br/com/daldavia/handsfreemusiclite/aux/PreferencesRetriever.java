/*
 * Reads boolean settings from the default shared preferences, with one static method per key. The
 * preferences are fetched anew on each call, so the latest stored value is returned.
 */
package br.com.daldavia.handsfreemusiclite.aux;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesRetriever {
	public static boolean getThumbnailStatus(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				context);
		
		// Thumbnails default to on when the key has never been stored; the other settings default
		// to off.
		return prefs.getBoolean("keyPrefAlbumThumbnails", true);
	}
	
	public static boolean getAlwaysOnVoiceCommandsStatus(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				context);
		
		return prefs.getBoolean("keyPrefAutoEnableVoiceCmds", false);
	}
	
	public static boolean getCompatibilityModeStatus(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				context);
		
		return prefs.getBoolean("keyPrefVoiceTroubleshoot", false);
	}
	
	/**
	 * Each key string must match the one used when the value is saved, otherwise the default is
	 * returned.
	 */
	public static boolean getRepeatMusicStatus(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				context);
		
		return prefs.getBoolean("keyRepeatMusicStatus", false);
	}
	
	public static boolean getRandomMusicsStatus(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				context);
		
		return prefs.getBoolean("keyRandomMusicsStatus", false);
	}
}
