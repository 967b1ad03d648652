/*
 * Runs a background music player that is driven by intents. onStartCommand queues each intent on a
 * handler, and onHandleIntent turns it into loading, resuming, pausing, seeking, track changes, or
 * the random, repeat and finish settings. A track loads asynchronously in prepareAndPlay;
 * onPrepared then marks the player ready and calls startPlaying, which takes audio focus, posts
 * the ongoing notification and either starts or pauses playback. changeMusic resolves track
 * changes from the user or from a track's end against the playlist, and they re-enter the same
 * queue as a PLAY intent. Phone calls, audio focus loss and headset unplugging pause playback; the
 * end of a call and the end of a transient focus loss resume it.
 */
package br.com.daldavia.handsfreemusiclite.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import br.com.daldavia.handsfreemusiclite.R;
import br.com.daldavia.handsfreemusiclite.aux.FisherYatesShuffle;
import br.com.daldavia.handsfreemusiclite.aux.MusicEntity;
import br.com.daldavia.handsfreemusiclite.aux.PlayingAnimation;
import br.com.daldavia.handsfreemusiclite.aux.PreferencesRetriever;
import br.com.daldavia.handsfreemusiclite.gui.PlayerActivity;
import br.com.daldavia.handsfreemusiclite.imgproc.BitmapWorkerTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Bound clients get this instance itself through ServiceBinder and read its state with the
 * synchronized getters, while commands arrive as started-service intents.
 */
public class MediaPlayerService extends Service implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		AudioManager.OnAudioFocusChangeListener {

	/**
	 * Every startForeground call uses this same ID, so each rebuilt notification replaces the
	 * previous one instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 2;
	/**
	 * Milliseconds rewound when playback resumes after a call, so the listener hears the last few
	 * seconds again.
	 */
	private static final int RESUME_REWIND_TIME = 3000;

	/**
	 * Action names are this prefix plus a suffix. RANDOM_ON, RANDOM_OFF, REPEAT_ON, REPEAT_OFF and
	 * FINISH are also sent back as broadcast actions once handled, so listeners match the same
	 * strings.
	 */
	public static final String SERVICE_PACKAGE = "br.com.daldavia.handsfreemusic.service";
	// Command to the service
	public static final String PLAY = SERVICE_PACKAGE + ".PLAY";
	public static final String CREATE_PLAYLIST_AND_PLAY = SERVICE_PACKAGE
			+ ".CREATE_PLAYLIST_AND_PLAY";
	public static final String SEEK_TO = SERVICE_PACKAGE + ".SEEK_TO";
	public static final String PAUSE = SERVICE_PACKAGE + ".PAUSE";
	public static final String NEXT = SERVICE_PACKAGE + ".NEXT";
	public static final String PREVIOUS = SERVICE_PACKAGE + ".PREVIOUS";
	public static final String RANDOM_ON = SERVICE_PACKAGE + ".RANDOM_ON";
	public static final String RANDOM_OFF = SERVICE_PACKAGE + ".RANDOM_OFF";
	public static final String REPEAT_ON = SERVICE_PACKAGE + ".REPEAT_ON";
	public static final String REPEAT_OFF = SERVICE_PACKAGE + ".REPEAT_OFF";
	public static final String FINISH = SERVICE_PACKAGE + ".FINISH";
	public static final String STOP = SERVICE_PACKAGE + ".STOP";
	/**
	 * Marks an advance caused by a track ending: changeMusic treats it like NEXT but always starts
	 * the new track.
	 */
	public static final String SYSTEM_NEXT = SERVICE_PACKAGE + ".SYSTEM_NEXT";
	public static final String SYSTEM_PREVIOUS = SERVICE_PACKAGE
			+ ".SYSTEM_PREVIOUS";
	// Status to the service
	public static final String STATUS_PAUSED = SERVICE_PACKAGE + ".PAUSED";
	public static final String STATUS_PLAYING = SERVICE_PACKAGE + ".PLAYING";
	// Events to listen
	public static final String BROADCAST_MUSIC_CHANGE = SERVICE_PACKAGE
			+ ".BROADCAST_MUSIC_CHANGE";

	// Media player stuff
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * True only between onPrepared and the next prepareAndPlay. Every method that touches the
	 * player's position, duration or playback checks it first.
	 */
	private boolean isPrepared = false;
	// Controls
	private MusicEntity nowPlaying = new MusicEntity();
	private ArrayList<MusicEntity> playList = null;
	/**
	 * Sequential cursor over playList. The cursor sits between entries, so a previous() right
	 * after a next() returns the same track, which changeMusic skips.
	 */
	private ListIterator<MusicEntity> playListIterator = null;
	/**
	 * Shuffle order over playList indices, used only while random is on; null makes changeMusic
	 * fall back to playListIterator.
	 */
	private FisherYatesShuffle playListIndex = null;
	/**
	 * One-based position of the current track in playList, as getActualPlaylistPosition reports
	 * it.
	 */
	private int actualPlaylistPosition = 0;
	// Commands are queued and handled through this messenger
	private final Messenger serviceMessenger = new Messenger(
			new MediaPlayerHandler(this));
	// Notification stuff
	private Notification foregroundNotification = null;
	/**
	 * startPlaying switches its action to PAUSE and pause switches it to PLAY, so the single
	 * notification button toggles playback.
	 */
	private Intent playPauseIntent;
	private Intent nextIntent;
	private Intent previousIntent;
	private Intent finishIntent;
	// audio focus watcher
	private AudioManager audioManager;
	/**
	 * Holds either a request result or a focus change code. -1 means focus is not held and forces
	 * the next startPlaying to request it.
	 */
	private int focus = -1;
	// phone listener
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;
	/**
	 * These flags record only pauses the service caused itself, so only those are resumed when the
	 * call ends or focus returns.
	 */
	private boolean isPausedInCall = false;
	private boolean isPausedByFocusLoss = false;
	private boolean randomEnabled = false;
	private boolean repeatEnabled = false;
	/**
	 * One-shot flag: false makes the next prepared track load paused, and startPlaying sets it
	 * back to true after honouring it.
	 */
	private boolean startWhenPrepared = true;

	// Intent of the last handled event
	private Intent lastIntent = null;

	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null
					&& intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// A state extra of 0 means the headset was unplugged, so playback pauses only on
				// removal, never on insertion.
				if (isPlaying() && intent.getIntExtra("state", 0) == 0)
					pause();
			}

		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a fresh binder whose getService gives in-process clients this instance
		// directly.
		return new ServiceBinder();
	}

	public final class ServiceBinder extends Binder {
		public MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}

	/**
	 * Created with the service, so it runs on the thread that created it and handles the queued
	 * intents one at a time, in arrival order.
	 */
	private static final class MediaPlayerHandler extends Handler {

		// Using weak reference to don't cause memory leak

		private final WeakReference<MediaPlayerService> mService;

		/**
		 * A constructor to pass a weak reference to your service when creating
		 * the handler
		 * 
		 * @param service
		 */
		public MediaPlayerHandler(final MediaPlayerService service) {
			mService = new WeakReference<MediaPlayerService>(service);
		}

		@Override
		public void handleMessage(Message message) {
			// If the service has been collected, the queued message is dropped.
			if (mService != null && mService.get() != null) {
				mService.get().onHandleIntent((Intent) message.obj);
			}
		}
	}

	public MediaPlayerService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The player reports completion, errors and readiness back to this service, and those
		// callbacks drive the track-to-track flow.
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new PhoneStateListener() {
			// This intent will be sent to the Handsfree Service
			private Intent intent = new Intent(MediaPlayerService.this,
					HandsFreeService.class);
			private boolean wasHandsFree = false;

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					if (isPausedInCall) {
						isPausedInCall = false;
						// Example: a track paused at 10500 ms resumes at 7500 ms, while one paused
						// at 2000 ms is clamped to 0.
						seekTo(Math.max(0, getPosition() - RESUME_REWIND_TIME));
						startPlaying(false);
					}
					// HandsFreeService is started again only if this call stopped it.
					if (wasHandsFree)
						startService(intent);
					wasHandsFree = false;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					// Focus is given up and reset to -1, so startPlaying asks for it again when
					// the call ends.
					audioManager.abandonAudioFocus(MediaPlayerService.this);
					focus = -1;
					if (isPlaying()) {
						pause();
						isPausedInCall = true;
					}
					// stopService returns true only if HandsFreeService was running, so it is
					// restarted after the call only in that case. OFFHOOK after RINGING finds it
					// already stopped and keeps what RINGING saw.
					wasHandsFree = stopService(intent) || wasHandsFree;
					break;
				}
			}
		};
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// All these intents target this service itself; the notification wraps nextIntent,
		// finishIntent and playPauseIntent, so a tap comes back through onStartCommand.
		previousIntent = new Intent(this, MediaPlayerService.class);
		nextIntent = new Intent(this, MediaPlayerService.class);
		playPauseIntent = new Intent(this, MediaPlayerService.class);
		previousIntent.setAction(PREVIOUS);
		nextIntent.setAction(NEXT);
		finishIntent = new Intent(this, MediaPlayerService.class);
		finishIntent.setAction(FINISH);
		// Random and repeat start from the saved preferences, and onDestroy writes them back.
		randomEnabled = PreferencesRetriever.getRandomMusicsStatus(this);
		repeatEnabled = PreferencesRetriever.getRepeatMusicStatus(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the last one at once;
		// the isPlaying() check in the receiver keeps that from pausing anything.
		registerReceiver(headsetReceiver, filter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(headsetReceiver);
		// stop() can throw IllegalStateException in states where stopping is invalid, such as
		// before any track was prepared, so that case is ignored and release still runs.
		try {
			mediaPlayer.stop();
		} catch (IllegalStateException ie) {
		}
		mediaPlayer.release();
		audioManager.abandonAudioFocus(this);
		stopForeground(true);
		foregroundNotification = null;
		PlayingAnimation.stopNowPlayingAnimation();
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// commit writes synchronously, so both flags are stored before the service is gone.
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("keyRepeatMusicStatus", repeatEnabled);
		editor.putBoolean("keyRandomMusicsStatus", randomEnabled);
		editor.commit();

		stopService(new Intent(this, HandsFreeService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is queued rather than handled here, so these commands and the PLAY intents
		// from changeMusic share one ordered queue.
		Message msg = new Message();
		msg.arg1 = startId;
		msg.obj = intent;
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// START_STICKY lets the system recreate the service with a null intent, which
		// onHandleIntent ignores.
		return START_STICKY;
	}

	/**
	 * Dispatches one queued command by its action. PLAY and CREATE_PLAYLIST_AND_PLAY may update
	 * nowPlaying, the flags and the playlist before loading or resuming a track; the other actions
	 * change state and mostly echo a broadcast.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null && intent.getAction() != null) {

			String action = intent.getAction();
			Bundle b = intent.getExtras();
			lastIntent = intent;

			if (action != null) {
				if (action.equals(PLAY) || action.equals(CREATE_PLAYLIST_AND_PLAY)) {
					int musicId = -1;
					boolean createPlaylist = action.equals(CREATE_PLAYLIST_AND_PLAY);
					if (b != null) {
						musicId = b.getInt("musicId", -1);
						// Metadata is copied only when a track ID is given; otherwise nowPlaying
						// keeps describing the current track.
						if (musicId != -1) {
							nowPlaying.setAlbumId(b.getInt("albumId", -1));
							nowPlaying.setAlbum(b.getString("album"));
							nowPlaying.setArtist(b.getString("artist"));
							nowPlaying.setTitle(b.getString("title"));
							nowPlaying.setArtistId(b.getInt("artistId"));
							nowPlaying.setID(musicId);
						}
						// Missing extras keep the current random flag and let the track start
						// playing as usual.
						randomEnabled = b.getBoolean("random", randomEnabled);
						startWhenPrepared = b.getBoolean("startWhenPrepared",true);
						if (createPlaylist) {
							playList = createPlaylist(b.getString("where"),
									b.getInt("topEntityId"),
									b.getString("sortOrder"), musicId);
							// createPlaylist replaces nowPlaying with the first row when no ID was
							// given, so the ID is read back from nowPlaying.
							musicId = nowPlaying.getID();
							// actualPlaylistPosition - 1 is the zero-based index createPlaylist
							// found for the track; for example, a track at row 3 gives position 4
							// and shuffle index 3.
							if (randomEnabled && !playList.isEmpty())
								playListIndex = new FisherYatesShuffle(playList.size(),
										actualPlaylistPosition - 1);
						}
					}

					// Any real ID reloads the track, whether or not one is prepared. -1, including
					// a PLAY with no extras, resumes the current track, which does nothing if none
					// is prepared.
					if (!isPrepared && musicId != -1)
						prepareAndPlay(musicId);
					else if (musicId == -1)
						startPlaying(false);
					else
						prepareAndPlay(musicId);
				} else if (action.equals(PAUSE))
					pause();
				else if (action.equals(SEEK_TO))
					seekTo(intent.getIntExtra(SEEK_TO, -1));
				else if (action.equals(NEXT))
					changeMusic(NEXT);
				else if (action.equals(PREVIOUS))
					changeMusic(PREVIOUS);
				else if (action.equals(RANDOM_ON)) {
					// Random is switched on only while a track is known, but the broadcast is sent
					// either way.
					if (nowPlaying != null && nowPlaying.getID() != -1) {
						randomEnabled = true;
						// A track played without a playlist, or one outside it, is shuffled once a
						// playlist holding it is created.
						if (playList != null && playList.contains(nowPlaying))
							synchronized (playList) {
								// The shuffle is built over the whole list and given the playing
								// track's index.
								playListIndex = new FisherYatesShuffle(playList.size(), playList.indexOf(nowPlaying));
							}
					}
					sendBroadcast(new Intent(RANDOM_ON));
				} else if (action.equals(RANDOM_OFF)) {
					randomEnabled = false;
					// Dropping the shuffle makes changeMusic use playListIterator, which the
					// random branch kept positioned at the last shuffled track.
					playListIndex = null;
					sendBroadcast(new Intent(RANDOM_OFF));
				} else if (action.equals(FINISH)) {
					sendBroadcast(new Intent(FINISH));
					PlayingAnimation.stopNowPlayingAnimation();
					stopService(new Intent(this, HandsFreeService.class));
					// stopSelf leads to onDestroy, which releases the player and saves the flags.
					stopSelf();
				} else if (action.equals(REPEAT_ON)) {
					repeatEnabled = true;
					// Looping applies to the loaded track at once, and startPlaying sets it again
					// each time a track starts.
					mediaPlayer.setLooping(repeatEnabled);
					sendBroadcast(new Intent(REPEAT_ON));
				} else if (action.equals(REPEAT_OFF)) {
					repeatEnabled = false;
					mediaPlayer.setLooping(repeatEnabled);
					sendBroadcast(new Intent(REPEAT_OFF));
				}
			}
		}
	}

	/**
	 * Queries MediaStore audio with the given filter and order, and builds the list in cursor
	 * order. It also positions playListIterator and actualPlaylistPosition at the row whose ID is
	 * musicId.
	 */
	private ArrayList<MusicEntity> createPlaylist(String where, int id, String sortOrder, int musicId) {
		String[] whereArgs = null;
		// A non-null where is expected to hold one '?' bound to id; a null where lists every row
		// of the external audio table.
		if (where != null)
			whereArgs = new String[] { Integer.toString(id) };
		Cursor tempCursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MusicEntity.MUSIC_ENTITY_PROJECTION, where, whereArgs,
				sortOrder);
		tempCursor.moveToFirst();
		ArrayList<MusicEntity> playList = new ArrayList<MusicEntity>(
				tempCursor.getCount());
		int playNowIndex = 0;

		for (int i = 0; i < tempCursor.getCount(); i++) {
			// Column 0 of the projection is compared with musicId. If no row matches, playNowIndex
			// stays 0 and the list starts at its first track.
			if (tempCursor.getInt(0) == musicId)
				playNowIndex = i;
			playList.add(i, new MusicEntity(tempCursor));
			tempCursor.moveToNext();
		}

		tempCursor.close();
		// The iterator is placed before the chosen track, so its first next() returns that track
		// and changeMusic steps past it.
		playListIterator = playList.listIterator(playNowIndex);
		actualPlaylistPosition = playNowIndex + 1;

		// No music requested: start from the first one, if the filter matched any
		if (musicId == -1 && !playList.isEmpty())
			nowPlaying = new MusicEntity(playList.get(0));
		return playList;
	}

	/**
	 * With repeat on, the player loops, so the track is not changed here.
	 */
	public void onCompletion(MediaPlayer mp) {
		if (!repeatEnabled)
			changeMusic(SYSTEM_NEXT);
	}

	/**
	 * Picks the next or previous track, from the shuffle when random is on and from
	 * playListIterator otherwise. It then queues a PLAY intent for that track, so loading happens
	 * on a later turn of the handler.
	 */
	private void changeMusic(String command) {
		MusicEntity nextMusic = null;
		int iterations = 0;
		if (playList == null || playList.isEmpty())
			return;
		synchronized (playList) {
			if (randomEnabled && playList != null && playListIndex != null) {
				int newId = -1;
				if (command.equals(NEXT)
						|| command.equals(SYSTEM_NEXT))
					newId = playListIndex.next();
				else
					newId = playListIndex.previous();
				// The shuffle yields an index into playList, not a track ID.
				nextMusic = playList.get(newId);
				if (nextMusic == null)
					return;
				// Kept before the track, so Next and Previous go on from it once random is off.
				playListIterator = playList.listIterator(newId);
			} else {

				if (command.equals(NEXT)
						|| command.equals(SYSTEM_NEXT)) {
					// Example: right after createPlaylist the cursor is before the playing track,
					// so next() returns it; the loop sees it equals nowPlaying and steps once
					// more. The cap of 5 ends a loop where every step returns the playing track,
					// as in a one-track list, which is then replayed.
					do {
						if (playListIterator.hasNext())
							nextMusic = playListIterator.next();
						else {
							// Past the end, a fresh iterator wraps playback around to the first
							// track.
							playListIterator = playList.listIterator();
							nextMusic = playListIterator.next();
						}
						iterations++;
					} while (nowPlaying.equals(nextMusic) && iterations < 5);
				} else {
					do {
						if (playListIterator.hasPrevious())
							nextMusic = playListIterator.previous();
						else {
							// Before the start, the iterator moves to the end so previous()
							// returns the last track; the list is non-empty here, so hasPrevious()
							// is true.
							playListIterator = playList
									.listIterator(playList.size());
							if (playListIterator.hasPrevious())
								nextMusic = playListIterator.previous();
							else
								nextMusic = playListIterator.next();
						}
						iterations++;
					} while (nowPlaying.equals(nextMusic) && iterations < 5);
				}
			}
			// indexOf returns the first equal entry, giving the one-based position reported to
			// clients.
			actualPlaylistPosition = playList.indexOf(nextMusic) + 1;
		}

		// Broadcast the new music
		boolean changePlaying = false;
		// An automatic advance always plays the new track, while a user NEXT or PREVIOUS keeps the
		// current playing or paused state.
		if (command.equals(SYSTEM_NEXT))
			changePlaying = true;// Its terminating a music
		else
			changePlaying = isPlaying();
		Intent intent = new Intent(PLAY);
		intent.putExtra("musicId", nextMusic.getID());
		intent.putExtra("albumId", nextMusic.getAlbumId());
		intent.putExtra("title", nextMusic.getTitle());
		intent.putExtra("album", nextMusic.getAlbum());
		intent.putExtra("artist", nextMusic.getArtist());
		intent.putExtra("artistId", nextMusic.getArtistId());
		intent.putExtra("startWhenPrepared", changePlaying);
		// Queued rather than played directly, so the change takes the same path as an external
		// PLAY and runs after any command already queued.
		Message msg = new Message();
		msg.arg1 = -1;
		msg.obj = intent;
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returning false leaves the error unhandled, which makes MediaPlayer call onCompletion; a
	 * failing track therefore moves on to the next unless repeat is on.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	/**
	 * Returns 0 rather than -1 when nothing is prepared; used for the after-call rewind.
	 */
	private synchronized int getPosition() {
		return isPrepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	public synchronized boolean isPlaying() {
		return (mediaPlayer != null && isPrepared && mediaPlayer.isPlaying());
	}

	private synchronized void seekRelative(int pos) {
		if (isPrepared)
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + pos);
	}

	/**
	 * Negative positions, such as the -1 used when a SEEK_TO intent lacks its extra, are ignored,
	 * as are seeks before onPrepared.
	 */
	private synchronized void seekTo(int pos) {
		if (isPrepared && pos >= 0)
			mediaPlayer.seekTo(pos);
	}

	/**
	 * Loads the track as EXTERNAL_CONTENT_URI plus its ID and prepares it asynchronously, so
	 * playback starts later in onPrepared. Any exception is swallowed, which leaves isPrepared
	 * false so later position and play calls do nothing.
	 */
	private void prepareAndPlay(int musicId) {
		if (musicId != -1) {

			synchronized (this) {
				try {
					Uri.Builder uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
							.buildUpon();
					uri.appendPath(Integer.toString(musicId));
					// reset() returns the player to the idle state that setDataSource requires;
					// nothing is prepared until onPrepared.
					isPrepared = false;
					mediaPlayer.reset();
					mediaPlayer.setDataSource(this, uri.build());
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.prepareAsync();
				} catch (Exception e) {
				}
			}

		}
	}

	private void stop() {
		if (isPrepared) {
			mediaPlayer.stop();
			stopForeground(true);
			foregroundNotification = null;
		}
	}

	/**
	 * Records the duration on nowPlaying and starts the track with newMusic true, so clients get
	 * BROADCAST_MUSIC_CHANGE instead of STATUS_PLAYING.
	 */
	public void onPrepared(MediaPlayer mp) {

		synchronized (this) {
			isPrepared = true;
			nowPlaying.setDuration(mediaPlayer.getDuration());
			startPlaying(true);
		}
	}

	public void onAudioFocusChange(int focusChange) {
		this.focus = focusChange;
		// Ducking is treated like a transient loss: playback pauses and is marked for resume.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			if (isPlaying()) {
				pause();
				isPausedByFocusLoss = true;
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			// Only a pause caused here is resumed. Since focus now holds AUDIOFOCUS_GAIN,
			// startPlaying skips a new request.
			if (isPrepared && isPausedByFocusLoss) {
				startPlaying(false);
				isPausedByFocusLoss = false;
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			// A permanent loss does not set isPausedByFocusLoss, so a later gain does not resume
			// playback.
			audioManager.abandonAudioFocus(this);
			pause();
		}
	}
	
	/**
	 * Does nothing unless a track is prepared. With focus, it rebuilds the notification, announces
	 * the start, then plays or, when startWhenPrepared is false, pauses; without focus, it pauses.
	 */
	private void startPlaying(boolean newMusic){
		if (isPrepared) {
			// Ask for audio focus, retrying once after a short wait
			if (focus != AudioManager.AUDIOFOCUS_GAIN) {
				// AUDIOFOCUS_REQUEST_GRANTED has the same value as AUDIOFOCUS_GAIN, so a granted
				// request passes the check below.
				focus = audioManager.requestAudioFocus(this,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
				if (focus == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
					try {
						// Blocks the calling thread for half a second before the single retry.
						Thread.sleep(500);
					} catch (Exception e) {
					}
					focus = audioManager.requestAudioFocus(this,
							AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN);
				}
			}
			if (focus == AudioManager.AUDIOFOCUS_GAIN) {
				PlayingAnimation.startNowPlayingAnimation(
						nowPlaying.getID(), nowPlaying.getAlbumId());
				Resources res = getResources();
				playPauseIntent.setAction(PAUSE);
				foregroundNotification = new NotificationCompat.Builder(
					this)
					.setContentTitle(
					nowPlaying.getTitle())
					.setContentText(
					nowPlaying.getArtist())
					.setSmallIcon(
					R.drawable.ic_launcher)
					.setOngoing(true)
					.setContentIntent(
					PendingIntent.getActivity(
					this,
					0,
					new Intent(
					this,
					PlayerActivity.class),
					0)).build();
				
				// Before Honeycomb, only the standard title, artist and launcher icon are shown.
				// From Honeycomb on, a custom view adds the album thumbnail and the play/pause,
				// next and close buttons.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					int bitmapSize = res
						.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
					Bitmap thumbnail = BitmapWorkerTask.loadBitmapWithoutCache(nowPlaying.getAlbumId(),this,bitmapSize,bitmapSize);
					RemoteViews notificationViews = new RemoteViews(getPackageName(),R.layout.notification_contentview);

					notificationViews.setImageViewBitmap(R.id.notification_thumbnail, thumbnail);
					
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
						// The play/pause icon follows startWhenPrepared, so a track loaded paused
						// shows the play icon. Releases above HONEYCOMB_MR2 get the plain icons;
						// Honeycomb releases get the inverse ones.
						int r = startWhenPrepared ? R.drawable.btnpause
								: R.drawable.btnplay;
						notificationViews.setImageViewResource(
								R.id.notification_buttonNext,
								R.drawable.btnnext);
						notificationViews.setImageViewResource(R.id.notification_buttonPlayPause, r);
					} else {
						int r = startWhenPrepared ? R.drawable.btnpause_inverse
								: R.drawable.btnplay_inverse;
						notificationViews.setImageViewResource(
								R.id.notification_buttonNext,
								R.drawable.btnnext_inverse);
						notificationViews.setImageViewResource(
								R.id.notification_buttonPlayPause, r);
					}
					notificationViews.setOnClickPendingIntent(
							R.id.notification_buttonPlayPause, PendingIntent
									.getService(this, 0, playPauseIntent, 0));
					notificationViews.setOnClickPendingIntent(
							R.id.notification_buttonNext, PendingIntent
									.getService(this, 0, nextIntent, 0));
					notificationViews.setOnClickPendingIntent(
							R.id.notification_buttonClose, PendingIntent
									.getService(this, 0, finishIntent, 0));
					notificationViews.setTextViewText(
							R.id.notification_artist, nowPlaying.getArtist());
					notificationViews.setTextViewText(
							R.id.notification_trackname,
							nowPlaying.getTitle());

					foregroundNotification.contentView = notificationViews;
					
				}
			// A new track gets BROADCAST_MUSIC_CHANGE, and a resume gets STATUS_PLAYING.
			if(newMusic){
			Intent intent = new Intent(BROADCAST_MUSIC_CHANGE);
			sendBroadcast(intent);
			}else{
				Intent intent = new Intent(STATUS_PLAYING);
				sendBroadcast(intent);
			}

			if (startWhenPrepared) {
				// With the always-on voice commands preference set, HandsFreeService is started on
				// every play.
				if (PreferencesRetriever.getAlwaysOnVoiceCommandsStatus(this))
					startService(new Intent(this, HandsFreeService.class));
				mediaPlayer.start();
				mediaPlayer.setLooping(repeatEnabled);
				PlayingAnimation.resumeNowPlayingAnimation();
			} else {
				// pause() posts the paused notification; startForeground below then reposts it,
				// which keeps the service in the foreground while paused.
				pause();
				startWhenPrepared = true;
			}
				
				startForeground(NOTIFICATION_ID, foregroundNotification);
			} else
				pause();
		}
		}

	/**
	 * Keeps the service in the foreground with a paused notification whose button sends PLAY.
	 * Nothing happens before a track is prepared.
	 */
	private synchronized void pause() {
		if (isPrepared) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.pause();
			PlayingAnimation.pauseNowPlayingAnimation();
			Intent pausedIntent = new Intent(STATUS_PAUSED);
			sendBroadcast(pausedIntent);
			playPauseIntent.setAction(PLAY);

			Resources resources = getResources();
			
			foregroundNotification = new NotificationCompat.Builder(this).setContentTitle(
							nowPlaying.getTitle()).setContentText(
							nowPlaying.getArtist()).setSmallIcon(
							R.drawable.ic_launcher).setOngoing(true)
					.setContentIntent(
							PendingIntent
									.getActivity(this, 0, new Intent(this,
											PlayerActivity.class), 0)).build();
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				int bitmapSize = resources
				.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
				Bitmap thumbnail = BitmapWorkerTask.loadBitmapWithoutCache(nowPlaying.getAlbumId(),this,bitmapSize,bitmapSize);
				RemoteViews notificationViews = new RemoteViews(getPackageName(),R.layout.notification_contentview);
				
				notificationViews.setImageViewBitmap(R.id.notification_thumbnail, thumbnail);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					notificationViews.setImageViewResource(
							R.id.notification_buttonNext,
							R.drawable.btnnext);
					notificationViews.setImageViewResource(
							R.id.notification_buttonPlayPause,
							R.drawable.btnplay);
				} else {
					notificationViews.setImageViewResource(
							R.id.notification_buttonNext,
							R.drawable.btnnext_inverse);
					notificationViews.setImageViewResource(
							R.id.notification_buttonPlayPause,
							R.drawable.btnplay_inverse);
				}
				notificationViews.setOnClickPendingIntent(
						R.id.notification_buttonPlayPause, PendingIntent
								.getService(this, 0, playPauseIntent, 0));
				notificationViews.setOnClickPendingIntent(
						R.id.notification_buttonNext, PendingIntent
								.getService(this, 0, nextIntent, 0));
				notificationViews.setOnClickPendingIntent(
						R.id.notification_buttonClose, PendingIntent
								.getService(this, 0, finishIntent, 0));
				notificationViews.setTextViewText(R.id.notification_artist,
						nowPlaying.getArtist());
				notificationViews.setTextViewText(
						R.id.notification_trackname, nowPlaying.getTitle());
				foregroundNotification.contentView = notificationViews;
			}
			startForeground(NOTIFICATION_ID, foregroundNotification);
		}
	}

	/**
	 * -1 signals that no track is prepared, unlike getPosition, which returns 0.
	 */
	public synchronized int getPlayerCurrentPosition() {
		return mediaPlayer != null && isPrepared ? mediaPlayer
				.getCurrentPosition() : -1;
	}

	/**
	 * Duration in milliseconds, or -1 when no track is prepared.
	 */
	public synchronized int getCurrentMusicSize() {
		return mediaPlayer != null && isPrepared ? mediaPlayer.getDuration()
				: -1;
	}

	public synchronized MusicEntity getNowPlayingMusic() {
		return nowPlaying;
	}

	public synchronized boolean isRandomEnabled() {
		return randomEnabled;
	}

	public synchronized boolean isRepeatEnabled() {
		return repeatEnabled;
	}

	public synchronized int getActualPlaylistPosition() {
		return actualPlaylistPosition;
	}

	/**
	 * Returns 0 until the first playlist is created.
	 */
	public synchronized int getPlaylistSize() {
		return playList != null ? playList.size() : 0;
	}

}
