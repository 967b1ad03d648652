/*
 * Stand-in for PocketSphinx's Java binding, which no registry serves here: only what the app's
 * RecognizerTask calls. The decoder's arguments, as PocketSphinx takes them on its command line.
 */
package edu.cmu.pocketsphinx;

import java.util.ArrayList;
import java.util.List;

public class Config {
	final List<String> args = new ArrayList<String>();

	public void setString(String key, String value) {
		args.add(key);
		args.add(value);
	}
}
