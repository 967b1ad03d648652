/*
 * Top-level browser with three action-bar tabs for songs, albums and artists, each backed by one
 * MusicListFragmentLoader held in lists under a fixed tag. onTabSelected creates a tab's fragment
 * on first use or reattaches it, onTabUnselected detaches it, and onAttachFragment configures each
 * fragment by its tag with type, projection, ordering and content URI whenever the manager
 * attaches it, including after rotation. selectedTab ties search filtering, redraws and saved
 * state to the visible tab. Like the list activity, it binds to MediaPlayerService and listens for
 * its broadcasts between onResume and onPause.
 */
package br.com.daldavia.handsfreemusiclite.gui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import br.com.daldavia.handsfreemusiclite.R;
import br.com.daldavia.handsfreemusiclite.aux.PreferencesRetriever;
import br.com.daldavia.handsfreemusiclite.service.HandsFreeService;
import br.com.daldavia.handsfreemusiclite.service.MediaPlayerService;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

/**
 * Activity con tabs que muestra las listas de musicas, albums y artistas.
 * Cada tab tiene su propio Fragment, identificado por su tag.
 */
public class PlayerTabsActivity extends SherlockFragmentActivity implements ActionBar.TabListener, SearchView.OnQueryTextListener {

    /**
     * Indices into lists and the value saved as "selectedTab"; they follow the order tabs are
     * added, so setSelectedNavigationItem with a saved index selects the same tab.
     */
    private static final int MUSIC_TAB_ID = 0x00;
    private static final int ALBUM_TAB_ID = 0x01;
    private static final int ARTIST_TAB_ID = 0x02;

    /**
     * Fragment tags; onAttachFragment reads them to decide how each fragment is configured.
     */
    private static final String MUSIC_TAB_TAG = "MUSICS";
    private static final String ALBUM_TAB_TAG = "ALBUMS";
    private static final String ARTIST_TAB_TAG = "ARTISTS";

    private int selectedTab = MUSIC_TAB_ID;
    /**
     * One slot per tab, null until the tab is first selected or its fragment is found by tag.
     */
    private Fragment[] lists = {null, null, null};
    private SearchView searchView;

    /**
     * Tab labels, compared with a tab's text to work out which index it stands for.
     */
    private String musicTabText, albumTabText, artistTabText;
    private MenuItem nowPlaying = null;
    private boolean isBound = false;
    private MediaPlayerService serviceInstance = null;
    private boolean lastThumbnailPreference;

    private ActionBar actionBar;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            serviceInstance = ((MediaPlayerService.ServiceBinder)binder).getService();
            isBound = true;
            if(nowPlaying != null) nowPlaying.setEnabled(serviceInstance.getNowPlayingMusic() != null && !serviceInstance.getNowPlayingMusic().isNull());

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isBound = false;
            serviceInstance = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	Resources res = getResources();

    	musicTabText = res.getString(R.string.MusicTabLabel);
    	albumTabText = res.getString(R.string.AlbumTabLabel);
    	artistTabText = res.getString(R.string.ArtistTabLabel);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragmenttabslayout);
        actionBar = getSupportActionBar();

        searchView = new SearchView(getSupportActionBar().getThemedContext());
    	searchView.setQueryHint(res.getString(R.string.searchFor));
    	searchView.setOnQueryTextListener(this);

        // After rotation the manager already holds these fragments, so finding them lets
        // onTabSelected reattach instead of adding duplicates.
        lists[MUSIC_TAB_ID] = getSupportFragmentManager().findFragmentByTag(MUSIC_TAB_TAG);
        lists[ALBUM_TAB_ID] = getSupportFragmentManager().findFragmentByTag(ALBUM_TAB_TAG);
        lists[ARTIST_TAB_ID] = getSupportFragmentManager().findFragmentByTag(ARTIST_TAB_TAG);

        lastThumbnailPreference = PreferencesRetriever.getThumbnailStatus(this);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The first tab added in tabs mode becomes selected, which runs onTabSelected and puts the
        // songs list on screen.
        actionBar.addTab(actionBar.newTab().setText(R.string.MusicTabLabel).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.AlbumTabLabel).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.ArtistTabLabel).setTabListener(this));
        if(savedInstanceState != null)
        {
            // Falls back to the current selectedTab, the music tab, if the key is absent.
            int newSelectedTab = savedInstanceState.getInt("selectedTab", selectedTab);
            getSupportActionBar().setSelectedNavigationItem(newSelectedTab);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedTab", selectedTab);
    }

    /**
     * Every fragment attached to this activity is cast unconditionally, so each one must be a
     * MusicListFragmentLoader.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        MusicListFragmentLoader m = (MusicListFragmentLoader)fragment;
        if(fragment.getTag() != null) {
            m.setContext(this);
            if(fragment.getTag().equals(ALBUM_TAB_TAG))
            {
                m.setType(MusicListFragmentLoader.TYPE_ALBUM);
                m.setProjection(MusicListFragmentLoader.ALBUM_PROJECTION);
                m.setOrdering(MediaStore.Audio.Albums.ALBUM);
                m.setUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
                m.setDescSmall(R.plurals.numberOfTracks);
            }

            if(fragment.getTag().equals(ARTIST_TAB_TAG))
            {
                m.setType(MusicListFragmentLoader.TYPE_ARTIST);
                m.setProjection(MusicListFragmentLoader.ARTIST_PROJECTION);
                m.setOrdering(MediaStore.Audio.Artists.ARTIST);
                m.setUri(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI);
                m.setDescSmall(R.plurals.numberOfTracks);
                m.setDescMedium(R.plurals.numberOfAlbums);
            }

            if(fragment.getTag().equals(MUSIC_TAB_TAG))
            {
                m.setType(MusicListFragmentLoader.TYPE_MUSIC);
                m.setProjection(MusicListFragmentLoader.MUSIC_PROJECTION);
                m.setOrdering(MediaStore.Audio.Media.TITLE);
                m.setUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            }
        }
        // A fragment left without a URI, or reporting isBugged, is taken out of the manager right
        // away.
        if(m.getUri() == null || m.isBugged())
        {
            getSupportFragmentManager().beginTransaction().detach(fragment).remove(fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.main_menu, menu);

    	MenuItem item = menu.add("Search");
    	item.setIcon(R.drawable.abs__ic_search);
    	item.setActionView(searchView);
    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        nowPlaying = menu.findItem(R.id.nowPlaying);
        // Service may not be connected yet; onServiceConnected updates the item later.
        nowPlaying.setEnabled(serviceInstance != null && serviceInstance.getNowPlayingMusic() != null && !serviceInstance.getNowPlayingMusic().isNull());

    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.nowPlaying:
                Intent i = new Intent(this, PlayerActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                return true;
            case R.id.settings:
                i = new Intent(this, SettingsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			startActivity(i);
                return true;
            case R.id.about:
                View aboutView = getLayoutInflater().inflate(R.layout.aboutdialog, null);
                TextView tv = (TextView)aboutView.findViewById(R.id.links);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                AlertDialog aboutDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.about)
                .setView(aboutView)
                .create();


                aboutDialog.show();
                return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hacer un bind de la actividad con el servicio.
        Intent bindIntent = new Intent(this, MediaPlayerService.class);
        // Bound from here on, so onPause unbinds even before the connection arrives.
        isBound = bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(MediaPlayerService.BROADCAST_MUSIC_CHANGE);
        iFilter.addAction(MediaPlayerService.STATUS_PAUSED);
        iFilter.addAction(MediaPlayerService.STATUS_PLAYING);
        iFilter.addAction(MediaPlayerService.FINISH);
        registerReceiver(musicInfoReceiver, iFilter);

        boolean thumbnailPreference = PreferencesRetriever.getThumbnailStatus(this);
        // Si recupero una información diferente a la previa, indicar para que se vuelva a cargar la lista.
        if(thumbnailPreference != lastThumbnailPreference)
        {
            String text = actionBar.getSelectedTab().getText().toString();
            int index = MUSIC_TAB_ID;
            if(text != null)
            {
                if(text.equals(musicTabText))
                {
                    index = MUSIC_TAB_ID;
                }
                else if(text.equals(albumTabText))
                {
                    index = ALBUM_TAB_ID;
                }
                else
                {
                    index = ARTIST_TAB_ID;
                }
                ((MusicListFragmentLoader)lists[index]).getListView().invalidateViews();
            }
        }
        // Stored so the next resume compares against the current value.
        lastThumbnailPreference = thumbnailPreference;

        // Volver a dibujar la lista del tab seleccionado.
        if(lists[selectedTab] != null)
        {
            try
            {
                ((MusicListFragmentLoader)lists[selectedTab]).getListView().invalidateViews();
            }
            catch(Exception ex)
            {
                // Any exception from the redraw is printed and ignored so resuming continues.
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(isBound)
        {
            unbindService(serviceConnection);
            isBound = false;
            serviceInstance = null;
        }
        // Paired with the registration in onResume.
        unregisterReceiver(musicInfoReceiver);
    }



	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		// Desactivar la busqueda en caso se haya utilizado.
		searchView.setQuery("", false);
		searchView.clearFocus();
		String tag = null;
		// Tab text maps to index and tag; text matching neither songs nor albums counts as
		// artists.
		if(tab.getText().equals(musicTabText))
		{
			selectedTab = MUSIC_TAB_ID;
			tag = MUSIC_TAB_TAG;
		}
		else if(tab.getText().equals(albumTabText))
		{
			selectedTab = ALBUM_TAB_ID;
			tag = ALBUM_TAB_TAG;
		}
		else
		{
			selectedTab = ARTIST_TAB_ID;
			tag = ARTIST_TAB_TAG;
		}

		if(lists[selectedTab] == null)
		{
			// Created through its no-argument constructor; adding it under the tag makes the
			// manager call onAttachFragment, which configures it.
			lists[selectedTab] = Fragment.instantiate(this, MusicListFragmentLoader.class.getName());
	        ft.add(android.R.id.content, lists[selectedTab], tag);
		}
		else
		{

	        // The detached fragment kept its state, so attaching is enough.
	        ft.attach(lists[selectedTab]);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction ft) {
		// selectedTab still names the outgoing tab here, because the action bar calls
		// onTabUnselected before onTabSelected for the new tab.
		ft.detach(lists[selectedTab]);

	}

	/**
	 * Reselecting the visible tab changes nothing.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// Drops focus from the search box; the filter was already applied as the text changed.
		searchView.clearFocus();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Filters only the visible tab's list, on every keystroke.
		if(lists[selectedTab] != null)
		{
		    ((MusicListFragmentLoader)lists[selectedTab]).setFilter(newText);
		}
		return true;
	}

    private BroadcastReceiver musicInfoReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) return;
            final String action = intent.getAction();
            if(action != null)
            {
                if(action.equals(MediaPlayerService.FINISH))
                {
                    // FINISH stops HandsFreeService, drops the binding and disables now-playing.
                    stopService(new Intent(PlayerTabsActivity.this, HandsFreeService.class));
                    if(isBound)
                    {
                        unbindService(serviceConnection);
                        isBound = false;
                        serviceInstance = null;
                        if(nowPlaying != null) nowPlaying.setEnabled(false);
                    }
                }
                else if(action.equals(MediaPlayerService.BROADCAST_MUSIC_CHANGE))
                {
                    // A new track means something is playing, so now-playing becomes available.
                    if(nowPlaying != null) nowPlaying.setEnabled(true);
                }
                ((MusicListFragmentLoader)lists[selectedTab]).getListView().invalidateViews();
            }

        }

    };
    static
    {
      // Runs once when the class initializes; a missing library raises UnsatisfiedLinkError.
      System.loadLibrary("pocketsphinx_jni");
    }
}
