package br.com.daldavia.handsfreemusiclite.sphinx;

import android.os.Bundle;

/**
 * Receives what the recognizer hears: partial and final results carry the hypothesis under "hyp",
 * partial ones also its score under "hypScore".
 */
public interface RecognitionListener {
	public void onPartialResults(Bundle b);

	public void onResults(Bundle b);

	public void onError(int err);
}
