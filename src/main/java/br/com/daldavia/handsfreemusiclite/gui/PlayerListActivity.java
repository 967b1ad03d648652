/*
 * Shows one music list at a time, either an album's tracks or an artist's albums, chosen by the
 * "newType", "id" and "name" extras, and swaps the visible MusicListFragmentLoader as the user
 * drills down. changeFragment builds a tag from type and id, reuses a fragment already registered
 * under that tag or configures a new one, detaches the previous list and records the step on the
 * back stack. tagList remembers every tag so onCreate can hand restored fragments the new activity
 * after rotation. onBackPressed pops that stack and points mFragment and the title at the entry
 * below. Between onResume and onPause the activity binds to MediaPlayerService and listens for its
 * broadcasts to enable the now-playing item and redraw the list.
 */
package br.com.daldavia.handsfreemusiclite.gui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import br.com.daldavia.handsfreemusiclite.R;
import br.com.daldavia.handsfreemusiclite.aux.PreferencesRetriever;
import br.com.daldavia.handsfreemusiclite.service.HandsFreeService;
import br.com.daldavia.handsfreemusiclite.service.MediaPlayerService;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity que muestra una lista segun el type y el id recibidos: las musicas
 * de un album o los albums de un artista. Para mostrar otra lista se reemplaza
 * el Fragment mFragment.
 */
public class PlayerListActivity extends SherlockFragmentActivity implements SearchView.OnQueryTextListener {

    /**
     * Stays -1 until changeFragment reads "newType"; -1 matches no case of the switch there, so it
     * falls to the branch that finishes the activity.
     */
    private int myType = -1;
    private String entityId = null;
    private String name = null;
    /**
     * The list currently attached; search filtering, redraws and back navigation all act on it,
     * and it is null until the first changeFragment or a restore.
     */
    private MusicListFragmentLoader mFragment = null;
    /**
     * Tags of every list added through changeFragment, each kept once, saved under "tagList" so
     * fragments can be found again after recreation.
     */
    private ArrayList<String> tagList = new ArrayList<String>();
    private FragmentManager fragmentManager = null;
    /**
     * Null until onCreateOptionsMenu runs, which is why every callback checks it before enabling
     * or disabling.
     */
    private MenuItem nowPlaying = null;
    private SearchView searchView;
    private boolean isBound = false;
    private MediaPlayerService serviceInstance = null;
    /**
     * Thumbnail setting seen at the last onCreate or onResume, compared on resume to notice a
     * change made in the settings screen.
     */
    private boolean lastThumbnailPreference;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            serviceInstance = ((MediaPlayerService.ServiceBinder)binder).getService();
            isBound = true;
            // Enabled only if the service reports a track that is neither null nor isNull(); the
            // connection can arrive before or after the menu exists, so onCreateOptionsMenu
            // repeats the same test.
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
        super.onCreate(savedInstanceState);

        setContentView(R.layout.player_list_activity_layout);
        fragmentManager = getSupportFragmentManager();

        // Must be built before changeFragment runs below, because changeFragment clears its query.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
    	searchView.setQueryHint(getResources().getString(R.string.searchFor));
    	searchView.setOnQueryTextListener(this);
    	// Cargamos la lista de strings por el cual se identifica cada Fragment
        //esto es para poder recuperar cada uno, cada vez que se rota la pantalla
        if(savedInstanceState != null)
        {
            String []tags = savedInstanceState.getStringArray("tagList");
            // Wrapped in a new ArrayList because Arrays.asList returns a fixed-size list and
            // changeFragment later adds tags to it.
            tagList = new ArrayList<String>(Arrays.asList(tags));
        }
        // Este ciclo es necesario para hacer save/restore de la información
        // mostrada en cada Fragment.
        for(String s:tagList)
        {
        	// Recuperamos el Fragment por su identificador
        	MusicListFragmentLoader m = (MusicListFragmentLoader)fragmentManager.findFragmentByTag(s);
            // En caso sea diferente de null entonces le asignaremos su contexto.
        	if(m != null)
            {
        		// Restored fragments still hold the previous activity as context, so it is
        		// replaced with this one. The attached one is the list on screen.
        		m.setContext(this);
        		if(!m.isDetached()) mFragment = m;
            }
        }

        Intent i = getIntent();
        // On first launch the intent extras pick the list; on recreation the fragment manager has
        // already restored the fragments, so only the title is taken back.
        if(i != null && savedInstanceState == null)
        {
            // If the intent has no extras, changeFragment gets null, myType stays -1 and the
            // activity finishes.
            changeFragment(i.getExtras());
        }
        else if(savedInstanceState != null && !savedInstanceState.isEmpty())
        {
            name = savedInstanceState.getString("name");
            getSupportActionBar().setTitle(name);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Baseline for the thumbnail comparison in onResume.
        lastThumbnailPreference = PreferencesRetriever.getThumbnailStatus(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("id", entityId);
        outState.putInt("newType", myType);
        outState.putString("name", name);
        // Bundle stores a String[], so the list is copied into an array of the same size.
        String []array = new String[tagList.size()];
        tagList.toArray(array);
        outState.putStringArray("tagList", array);
    }


    /**
     * Precondition: searchView is set. A null bundle keeps the previous id, type and name. The
     * pushed back stack entry is named with the tag and titled with name, which onBackPressed
     * reads back.
     */
    public void changeFragment(Bundle b)
    {
        Fragment previousFragment = mFragment;
        // Desactivar la busqueda en caso se haya utilizado.
        searchView.setQuery("", false);
        searchView.clearFocus();
        String tag = null;

        if(b != null)
        {
            entityId = b.getString("id");
            myType = b.getInt("newType");
            name = b.getString("name");
        }
        // Construir un identificador (el mismo es único, para evitar que se carguen listas
        // ya creadas).
        tag = String.valueOf(myType)+" "+entityId;
        // Verificar si ya fue usado previamente este Fragment.
        Fragment frag = fragmentManager.findFragmentByTag(tag);
        if(frag != null && frag instanceof MusicListFragmentLoader)
        {
        	// Si si fue usado entonces lo podemos recuperar y mostrar directamente.
        	mFragment = (MusicListFragmentLoader)frag;
            mFragment.setContext(this);
        	// Reuse path: the fragment kept its data while detached, so it is only reattached, not
        	// rebuilt.
        	FragmentTransaction tx = fragmentManager.beginTransaction().addToBackStack(tag).setBreadCrumbTitle(name);
            if(previousFragment != null)
            {
                // Detach rather than remove, so the previous list stays in the manager under its
                // tag and can be reattached later.
                tx.detach(previousFragment);
            }
            tx.attach(mFragment).commit();
        }
        else
        {
            mFragment = new MusicListFragmentLoader();
            mFragment.setType(myType);
            mFragment.setContext(this);
        	// Sino crear una nueva instancia.
        	switch(myType)
        	{
        	// Si es 0 entonces mostramos las musicas del album.
        	case MusicListFragmentLoader.TYPE_MUSIC:
        	    mFragment.setProjection(MusicListFragmentLoader.MUSIC_PROJECTION);
        	    mFragment.setOrdering(MediaStore.Audio.Media.TRACK);
        	    mFragment.setUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        	    // Only the album's rows: with id "17" the selection reads album_id = '17'.
        	    mFragment.setSelection(MediaStore.Audio.Media.ALBUM_ID+" = \'"+entityId+"\'");
        	    tag = String.valueOf(myType)+" "+entityId;
        	    break;

        	// Si es 1 entonces mostramos los albums del artista.
        	case MusicListFragmentLoader.TYPE_ALBUM:
        		//Creamos el filtro, para que solamente pueda coger la información
        		//que buscamos.
        	    mFragment.setProjection(MusicListFragmentLoader.ALBUM_PROJECTION);
        	    mFragment.setOrdering(MusicListFragmentLoader.ALBUM_PROJECTION[1]);
        	    // Builds the artist-specific albums URI: the artists content URI, then the artist
        	    // id, then "albums".
        	    Uri.Builder builder = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.buildUpon();
        	    builder.appendPath(entityId);
        	    builder.appendPath("albums");
        	    mFragment.setUri(builder.build());
        	    mFragment.setDescSmall(R.plurals.numberOfTracks);
        	    tag = String.valueOf(myType)+" "+entityId;
        	    break;

        	default:
        	    // Unknown type: the activity finishes, but the transaction below still runs with
        	    // an empty tag.
        	    tag = "";
                this.finish();
        	    break;
        	}

            // Agregar el Fragment a la pila y desacoplar el anterior.
            FragmentTransaction tx = fragmentManager.beginTransaction().addToBackStack(tag).setBreadCrumbTitle(name);
            if(previousFragment != null)
            {
                tx.detach(previousFragment);
            }

            tx.add(R.id.listFragmentHolder, mFragment, tag);
        	tx.commit();
        }

        // Kept free of duplicates so the restore loop in onCreate visits each tag once.
        if(!tagList.contains(tag)) tagList.add(tag);
        if(name != null) getSupportActionBar().setTitle(name);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem item = menu.add("Search");
    	item.setIcon(R.drawable.abs__ic_search);
    	item.setActionView(searchView);
    	// Shows a search icon when there is room and expands it into searchView when tapped.
    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        nowPlaying = menu.findItem(R.id.nowPlaying);
        // The bind in onResume is asynchronous, so serviceInstance may still be null here;
        // onServiceConnected updates the item later.
        nowPlaying.setEnabled(serviceInstance != null && serviceInstance.getNowPlayingMusic() != null && !serviceInstance.getNowPlayingMusic().isNull());

        return true;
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
        // Registered here and unregistered in onPause; the two calls must stay paired.
        registerReceiver(musicInfoReceiver, iFilter);

        boolean thumbnailPreference = PreferencesRetriever.getThumbnailStatus(this);
        // Si recupero una información diferente a la previa, indicar para que se vuelva a cargar la lista.
        if(thumbnailPreference != lastThumbnailPreference && mFragment != null)
        {
            mFragment.getListView().invalidateViews();
        }
        // Stored so the next resume compares against the current value.
        lastThumbnailPreference = thumbnailPreference;

        // Volver a dibujar la lista actual.
        if(mFragment != null)
        {
            // Any exception from the redraw is printed and ignored so resuming continues.
            try
            {
                mFragment.getListView().invalidateViews();
            }
            catch(Exception ex)
            {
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
            // Clearing the fields here keeps onServiceConnected's state in step with the unbind.
            unbindService(serviceConnection);
            isBound = false;
            serviceInstance = null;
        }
        unregisterReceiver(musicInfoReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The Up arrow behaves like Back, walking through the list history.
                onBackPressed();
                return true;
            case R.id.nowPlaying:
                Intent i = new Intent(this, PlayerActivity.class);
                // REORDER_TO_FRONT brings an existing player instance forward instead of stacking
                // another.
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                return true;
            case R.id.settings:
                i = new Intent(this, SettingsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			startActivity(i);
                return true;
            case R.id.about:
            {
                View aboutView = getLayoutInflater().inflate(R.layout.aboutdialog, null);
                TextView tv = (TextView)aboutView.findViewById(R.id.links);
                // LinkMovementMethod makes links in the about text clickable.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                AlertDialog aboutDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.about)
                .setView(aboutView)
                .create();


                aboutDialog.show();
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The first list also sits on the back stack, so with one entry the activity finishes instead
     * of popping to an empty screen.
     */
    public void onBackPressed() {
        if(fragmentManager.getBackStackEntryCount() > 1)
        {
            fragmentManager.popBackStack();
    		// popBackStack is asynchronous, so the count still includes the popped entry. With two
    		// entries, artist albums then album tracks, index 0 is the artist list, which becomes
    		// mFragment.
    		if(fragmentManager.getBackStackEntryCount() >= 2)
    		{
    			FragmentManager.BackStackEntry top = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-2);
    			mFragment = (MusicListFragmentLoader)fragmentManager.findFragmentByTag
    					(top.getName());
    			// The list returned to brings back its own title.
    			name = (String)top.getBreadCrumbTitle();
    			if(name != null) getSupportActionBar().setTitle(name);
    		}
        }
        else
        {
            finish();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
    	// Consumed without action; filtering happens on each text change instead.
    	return true;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
    	if(mFragment != null)
    	{
    		mFragment.setFilter(newText);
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
                    // FINISH stops HandsFreeService and drops the binding, then greys out
                    // now-playing since nothing is left to show.
                    stopService(new Intent(PlayerListActivity.this, HandsFreeService.class));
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
                    if(nowPlaying != null) nowPlaying.setEnabled(true);
                }
                // Every handled action redraws the list so its rows reflect the new playback
                // state.
                if(mFragment != null)
                {
                    mFragment.getListView().invalidateViews();
                }
            }

        }

    };

    static
    {
      // Runs once when the class initializes, before any instance; a missing library raises
      // UnsatisfiedLinkError.
      System.loadLibrary("pocketsphinx_jni");
    }
}
