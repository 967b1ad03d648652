/*
 * Keeps static state for the now-playing indicator, shared across the whole process: whether it is
 * started, whether it is paused, and which music and album id it belongs to. All access is
 * synchronized on the class, and MusicAdapter reads this state on every row bind.
 */
package br.com.daldavia.handsfreemusiclite.aux;

public class PlayingAnimation {
	static boolean isStarted = false;
	static boolean isPaused = false;
	static int musicId = -1;
	static int albumId = -1;
	
	/**
	 * Starting also sets the paused flag, so the indicator stays still until
	 * resumeNowPlayingAnimation is called.
	 */
	public synchronized static void startNowPlayingAnimation(int musicId,
			int albumId) {
		PlayingAnimation.isStarted = true;
		PlayingAnimation.isPaused = true;
		PlayingAnimation.musicId = musicId;
		PlayingAnimation.albumId = albumId;
	}

	public synchronized static void pauseNowPlayingAnimation() {
		PlayingAnimation.isPaused = true;
	}

	public synchronized static void resumeNowPlayingAnimation() {
		PlayingAnimation.isPaused = false;
	}

	public synchronized static void stopNowPlayingAnimation() {
		PlayingAnimation.isStarted = false;
		PlayingAnimation.isPaused = false;
		PlayingAnimation.musicId = -1;
		PlayingAnimation.albumId = -1;
	}

	public synchronized static boolean isStarted() {
		return PlayingAnimation.isStarted;
	}

	public synchronized static boolean isPaused() {
		return PlayingAnimation.isPaused;
	}

	public synchronized static int getMusicId() {
		return PlayingAnimation.musicId;
	}

	public synchronized static int getAlbumId() {
		return PlayingAnimation.albumId;
	}
}
