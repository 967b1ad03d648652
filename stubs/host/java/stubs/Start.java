/*
 * The start: runs the app on its Robolectric host, launches PlayerTabsActivity and prints what
 * each tab shows. Not part of the test run; README gives the command.
 */
package stubs;

import android.widget.ListView;
import android.widget.TextView;

import br.com.daldavia.handsfreemusiclite.R;
import br.com.daldavia.handsfreemusiclite.gui.PlayerTabsActivity;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Selects each tab in turn and runs the host until its list has rows or the wait ends, then prints
 * three fields per row; a tab left empty prints only its heading.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		File library = new File(System.getProperty("library"));
		Host host = new Host(library);
		PlayerTabsActivity screen = Robolectric.buildActivity(PlayerTabsActivity.class).setup()
				.visible().get();
		ActionBar bar = screen.getSupportActionBar();
		System.out.println("== " + bar.getTitle() + " (library " + library + ")");
		for (int t = 0; t < bar.getTabCount(); t++) {
			bar.selectTab(bar.getTabAt(t));
			System.out.println("-- tab " + bar.getTabAt(t).getText());
			host.waitFor(() -> list(screen) != null && list(screen).getCount() > 0);
			ListView list = list(screen);
			for (int row = 0; list != null && row < list.getCount(); row++) {
				android.view.View view = list.getAdapter().getView(row, null, list);
				System.out.println("   " + text(view, R.id.mediaTitle) + " | "
						+ text(view, R.id.mediaMediumDescription) + " | "
						+ text(view, R.id.mediaSmallDescription));
			}
		}
	}

	private static ListView list(PlayerTabsActivity screen) {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	private static CharSequence text(android.view.View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
