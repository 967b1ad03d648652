/*
 * Drives the app end to end under Robolectric, each test acting the way a user would and then
 * reading what the screens and the playing service show. Screens are built through Robolectric's
 * activity controllers, list rows are read straight from the list adapters, and the playing and
 * voice services are reached through the host's player and voice fields. Helpers chain into each
 * other: rows() waits for a list to fill, click() and press() act on it, and next() opens whatever
 * screen the action started. Calls have to follow that order, because a row can only be clicked
 * once the list holds it, and next() reads the activity that the last action asked to start.
 */
package br.com.daldavia.handsfreemusiclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import br.com.daldavia.handsfreemusiclite.aux.PreferencesRetriever;
import br.com.daldavia.handsfreemusiclite.gui.MusicListFragmentLoader;
import br.com.daldavia.handsfreemusiclite.gui.PlayerActivity;
import br.com.daldavia.handsfreemusiclite.gui.PlayerListActivity;
import br.com.daldavia.handsfreemusiclite.gui.PlayerTabsActivity;
import br.com.daldavia.handsfreemusiclite.gui.SettingsActivity;
import br.com.daldavia.handsfreemusiclite.imgproc.BitmapWorkerTask;
import br.com.daldavia.handsfreemusiclite.service.HandsFreeService;
import br.com.daldavia.handsfreemusiclite.service.HypothesisCheck;
import br.com.daldavia.handsfreemusiclite.service.MediaPlayerService;
import br.com.daldavia.handsfreemusiclite.sphinx.RecognitionListener;
import br.com.daldavia.handsfreemusiclite.sphinx.RecognizerTask;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import stubs.Host;

/** The app's jobs, through its screens and services on the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Built again before every test, so no test sees another test's host.
	 */
	Host host;

	@Before
	public void setUp() throws Exception {
		// The relative path is resolved against the working directory that the tests run in.
		host = new Host(new File("stubs/host/library.txt"));
	}

	PlayerTabsActivity tabs() {
		// setup() takes the activity through create, start and resume, and visible() attaches its
		// window, so views and the action bar can be read as soon as this returns.
		return Robolectric.buildActivity(PlayerTabsActivity.class).setup().visible().get();
	}

	/** Opens the screen that the last one started, once the services had their starts. */
	<T extends Activity> T next(Activity from, Class<T> type) {
		// host.run() comes first so the click's pending work has gone through before the started
		// intent is read; afterwards it runs again so the new screen's own starts and bindings go
		// through too.
		host.run();
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails straight away if the last action started some other screen, instead of building
		// the wrong class from its intent.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The screen is built from the very intent that was started, so it gets the extras the
		// caller put in it.
		T screen = Robolectric.buildActivity(type, intent).setup().visible().get();
		host.run();
		return screen;
	}

	/** The options menu that the window had the activity fill. */
	static Menu menu(Activity screen) {
		// Reaches the window's state for the options panel through reflection, since the framework
		// does not expose a menu that has already been filled.
		Object panel = ReflectionHelpers.callInstanceMethod(screen.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
				ClassParameter.from(boolean.class, false));
		// The field holds the Menu itself, so items taken from it here are the same objects the
		// activity later enables or disables.
		return ReflectionHelpers.getField(panel, "menu");
	}

	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	/** The rows on screen once the list has loaded, as "title | medium | small". */
	List<String> rows(final Activity screen) throws InterruptedException {
		// Without this wait a list that loads in the background could be read while it is still
		// empty; list(screen) can also be null before the fragment exists.
		host.waitFor(() -> list(screen) != null && list(screen).getCount() > 0);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list(screen).getCount(); i++) {
			View row = row(screen, i);
			// Each row becomes one string, for example "Aria | Goldberg Variations | Johann
			// Sebastian Bach" on the Musics tab.
			rows.add(text(row, R.id.mediaTitle) + " | " + text(row, R.id.mediaMediumDescription)
					+ " | " + text(row, R.id.mediaSmallDescription));
		}
		return rows;
	}

	static View row(Activity screen, int position) {
		ListView list = list(screen);
		// Passing null as convertView makes the adapter build a new row on every call, so a row
		// read after a change shows the current state, not a recycled view.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void click(Activity screen, int position) {
		ListView list = list(screen);
		// The item id comes from the list itself, so listeners keyed on ids get the same value a
		// real tap would give them.
		list.performItemClick(row(screen, position), position, list.getItemIdAtPosition(position));
	}

	void selectTab(SherlockFragmentActivity screen, int tab) {
		ActionBar bar = screen.getSupportActionBar();
		// host.run() lets the tab's loader start before the caller reads its rows.
		bar.selectTab(bar.getTabAt(tab));
		host.run();
	}

	@Test
	public void startShowsThreeTabsAndMenu() {
		PlayerTabsActivity screen = tabs();
		ActionBar bar = screen.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("Musics", bar.getTabAt(0).getText());
		assertEquals("Albums", bar.getTabAt(1).getText());
		assertEquals("Artists", bar.getTabAt(2).getText());
		Menu menu = menu(screen);
		assertEquals("Now playing", menu.findItem(R.id.nowPlaying).getTitle());
		assertEquals("Settings", menu.findItem(R.id.settings).getTitle());
		assertEquals("About", menu.findItem(R.id.about).getTitle());
	}

	@Test
	public void tabsListTheLibrarySortedWithCounts() throws Exception {
		PlayerTabsActivity screen = tabs();
		// Rows are sorted by title; the middle field is the album and the last one is the artist.
		assertEquals(Arrays.asList("Aria | Goldberg Variations | Johann Sebastian Bach",
				"Clair de lune | Suite bergamasque | Claude Debussy",
				"Gnossienne No. 1 | Gnossiennes | Erik Satie",
				"Gymnopedie No. 1 | Gymnopedies | Erik Satie",
				"Gymnopedie No. 2 | Gymnopedies | Erik Satie",
				"Prelude | Cello Suite No. 1 | Johann Sebastian Bach",
				"Variatio 1 | Goldberg Variations | Johann Sebastian Bach",
				"Variatio 2 | Goldberg Variations | Johann Sebastian Bach"), rows(screen));
		selectTab(screen, 1);
		assertEquals(Arrays.asList("Cello Suite No. 1 | Johann Sebastian Bach | 1 track",
				"Gnossiennes | Erik Satie | 1 track",
				"Goldberg Variations | Johann Sebastian Bach | 3 tracks",
				"Gymnopedies | Erik Satie | 2 tracks",
				"Suite bergamasque | Claude Debussy | 1 track"), rows(screen));
		selectTab(screen, 2);
		assertEquals(Arrays.asList("Claude Debussy | 1 album | 1 track",
				"Erik Satie | 2 albums | 3 tracks",
				"Johann Sebastian Bach | 2 albums | 4 tracks"), rows(screen));
	}

	@Test
	public void searchFiltersTheSelectedTab() throws Exception {
		// A track flagged IS_MUSIC = 0 whose title also contains "gymno"; it never shows up in the
		// filtered results below, so non-music entries stay out of the lists.
		ContentValues ringtone = new ContentValues();
		ringtone.put(MediaStore.Audio.Media.TITLE, "Gymnopedie ringtone");
		ringtone.put(MediaStore.Audio.Media.ALBUM, "Ringtones");
		ringtone.put(MediaStore.Audio.Media.ARTIST, "Phone");
		ringtone.put(MediaStore.Audio.Media.TRACK, 1);
		ringtone.put(MediaStore.Audio.Media.DURATION, 3000);
		ringtone.put(MediaStore.Audio.Media.IS_MUSIC, 0);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtone);
		PlayerTabsActivity screen = tabs();
		rows(screen);
		screen.onQueryTextChange("gymno");
		// Waits until the count moves away from the full eight tracks, which shows that the filter
		// has been applied.
		host.waitFor(() -> list(screen).getCount() != 8);
		assertEquals(Arrays.asList("Gymnopedie No. 1 | Gymnopedies | Erik Satie",
				"Gymnopedie No. 2 | Gymnopedies | Erik Satie"), rows(screen));
		selectTab(screen, 1);
		rows(screen);
		screen.onQueryTextChange("gymno");
		// On the Albums tab, "gymno" matches just the Gymnopedies album.
		host.waitFor(() -> list(screen).getCount() == 1);
		assertEquals(Arrays.asList("Gymnopedies | Erik Satie | 2 tracks"), rows(screen));
	}

	@Test
	public void artistOpensAlbumsThenTracksAndBackReturns() throws Exception {
		PlayerTabsActivity screen = tabs();
		selectTab(screen, 2);
		rows(screen);
		// Row 1 on the Artists tab is Erik Satie, between Claude Debussy and Johann Sebastian
		// Bach.
		click(screen, 1);
		PlayerListActivity albums = next(screen, PlayerListActivity.class);
		assertEquals("Erik Satie", albums.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Gnossiennes | Erik Satie | 1 track",
				"Gymnopedies | Erik Satie | 2 tracks"), rows(albums));
		// Row 1 is Gymnopedies; the tap swaps the album list on this same screen for its tracks
		// instead of starting another screen.
		click(albums, 1);
		host.run();
		assertEquals(Arrays.asList("Gymnopedie No. 1 | Gymnopedies | Erik Satie",
				"Gymnopedie No. 2 | Gymnopedies | Erik Satie"), rows(albums));
		// The first Back brings the album list back on the same screen.
		albums.onBackPressed();
		host.run();
		assertEquals(2, rows(albums).size());
		assertEquals("Gnossiennes", text(row(albums, 0), R.id.mediaTitle));
		// The second Back, with nothing left to go back to, finishes the screen.
		albums.onBackPressed();
		assertTrue(albums.isFinishing());
	}

	@Test
	public void artistsAlbumsSearchAndPlayAfterTheScreenTurns() throws Exception {
		PlayerTabsActivity screen = tabs();
		selectTab(screen, 2);
		rows(screen);
		click(screen, 1);
		host.run();
		// The controller is kept in a variable so the same screen can be recreated below, the way
		// a device does when it is turned.
		ActivityController<PlayerListActivity> controller = Robolectric.buildActivity(
				PlayerListActivity.class, shadowOf(screen).getNextStartedActivity()).setup().visible();
		rows(controller.get());
		// recreate() tears the activity down and builds a fresh one from its saved state; the
		// asserts that follow show the albums and the search still work on the new instance.
		final PlayerListActivity albums = controller.recreate().get();
		assertEquals(2, rows(albums).size());
		albums.onQueryTextChange("gymno");
		assertTrue(host.waitFor(() -> list(albums).getCount() == 1));

		ListView list = list(albums);
		// A long press opens the context menu, and the pick below goes to the fragment found by
		// its tag "1 2".
		list.getOnItemLongClickListener().onItemLongClick(list, row(albums, 0), 0, 0);
		((MusicListFragmentLoader) albums.getSupportFragmentManager().findFragmentByTag("1 2"))
				.onContextItemSelected(new RoboMenuItem(R.id.playAsPlaylist));
		next(albums, PlayerActivity.class);
		// 2 is the number of Gymnopedies tracks, so the search-filtered album is the one queued.
		assertEquals(2, host.player.get().getPlaylistSize());
		assertEquals("Gymnopedie No. 1", host.player.get().getNowPlayingMusic().getTitle());
	}

	@Test
	public void tappingATrackPlaysItOnThePlayerScreen() throws Exception {
		PlayerTabsActivity screen = tabs();
		rows(screen);
		// Position 3 is "Gymnopedie No. 1", the fourth of the eight sorted tracks.
		click(screen, 3);
		TimeZone zone = TimeZone.getDefault();
		// A zone half an hour off leaves the times as they are.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		PlayerActivity player;
		try {
			player = next(screen, PlayerActivity.class);
		} finally {
			TimeZone.setDefault(zone);
		}
		MediaPlayerService service = host.player.get();
		assertTrue(service.isPlaying());
		assertEquals("Gymnopedie No. 1", service.getNowPlayingMusic().getTitle());
		assertEquals("Gymnopedie No. 1", player.getSupportActionBar().getTitle());
		assertEquals("Erik Satie", player.getSupportActionBar().getSubtitle());
		// "03:10" is 190 s, the track's length; the half-hour zone set above would change the text
		// if the time were formatted as a clock time instead of a duration.
		assertEquals("03:10", text(player.getWindow().getDecorView(), R.id.songLength));
		assertEquals("00:00", text(player.getWindow().getDecorView(), R.id.currentSongPosition));
		// Index 3 of 8 tracks is shown counting from one, so "4/8".
		assertEquals("4/8", text(player.getWindow().getDecorView(), R.id.playListTextView));
	}

	/** Taps a track of the Musics tab and opens the player screen that the tap starts. */
	PlayerActivity play(PlayerTabsActivity screen, int position) throws Exception {
		rows(screen);
		click(screen, position);
		return next(screen, PlayerActivity.class);
	}

	static int drawable(Activity screen, int id) {
		// Compares the resource the button's drawable was made from, because the drawable objects
		// themselves are not compared.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Long-presses a row of the tab and picks "Play as playlist". */
	void playAsPlaylist(PlayerTabsActivity screen, int tab, String tag, int position)
			throws Exception {
		selectTab(screen, tab);
		rows(screen);
		ListView list = list(screen);
		// The row view and position are passed to the long-click listener that the list holds, as
		// a real long press would do.
		list.getOnItemLongClickListener().onItemLongClick(list, row(screen, position), position, 0);
		((MusicListFragmentLoader) screen.getSupportFragmentManager().findFragmentByTag(tag))
				.onContextItemSelected(new RoboMenuItem(R.id.playAsPlaylist));
		host.run();
	}

	@Test
	public void longPressPlaysAnAlbumOrAnArtistAsPlaylist() throws Exception {
		PlayerTabsActivity screen = tabs();
		// Row 2 on the Albums tab is Goldberg Variations, 3 tracks, and its first track is Aria.
		playAsPlaylist(screen, 1, "ALBUMS", 2);
		next(screen, PlayerActivity.class);
		MediaPlayerService service = host.player.get();
		assertTrue(service.isPlaying());
		assertEquals("Aria", service.getNowPlayingMusic().getTitle());
		assertEquals(3, service.getPlaylistSize());

		// Row 2 on the Artists tab is Johann Sebastian Bach, whose two albums hold 4 tracks; the
		// same service replaces its playlist with them.
		playAsPlaylist(screen, 2, "ARTISTS", 2);
		assertEquals(4, service.getPlaylistSize());
		assertEquals("Johann Sebastian Bach", service.getNowPlayingMusic().getArtist());
	}

	/** Taps a button of the screen. */
	void press(Activity screen, int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	@Test
	public void playerControlsReachTheServiceAndTheScreenFollows() throws Exception {
		PlayerActivity player = play(tabs(), 3);
		MediaPlayerService service = host.player.get();

		press(player, R.id.playPauseButton);
		assertFalse(service.isPlaying());
		// Paused, the button shows the play picture; playing, it shows the pause picture.
		assertEquals(R.drawable.btnplay, drawable(player, R.id.playPauseButton));
		press(player, R.id.playPauseButton);
		assertTrue(service.isPlaying());
		assertEquals(R.drawable.btnpause, drawable(player, R.id.playPauseButton));

		press(player, R.id.nextButton);
		assertEquals("Gymnopedie No. 2", service.getNowPlayingMusic().getTitle());
		assertEquals("Gymnopedie No. 2", player.getSupportActionBar().getTitle());
		assertEquals("5/8", text(player.getWindow().getDecorView(), R.id.playListTextView));
		press(player, R.id.previousButton);
		assertEquals("Gymnopedie No. 1", service.getNowPlayingMusic().getTitle());

		SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar);
		player.onStartTrackingTouch(seekBar);
		// A seek happens only once tracking stops, so start, change and stop are called in the
		// same order as a drag.
		player.onProgressChanged(seekBar, 60000, true);
		player.onStopTrackingTouch(seekBar);
		host.run();
		assertEquals(60000, service.getPlayerCurrentPosition());

		// No host.run() here; the press() that follows runs the pending work for both buttons
		// together.
		player.findViewById(R.id.randomButton).performClick();
		press(player, R.id.repeatButton);
		assertTrue(service.isRandomEnabled());
		assertTrue(service.isRepeatEnabled());
		assertEquals(R.drawable.btnrandomon, drawable(player, R.id.randomButton));
		assertEquals(R.drawable.btnrepeaton, drawable(player, R.id.repeatButton));

		// The random and repeat states are checked only after the service is destroyed, so they
		// must have been saved to the preferences by then.
		host.player.destroy();
		assertTrue(PreferencesRetriever.getRandomMusicsStatus(service));
		assertTrue(PreferencesRetriever.getRepeatMusicStatus(service));
	}

	@Test
	public void aFinishedTrackMovesOn() throws Exception {
		play(tabs(), 3);
		MediaPlayerService service = host.player.get();
		// 190001 ms is 1 ms beyond the 190000 ms track, so the track has surely ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(190001));
		host.run();
		assertEquals("Gymnopedie No. 2", service.getNowPlayingMusic().getTitle());
		assertTrue(service.isPlaying());
	}

	@Test
	public void notificationCarriesTheTrackAndItsButtons() throws Exception {
		PlayerTabsActivity screen = tabs();
		play(screen, 0);
		MediaPlayerService service = host.player.get();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(PlayerActivity.class.getName(), shadowOf(notification.contentIntent)
				.getSavedIntent().getComponent().getClassName());
		// The remote view is applied to a real view so that its buttons can be clicked.
		View view = notification.contentView.apply(service, null);
		assertEquals("Aria", text(view, R.id.notification_trackname));
		assertEquals("Johann Sebastian Bach", text(view, R.id.notification_artist));

		view.findViewById(R.id.notification_buttonPlayPause).performClick();
		host.run();
		assertFalse(service.isPlaying());
		// Read from the newest notification, since the buttons are taken from it again after each
		// change.
		view = shadowOf(service).getLastForegroundNotification().contentView.apply(service, null);
		view.findViewById(R.id.notification_buttonNext).performClick();
		host.run();
		assertEquals("Clair de lune", service.getNowPlayingMusic().getTitle());
		view = shadowOf(service).getLastForegroundNotification().contentView.apply(service, null);
		view.findViewById(R.id.notification_buttonClose).performClick();
		host.run();
		// Close ends the player service itself, not only its playback.
		assertTrue(host.playerDestroyed);
	}

	@Test
	public void playingRowAnimatesAndNowPlayingIsEnabled() throws Exception {
		PlayerTabsActivity screen = tabs();
		MenuItem nowPlaying = menu(screen).findItem(R.id.nowPlaying);
		// Nothing is playing yet, so "Now playing" is disabled.
		assertFalse(nowPlaying.isEnabled());
		play(screen, 3);
		assertTrue(nowPlaying.isEnabled());
		// The rows are rebuilt through row(), so the animation reflects the track that is playing
		// now.
		assertEquals(View.VISIBLE, row(screen, 3).findViewById(R.id.playingAnimation).getVisibility());
		assertEquals(View.GONE, row(screen, 2).findViewById(R.id.playingAnimation).getVisibility());
	}

	@Test
	public void exitStopsTheServicesAndOtherScreensLetGo() throws Exception {
		PlayerTabsActivity screen = tabs();
		PlayerActivity player = play(screen, 0);
		shadowOf(player).clickMenuItem(R.id.exit);
		host.run();
		assertTrue(host.playerDestroyed);
		assertTrue(player.isFinishing());

		// FINISH is sent after exit so the services stop for good; the tabs screen lets go of its
		// connection, which the unbound list being non-empty shows.
		host.player.get().onStartCommand(new Intent(MediaPlayerService.FINISH), 0, 0);
		host.run();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
		assertFalse(menu(screen).findItem(R.id.nowPlaying).isEnabled());
	}

	@Test
	public void callsHeadsetAndFocusLossPause() throws Exception {
		play(tabs(), 3);
		MediaPlayerService service = host.player.get();
		// Seeks to 10000 ms before the call, so the resume point can be checked afterwards.
		service.onStartCommand(new Intent(MediaPlayerService.SEEK_TO)
				.putExtra(MediaPlayerService.SEEK_TO, 10000), 0, 0);
		host.run();
		service.startService(new Intent(service, HandsFreeService.class));
		host.run();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) service
				.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		host.run();
		assertFalse(service.isPlaying());
		assertFalse(HandsFreeService.isRunning());
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		host.run();
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		host.run();
		assertTrue(service.isPlaying());
		// The test expects the position 3000 ms behind the 10000 ms it was sought to, give or take
		// 100 ms.
		assertEquals(7000, service.getPlayerCurrentPosition(), 100);
		// Voice commands that ran before the call run again after it.
		assertTrue(HandsFreeService.isRunning());
		host.voice.destroy();

		ShadowAudioManager audio = shadowOf((AudioManager) service
				.getSystemService(Context.AUDIO_SERVICE));
		// Takes the listener from the last focus request, which the service made when it started
		// playing.
		audio.getLastAudioFocusRequest().listener.onAudioFocusChange(
				AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(service.isPlaying());
		audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		// A headset plug broadcast whose state is 0 means the headset was pulled out.
		service.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		host.run();
		assertFalse(service.isPlaying());
	}

	@Test
	public void settingsSwitchesChangeThePreferences() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Bitmap thumbnail = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		PlayerTabsActivity screen = tabs();
		rows(screen);
		shadowOf(screen).clickMenuItem(R.id.settings);
		SettingsActivity settings = next(screen, SettingsActivity.class);
		ListView list = settings.getListView();
		// Each click toggles one switch once: thumbnails go from on to off, while always-on voice
		// commands and compatibility mode go from off to on.
		for (int i = 0; i < 3; i++)
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		assertFalse(PreferencesRetriever.getThumbnailStatus(context));
		assertTrue(PreferencesRetriever.getAlwaysOnVoiceCommandsStatus(context));
		assertTrue(PreferencesRetriever.getCompatibilityModeStatus(context));
		// -2 is just a cache key; while thumbnails are off the cache turns the bitmap away and
		// returns false.
		assertFalse(BitmapWorkerTask.addBitmapToMemoryCache(-2, thumbnail));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(BitmapWorkerTask.addBitmapToMemoryCache(-2, thumbnail));

		play(screen, 0);
		// Always-on voice commands, switched on above, start the voice service along with
		// playback.
		assertTrue(HandsFreeService.isRunning());
		host.voice.destroy();
	}

	@Test
	public void aboutShowsLinks() {
		PlayerTabsActivity screen = tabs();
		shadowOf(screen).clickMenuItem(R.id.about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		TextView links = (TextView) about.findViewById(R.id.links);
		assertEquals(2, links.getUrls().length);
	}

	/**
	 * Says the word's clip into the microphone, then silence. Each recorder, one that is open now
	 * or one opened later, hears it from its start.
	 */
	static void say(String word) throws IOException {
		// The clip holds raw 16-bit samples, read as little-endian shorts below.
		final byte[] clip = Files.readAllBytes(
				new File("src/test/resources/speech/" + word + ".raw").toPath());
		final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> heard =
				new ConcurrentHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>();
		// computeIfAbsent gives each AudioRecord its own buffer the first time it is asked, so
		// every recorder hears the clip from its start; a concurrent map is used because the
		// recognizer thread reads it.
		ShadowAudioRecord.setSourceProvider(record -> heard.computeIfAbsent(record, r -> {
			final ShortBuffer speech = ByteBuffer.wrap(clip).order(ByteOrder.LITTLE_ENDIAN)
					.asShortBuffer();
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
					// Copies what remains of the clip and fills the rest with zeros, so once the
					// clip runs out the recorder hears silence.
					int n = Math.min(size, speech.remaining());
					speech.get(data, offset, n);
					Arrays.fill(data, offset + n, offset + size, (short) 0);
					// Always reports a full read, so the recognizer never sees a short or negative
					// count.
					return size;
				}
			};
		}));
	}

	static boolean recognizerRunning() {
		// True while any thread has a frame in RecognizerTask, which is how the test tells that
		// its run() loop is still alive.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement call : stack)
				if (call.getClassName().equals(RecognizerTask.class.getName()))
					return true;
		return false;
	}

	@Test
	public void spokenPauseAndResumeCommandThePlayer() throws Exception {
		PlayerActivity player = play(tabs(), 3);
		final MediaPlayerService service = host.player.get();
		// Said before the microphone opens, so the recognizer hears the whole word.
		say("pause");
		// Toggling voice control on starts the voice service, whose recognizer hears "pause"
		// through say().
		shadowOf(player).clickMenuItem(R.id.voiceControlOption);
		host.run();
		assertTrue(HandsFreeService.isRunning());
		assertNotNull(shadowOf(host.voice.get()).getLastForegroundNotification());
		assertTrue(new File(HandsFreeService.getFilesPath(), "hmm/en_US/mdef").exists());
		// A thread just started may not show its first call yet.
		assertTrue(host.waitFor(AppTest::recognizerRunning));
		assertTrue(host.waitFor(() -> !service.isPlaying()));
		say("resume");
		assertTrue(host.waitFor(() -> service.isPlaying()));

		shadowOf(player).clickMenuItem(R.id.voiceControlOption);
		host.run();
		assertFalse(HandsFreeService.isRunning());
		// Turning voice control off must also end the recognizer's thread, not just the service.
		assertFalse(recognizerRunning());
	}

	@Test
	public void compatibilityModeTurnsTheCommandsOff() {
		HandsFreeService voice = Robolectric.buildService(HandsFreeService.class).create().get();
		Bundle pause = new Bundle();
		pause.putString("hyp", "PAUSE");
		// Only the "hyp" key is read; "PAUSE" becomes a PAUSE start of the player service.
		voice.onResults(pause);
		assertEquals(MediaPlayerService.PAUSE,
				shadowOf(voice).getNextStartedService().getAction());
		PreferenceManager.getDefaultSharedPreferences(voice).edit()
				.putBoolean("keyPrefVoiceTroubleshoot", true).commit();
		voice.onResults(pause);
		// With the troubleshoot key set to true, the same result starts nothing.
		assertNull(shadowOf(voice).getNextStartedService());
	}

	@Test
	public void hypothesisCheckReportsTheBestWordOnceAfter600ms() throws Exception {
		final List<String> reported = new Vector<String>();
		HypothesisCheck check = new HypothesisCheck(new RecognitionListener() {
			public void onPartialResults(Bundle b) {
			}

			public void onResults(Bundle b) {
				reported.add(b.getString("hyp"));
			}

			public void onError(int err) {
			}
		});
		Thread thread = new Thread(check);
		thread.start();
		// Scores 1200, 3400 and 2000: PAUSE has the highest, whatever order they come in.
		check.addHypothesis(1200, "PLAY");
		check.addHypothesis(3400, "PAUSE");
		check.addHypothesis(2000, "RESUME");
		// After 100 ms nothing has been reported yet; the test method's name gives 600 ms as the
		// time before a report.
		Thread.sleep(100);
		assertTrue(reported.isEmpty());
		// Allows the check up to 5 s to report and stop; the Vector takes the report that comes
		// from its thread.
		thread.join(5000);
		assertEquals(Arrays.asList("PAUSE"), reported);
		assertFalse(check.isRunning());
	}

	@Test
	public void thumbnailsShowEachRowsAlbumArtUnlessTurnedOff() throws Exception {
		PlayerTabsActivity screen = tabs();
		rows(screen);
		final ImageView art = (ImageView) row(screen, 1).findViewById(R.id.mediaArt);
		// The row first shows another drawable; the exact class BitmapDrawable marks the moment
		// the album art has arrived.
		assertTrue(host.waitFor(() -> art.getDrawable().getClass() == BitmapDrawable.class));
		assertTrue(shadowOf(((BitmapDrawable) art.getDrawable()).getBitmap()).getDescription()
				.startsWith("Bitmap for content://media/external/audio/albumart/5 "));
		PreferenceManager.getDefaultSharedPreferences(screen).edit()
				.putBoolean("keyPrefAlbumThumbnails", false).commit();
		// row() builds a fresh row, which already reads the preference that was just turned off.
		assertEquals(View.GONE, row(screen, 1).findViewById(R.id.mediaArt).getVisibility());
	}

	@Test
	public void artistArtLandsOnTheRowItWasLookedUpFor() throws Exception {
		PlayerTabsActivity screen = tabs();
		selectTab(screen, 2);
		rows(screen);
		final List<Runnable> work = new ArrayList<Runnable>();
		// AsyncTask work is queued in this list instead of running, so the test picks the order in
		// which the lookups finish.
		ShadowPausedAsyncTask.overrideExecutor(work::add);
		ListView list = list(screen);
		View view = list.getAdapter().getView(1, null, list);
		// The view made for row 1 (Erik Satie) is reused for row 0 (Claude Debussy), so two
		// lookups target one view.
		list.getAdapter().getView(0, view, list);
		// The first row's lookup, Erik Satie's, ends after the second's, Claude Debussy's.
		while (!work.isEmpty()) {
			// Runs the newest task first, which puts the earlier, stale lookup last.
			for (int i = work.size() - 1; i >= 0; i--)
				work.remove(i).run();
			// Idling the main looper delivers results and may queue more work, hence the outer
			// loop until the list is empty.
			shadowOf(Looper.getMainLooper()).idle();
		}
		ImageView art = (ImageView) view.findViewById(R.id.mediaArt);
		// albumart/5 belongs to Suite bergamasque, Claude Debussy's album, so the view shows art
		// for the row it now holds.
		assertTrue(shadowOf(((BitmapDrawable) art.getDrawable()).getBitmap()).getDescription()
				.startsWith("Bitmap for content://media/external/audio/albumart/5 "));
	}

	@Test
	public void playlistWrapsRepeatsAndShufflesThroughEveryTrack() throws Exception {
		PlayerTabsActivity screen = tabs();
		PlayerActivity player = play(screen, 7);
		MediaPlayerService service = host.player.get();
		// Position 7 is "Variatio 2", the last track, so Next wraps round to Aria and Previous
		// wraps back.
		press(player, R.id.nextButton);
		assertEquals("Aria", service.getNowPlayingMusic().getTitle());
		press(player, R.id.previousButton);
		assertEquals("Variatio 2", service.getNowPlayingMusic().getTitle());

		press(player, R.id.repeatButton);
		// With repeat on, a finished track plays itself again.
		service.onCompletion(null);
		host.run();
		assertEquals("Variatio 2", service.getNowPlayingMusic().getTitle());

		press(player, R.id.randomButton);
		// 8 distinct titles across 8 tracks means shuffling reached every track with none heard
		// twice.
		assertEquals(8, shuffled(player, service).size());
		// A track tapped while shuffling starts a shuffled queue from itself.
		click(screen, 3);
		host.run();
		assertEquals(8, shuffled(player, service).size());
	}

	@Test
	public void playerKeepsPlayingOutsideAPlaylistAndWhilePreparing() throws Exception {
		MediaPlayerService service = host.player.get();
		service.onStartCommand(new Intent(MediaPlayerService.PLAY).putExtra("musicId", 1)
				.putExtra("title", "Aria"), 0, 0);
		host.run();
		service.onStartCommand(new Intent(MediaPlayerService.RANDOM_ON), 0, 0);
		host.run();
		assertTrue(service.isRandomEnabled());
		// Album 99 is none of the library's albums, so the playlist comes out empty while Aria
		// keeps playing.
		service.onStartCommand(new Intent(MediaPlayerService.CREATE_PLAYLIST_AND_PLAY)
				.putExtra("where", MediaStore.Audio.Media.ALBUM_ID + " = ?")
				.putExtra("topEntityId", 99), 0, 0);
		service.onStartCommand(new Intent(MediaPlayerService.NEXT), 0, 0);
		host.run();
		assertEquals(0, service.getPlaylistSize());
		assertEquals("Aria", service.getNowPlayingMusic().getTitle());
		assertTrue(service.isPlaying());

		service.onStartCommand(new Intent(MediaPlayerService.RANDOM_OFF), 0, 0);
		service.onStartCommand(new Intent(MediaPlayerService.CREATE_PLAYLIST_AND_PLAY)
				.putExtra("sortOrder", MediaStore.Audio.Media.TITLE), 0, 0);
		host.run();
		// As on a device, a player asked for its duration while it prepares fails the track.
		shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "mediaPlayer"))
				.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// The two single tasks get the switch to the point where the duration is asked while the
		// player is still preparing.
		service.onStartCommand(new Intent(MediaPlayerService.NEXT), 0, 0);
		shadowOf(Looper.getMainLooper()).runOneTask();
		shadowOf(Looper.getMainLooper()).runOneTask();
		// -1 is the size the service reports for the failed track; host.run() below then moves on.
		assertEquals(-1, service.getCurrentMusicSize());
		host.run();
		assertEquals("Clair de lune", service.getNowPlayingMusic().getTitle());
		assertTrue(service.isPlaying());
	}

	/** The current track and the seven that Next goes to. */
	HashSet<String> shuffled(PlayerActivity player, MediaPlayerService service) {
		HashSet<String> heard = new HashSet<String>();
		heard.add(service.getNowPlayingMusic().getTitle());
		// Seven presses of Next, plus the current track, cover all eight tracks once.
		for (int i = 0; i < 7; i++) {
			press(player, R.id.nextButton);
			heard.add(service.getNowPlayingMusic().getTitle());
		}
		return heard;
	}
}
