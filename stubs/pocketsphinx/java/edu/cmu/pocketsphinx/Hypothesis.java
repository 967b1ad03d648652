/*
 * Stand-in for PocketSphinx's Java binding, which no registry serves here: the decoder's best
 * hypothesis so far and its score.
 */
package edu.cmu.pocketsphinx;

public class Hypothesis {
	private final String hypstr;
	private final int bestScore;

	Hypothesis(String hypstr, int bestScore) {
		this.hypstr = hypstr;
		this.bestScore = bestScore;
	}

	public String getHypstr() {
		return hypstr;
	}

	public int getBestScore() {
		return bestScore;
	}
}
