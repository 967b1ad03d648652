package br.com.daldavia.handsfreemusiclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.daldavia.handsfreemusiclite.gui.PlayerActivity;
import br.com.daldavia.handsfreemusiclite.gui.PlayerListActivity;
import br.com.daldavia.handsfreemusiclite.gui.PlayerTabsActivity;
import br.com.daldavia.handsfreemusiclite.service.MediaPlayerService;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Host;

/** The library jobs, through the app's screens and MediaPlayerService on the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host(new File("stubs/host/library.txt"));
	}

	PlayerTabsActivity tabs() {
		return Robolectric.buildActivity(PlayerTabsActivity.class).setup().visible().get();
	}

	<T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, intent).setup().visible().get();
		host.run();
		return screen;
	}

	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	/** The rows on screen once the list has loaded, as "title | medium | small". */
	List<String> rows(final Activity screen) throws InterruptedException {
		host.waitFor(() -> list(screen) != null && list(screen).getCount() > 0);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list(screen).getCount(); i++) {
			View row = row(screen, i);
			rows.add(text(row, R.id.mediaTitle) + " | " + text(row, R.id.mediaMediumDescription)
					+ " | " + text(row, R.id.mediaSmallDescription));
		}
		return rows;
	}

	static View row(Activity screen, int position) {
		ListView list = list(screen);
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void click(Activity screen, int position) {
		ListView list = list(screen);
		list.performItemClick(row(screen, position), position, list.getItemIdAtPosition(position));
	}

	void selectTab(SherlockFragmentActivity screen, int tab) {
		ActionBar bar = screen.getSupportActionBar();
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
		assertTrue(shadowOf(screen).clickMenuItem(R.id.settings));
	}

	@Test
	public void tabsListTheLibrarySortedWithCounts() throws Exception {
		PlayerTabsActivity screen = tabs();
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
		PlayerTabsActivity screen = tabs();
		selectTab(screen, 1);
		rows(screen);
		screen.onQueryTextChange("gymno");
		host.waitFor(() -> list(screen).getCount() == 1);
		assertEquals(Arrays.asList("Gymnopedies | Erik Satie | 2 tracks"), rows(screen));
	}

	@Test
	public void artistOpensAlbumsThenTracksAndBackReturns() throws Exception {
		PlayerTabsActivity screen = tabs();
		selectTab(screen, 2);
		rows(screen);
		click(screen, 1);
		PlayerListActivity albums = next(screen, PlayerListActivity.class);
		assertEquals("Erik Satie", albums.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Gnossiennes | Erik Satie | 1 track",
				"Gymnopedies | Erik Satie | 2 tracks"), rows(albums));
		click(albums, 1);
		host.run();
		assertEquals(Arrays.asList("Gymnopedie No. 1 | Gymnopedies | Erik Satie",
				"Gymnopedie No. 2 | Gymnopedies | Erik Satie"), rows(albums));
		albums.onBackPressed();
		host.run();
		assertEquals(2, rows(albums).size());
		assertEquals("Gnossiennes", text(row(albums, 0), R.id.mediaTitle));
		albums.onBackPressed();
		assertTrue(albums.isFinishing());
	}

	@Test
	public void tappingATrackPlaysItOnThePlayerScreen() throws Exception {
		PlayerTabsActivity screen = tabs();
		rows(screen);
		click(screen, 3);
		PlayerActivity player = next(screen, PlayerActivity.class);
		MediaPlayerService service = host.player.get();
		assertTrue(service.isPlaying());
		assertEquals("Gymnopedie No. 1", service.getNowPlayingMusic().getTitle());
		assertEquals("Gymnopedie No. 1", player.getSupportActionBar().getTitle());
		assertEquals("Erik Satie", player.getSupportActionBar().getSubtitle());
		assertEquals("03:10", text(player.getWindow().getDecorView(), R.id.songLength));
		assertEquals("00:00", text(player.getWindow().getDecorView(), R.id.currentSongPosition));
		assertEquals("4/8", text(player.getWindow().getDecorView(), R.id.playListTextView));
	}
}
