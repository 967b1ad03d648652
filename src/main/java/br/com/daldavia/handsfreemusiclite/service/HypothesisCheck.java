/*
 * Collects word hypotheses keyed by score. On its own thread, once 600 ms pass with no new
 * hypothesis, it reports the word with the highest key through the listener's onResults and ends
 * its loop. addHypothesis and the scan share the pool under the object lock. After the loop ends,
 * reset empties everything so the next thread starts fresh.
 */
package br.com.daldavia.handsfreemusiclite.service;

import android.os.Bundle;
import android.util.SparseArray;

import br.com.daldavia.handsfreemusiclite.sphinx.RecognitionListener;

import java.util.ArrayList;

public class HypothesisCheck implements Runnable {

	private static long MAX_WAIT_TIME = 600;
	
	private static int DEBUG_COUNTER = 0;
	
	/**
	 * Long.MAX_VALUE makes the elapsed time negative, so nothing is reported before the first
	 * hypothesis.
	 */
	private long lastHyp = Long.MAX_VALUE;
	
	private volatile boolean running = false, editing = false;
	
	private SparseArray<String> hypPool = new SparseArray<String>();
	
	private ArrayList<Integer> keys = new ArrayList<Integer>();
	
	private RecognitionListener listener;
	
	public HypothesisCheck(RecognitionListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		running = true;
		
		while (running) {
			while(editing) {}
			
			if (System.currentTimeMillis() - lastHyp > MAX_WAIT_TIME && !keys.isEmpty()) {
				Bundle results = new Bundle();
				DEBUG_COUNTER++;
				
				int max = 0;
				
				while (editing) {
					try {
						Thread.sleep(50);
					} catch (Exception e) {}
				}
				
				// The flag alone lets both threads in at once; the lock keeps the scan apart from
				// addHypothesis and reset.
				synchronized (this) {
					editing = true;
				
					for (Integer temp : keys) {
						if (max < temp) {
							max = temp;
						}
					}
				
					editing = false;
				
					results.putString("hyp", hypPool.get(max));
				}
				
				listener.onResults(results);
				running = false;
			}
		}
		
		reset();
	}
	
	public synchronized void addHypothesis(int hypScore, String hyp) {
		while(editing) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {return;}
		}
		
		editing = true;
		
		hypPool.put(hypScore, hyp);
		// keys may hold the same score twice, while hypPool keeps only the latest word for it.
		keys.add(hypScore);
		lastHyp = System.currentTimeMillis();
		
		editing = false;
	}
	
	public void stop() {
		running = false;
	}
	
	public synchronized boolean reset() {
		boolean result = false;
		
		// Clearing is refused while the loop is running.
		if (!running) {
			hypPool.clear();
			keys.clear();
			lastHyp = Long.MAX_VALUE;
			running = false;
			editing = false;
			result = true;
		}
		
		return result;
	}
	
	public boolean isRunning() {
		return running;
	}
}
