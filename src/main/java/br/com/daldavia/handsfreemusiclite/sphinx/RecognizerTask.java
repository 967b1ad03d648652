package br.com.daldavia.handsfreemusiclite.sphinx;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;

import br.com.daldavia.handsfreemusiclite.service.HandsFreeService;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.Hypothesis;

/**
 * Listens to the microphone and decodes it with PocketSphinx, on the thread that runs it. start()
 * opens an utterance, stop() closes it with a final result, shutdown() ends run(). The decoder is
 * made, used and freed on that one thread; the other methods only leave it a request.
 */
public class RecognizerTask implements Runnable {

	private static final int SAMPLE_RATE = 16000;
	// Samples read and decoded at a time
	private static final int CHUNK_SIZE = 1024;

	private enum Request { NONE, START, STOP, SHUTDOWN }

	private Request request = Request.NONE;

	private RecognitionListener listener;

	private final Config config = new Config();

	public RecognizerTask() {
		// The models that HandsFreeService copies from the assets
		String path = HandsFreeService.getFilesPath();
		config.setString("-hmm", path + "hmm/en_US");
		config.setString("-dict", path + "lm/en_US/commands.dic");
		config.setString("-lm", path + "lm/en_US/commands.lm");
		config.setString("-samprate", String.valueOf(SAMPLE_RATE));
		config.setString("-logfn", "/dev/null");
	}

	public void setRecognitionListener(RecognitionListener listener) {
		this.listener = listener;
	}

	public void start() {
		post(Request.START);
	}

	public void stop() {
		post(Request.STOP);
	}

	public void shutdown() {
		post(Request.SHUTDOWN);
	}

	private synchronized void post(Request r) {
		// A shutdown is never overwritten.
		if (request != Request.SHUTDOWN)
			request = r;
		notifyAll();
	}

	private synchronized Request take(boolean wait) throws InterruptedException {
		while (wait && request == Request.NONE)
			wait();
		Request r = request;
		if (r != Request.SHUTDOWN)
			request = Request.NONE;
		return r;
	}

	@Override
	public void run() {
		Decoder decoder;
		try {
			decoder = new Decoder(config);
		} catch (RuntimeException e) {
			listener.onError(AudioRecord.ERROR);
			return;
		}

		AudioRecord audio = null;
		short[] buffer = new short[CHUNK_SIZE];
		String lastHyp = null;
		try {
			while (true) {
				// Idle, it sleeps until a request comes; listening, it only looks for one.
				Request r = take(audio == null);
				if (r == Request.SHUTDOWN)
					break;
				if (r == Request.START && audio == null) {
					audio = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
							CHUNK_SIZE * 8);
					audio.startRecording();
					decoder.startUtt();
					lastHyp = null;
				} else if (r == Request.STOP && audio != null) {
					Hypothesis hyp = endUtterance(decoder, audio);
					audio = null;
					if (hyp != null) {
						Bundle b = new Bundle();
						b.putString("hyp", hyp.getHypstr());
						listener.onResults(b);
					}
				}

				if (audio != null) {
					int n = audio.read(buffer, 0, buffer.length);
					if (n < 0) {
						endUtterance(decoder, audio);
						audio = null;
						listener.onError(n);
						continue;
					}
					decoder.processRaw(buffer, n, false, false);
					Hypothesis hyp = decoder.hyp();
					// Only a changed hypothesis is news.
					if (hyp != null && hyp.getHypstr().length() > 0
							&& !hyp.getHypstr().equals(lastHyp)) {
						lastHyp = hyp.getHypstr();
						Bundle b = new Bundle();
						b.putString("hyp", lastHyp);
						b.putInt("hypScore", hyp.getBestScore());
						listener.onPartialResults(b);
					}
				}
			}
		} catch (InterruptedException e) {
		}

		if (audio != null)
			endUtterance(decoder, audio);
		decoder.delete();
	}

	private Hypothesis endUtterance(Decoder decoder, AudioRecord audio) {
		audio.stop();
		audio.release();
		decoder.endUtt();
		return decoder.hyp();
	}
}
