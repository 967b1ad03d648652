/*
 * Stand-in for PocketSphinx's Java binding, which no registry serves here: only what the app's
 * RecognizerTask calls. Its natives, in ../../../../pocketsphinx_jni.c, run Debian's real
 * libpocketsphinx. A decoder is to be used from one thread.
 */
package edu.cmu.pocketsphinx;

public class Decoder {
	static {
		System.loadLibrary("pocketsphinx_jni");
	}

	private long ps;

	/** Throws RuntimeException when PocketSphinx rejects the configuration or its model files. */
	public Decoder(Config config) {
		ps = init(config.args.toArray(new String[0]));
		if (ps == 0)
			throw new RuntimeException("PocketSphinx failed to start with " + config.args);
	}

	public void startUtt() {
		startUtt(ps);
	}

	public int processRaw(short[] data, int size, boolean noSearch, boolean fullUtt) {
		return processRaw(ps, data, size, noSearch, fullUtt);
	}

	/** Null while nothing has been recognised. */
	public Hypothesis hyp() {
		return hyp(ps);
	}

	public void endUtt() {
		endUtt(ps);
	}

	public void delete() {
		free(ps);
		ps = 0;
	}

	private static native long init(String[] args);

	private static native int startUtt(long ps);

	private static native int processRaw(long ps, short[] data, int size, boolean noSearch,
			boolean fullUtt);

	private static native Hypothesis hyp(long ps);

	private static native int endUtt(long ps);

	private static native void free(long ps);
}
