package br.com.daldavia.handsfreemusiclite.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.daldavia.handsfreemusiclite.R;
import br.com.daldavia.handsfreemusiclite.adapters.MusicAdapter;
import br.com.daldavia.handsfreemusiclite.service.MediaPlayerService;

import com.actionbarsherlock.app.SherlockListFragment;

import java.lang.reflect.Field;

public class MusicListFragmentLoader extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public static final int TYPE_MUSIC = 0;
	public static final int TYPE_ALBUM = 1;
	public static final int TYPE_ARTIST = 2;

	/**
	 * setContext must be called before the loader is created, since CursorLoader uses this
	 * context.
	 */
	private Context context;

	private MusicAdapter adapter = null;

	private String[] projection = null;
	// inicialmente vazio pois o padrão para querys é em ordem alfabetica
	private String ordering = null;
	private String selection = null;
	// local para armazenar o parâmetro utilizado para filtragem de dados
	private String filter = null;

	private Uri uri = null;

	private int type = TYPE_MUSIC;

	// indica se uma URI inválida foi utilizada (controle de erro)
	private boolean bugged = false;

	// id da view referente ao layout de descrição media para ser utilizado o
	// item em questão
	private int descMediumResId = -1;
	// id da view referente ao layout de descrição small para ser utilizado o
	// item em questão
	private int descSmallResId = -1;

	// view clicada utilizada como gerência do menu de context
	private View contextMenuClickedView = null;

	public static final String defaultSelection = "is_music != 0";

	public static final String MUSIC_PROJECTION[] = { BaseColumns._ID,
			MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.ARTIST_ID };

	/**
	 * For the Albums table the row _ID is the album id, which is why _ID repeats here.
	 */
	public static final String[] ALBUM_PROJECTION = {
			BaseColumns._ID,
			MediaStore.Audio.Albums.ALBUM, // album - for label
			MediaStore.Audio.Albums.ARTIST, // artist - for label
			MediaStore.Audio.Albums.NUMBER_OF_SONGS, // album track count
			BaseColumns._ID, // album id - for album art
			BaseColumns._ID, };

	public static final String ARTIST_PROJECTION[] = {
			BaseColumns._ID,
			MediaStore.Audio.Artists.ARTIST,
			MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
			MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
			MediaStore.Audio.Artists.ARTIST_KEY,
			BaseColumns._ID,

	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setFastScrollEnabled(true);
		setEmptyText(getString(R.string.NoContents));

		setRetainInstance(true);

		// Because the instance is retained, the adapter survives recreation. The loader is then
		// restarted on the kept adapter instead of being initialized again.
		if (adapter == null) {
			adapter = new MusicAdapter(getActivity(), null, descMediumResId,
					descSmallResId);
			setListAdapter(adapter);
			getLoaderManager().initLoader(0, null, this);
		} else
			getLoaderManager().restartLoader(0, null, this);

		// The list stays hidden until onLoadFinished delivers a cursor.
		setListShown(false);

		registerForContextMenu(getListView());

		// processa eventos de click na lista
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (type) {
				case TYPE_MUSIC:
					onClickMusicType(view);
					break;
				case TYPE_ALBUM:
					onClickAlbumType(view, false);
					break;
				case TYPE_ARTIST:
					onClickArtistType(view, false);
					break;
				// não há tipo não pré-determinado na lista
				default:
					Intent i = new Intent(getActivity(),
							PlayerListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);

				}

			}
		});

		// guarda a view pressionada para uso no menu de contexto
		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						// Returning false lets the long click go on to open the context menu
						// registered above. The row is stored so onContextItemSelected knows which
						// item was pressed.
						contextMenuClickedView = view;
						return false;
					}
				});

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		// Rows without a tag get no menu.
		if (contextMenuClickedView != null
				&& contextMenuClickedView.getTag() != null) {
			menu.setHeaderTitle((String) contextMenuClickedView
					.getTag(R.id.title));
			getActivity().getMenuInflater().inflate(R.menu.contextmenu, menu);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.playAsPlaylist:
			if (type == TYPE_ALBUM)
				onClickAlbumType(contextMenuClickedView, true);
			else if (type == TYPE_MUSIC)
				onClickMusicType(contextMenuClickedView);
			else
				onClickArtistType(contextMenuClickedView, true);
			// The stored row is cleared after every choice so a stale view is never reused.
			contextMenuClickedView = null;
			break;
		case R.id.addToPlaylist:
			contextMenuClickedView = null;
			break;
		default:
			contextMenuClickedView = null;
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String sel = null;
		// Only music queries get is_music != 0, which keeps non-music audio out. A caller
		// selection is joined to it with AND.
		if (getType() == TYPE_MUSIC)
			if (selection == null || selection.equals(""))
				sel = defaultSelection;
			else
				// remover o AND caso a selection esteja nula
				sel = selection + " AND " + defaultSelection;

		// verifica por parâmetros de filtragem de dados
		if (filter != null && !filter.equals("")) {
			String addSel = null;
			// aspas simples escapadas para o literal SQL
			String escapedFilter = filter.replace("'", "''");

			switch (type) {
			case TYPE_MUSIC:
				// Index 1 of each projection is its label column, so reordering a projection
				// changes which column the filter matches.
				addSel = MUSIC_PROJECTION[1];// title
				break;
			case TYPE_ALBUM:
				addSel = ALBUM_PROJECTION[1]; // name
				break;
			case TYPE_ARTIST:
				addSel = ARTIST_PROJECTION[1]; // name
				break;
			}

			// With a filter, the selection built above is kept and the LIKE clause is added to it.
			// For example, filter "O'Neil" on music gives
			// "is_music != 0 AND title LIKE '%O''Neil%'".
			if (addSel != null)
				if (sel == null || sel.equals(""))
					sel = addSel + " LIKE '%" + escapedFilter + "%'";
				else
					// remover o AND caso a selection esteja nula
					sel = sel + " AND " + addSel + " LIKE '%" + escapedFilter
							+ "%'";
		}

		// Now create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed.
		if (uri == null) {
			switch (type) {
			case TYPE_MUSIC:
				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				break;
			case TYPE_ALBUM:
				uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
				break;
			case TYPE_ARTIST:
				uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
				break;
			}
			// When no URI was set, the type's default MediaStore URI is used and the flag is
			// raised so callers can detect this through isBugged.
			bugged = true;
		}

		// setOrdering must be called before loading. UPPER makes the sort ignore case, and COLLATE
		// LOCALIZED sorts by the device locale.
		return new CursorLoader(context, uri, projection, sel, null, "UPPER("
				+ ordering + ") COLLATE LOCALIZED");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		adapter.swapCursor(data);

		// The list should now be shown.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	private void onClickMusicType(View view) {
		Intent i = new Intent(getActivity(), MediaPlayerService.class);
		// Row tags hold ids as strings: the plain tag is the music id, and R.id.album and
		// R.id.artist hold the album and artist ids. A non-numeric tag throws
		// NumberFormatException.
		int albumId = Integer.parseInt((String) view.getTag(R.id.album));

		// This assumes the row is a RelativeLayout whose second child is a LinearLayout of text
		// views. Any other layout throws ClassCastException.
		LinearLayout l = (LinearLayout) ((RelativeLayout) view).getChildAt(1);

		for (int j = 0; j < l.getChildCount(); j++) {
			View v = l.getChildAt(j);

			if (v.getId() == R.id.mediaTitle)
				i.putExtra("title", ((TextView) v).getText());
			else if (v.getId() == R.id.mediaMediumDescription)
				i.putExtra("album", ((TextView) v).getText());
			else if (v.getId() == R.id.mediaSmallDescription)
				i.putExtra("artist", ((TextView) v).getText());
		}

		// otimização de query
		String orderBy = null;
		// The play queue depends on the hosting activity. In PlayerListActivity it is the album's
		// tracks in track order, and in PlayerTabsActivity it is all music sorted by title. In any
		// other activity no where or sortOrder is sent.
		if (view.getContext().getClass().toString()
				.equals(PlayerListActivity.class.toString())) {
			i.putExtra("where", MediaStore.Audio.Media.ALBUM_ID + " = ?");
			i.putExtra("topEntityId", albumId);
			orderBy = MediaStore.Audio.Media.TRACK;
			i.putExtra("sortOrder", orderBy);

		} else if (view.getContext().getClass().toString()
				.equals(PlayerTabsActivity.class.toString())) {
			orderBy = "UPPER(" + MediaStore.Audio.Media.TITLE
					+ ") COLLATE LOCALIZED";

			i.putExtra("sortOrder", orderBy);

		}

		i.putExtra("sender", MusicListFragmentLoader.class.getName());

		i.putExtra("musicId", Integer.valueOf((String) view.getTag()));
		i.putExtra("albumId", Integer.valueOf((String) view.getTag(R.id.album)));
		i.putExtra("artistId", Integer.valueOf((String) view.getTag(R.id.artist)));

		i.setAction(MediaPlayerService.CREATE_PLAYLIST_AND_PLAY);

		getActivity().startService(i);

		Intent t = new Intent(getActivity(), PlayerActivity.class);
		t.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(t);

	}

	private void onClickAlbumType(View view, boolean playAsPlaylist) {
		Intent i;
		String orderBy;

		if (!playAsPlaylist) {
			// abre PlayerList
			i = new Intent(getActivity(), PlayerListActivity.class);

			i.putExtra("id", (String) view.getTag());
			i.putExtra("newType", TYPE_MUSIC);

			LinearLayout l = (LinearLayout) ((RelativeLayout) view)
					.getChildAt(1);

			for (int j = 0; j < l.getChildCount(); j++) {
				View v = l.getChildAt(j);

				if (v.getId() == R.id.mediaTitle)
					i.putExtra("name", ((TextView) v).getText());

			}
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		} else {
			// toca o álbum inteiro como playlist
			i = new Intent(getActivity(), MediaPlayerService.class);
			i.setAction(MediaPlayerService.CREATE_PLAYLIST_AND_PLAY);
			i.putExtra("where", MediaStore.Audio.Media.ALBUM_ID + " = ?");
			// The tapped row's tag is the album id bound to the "?" in the where clause.
			i.putExtra("topEntityId", Integer.parseInt((String) view.getTag()));

			orderBy = MediaStore.Audio.Media.TRACK;
			i.putExtra("sortOrder", orderBy);

			getActivity().startService(i);

			i = new Intent(getActivity(), PlayerActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		}

		Activity context = getActivity();
		// Inside PlayerListActivity a list is swapped in place from the intent's extras instead
		// of starting a new activity; the player screen is always started.
		if (!playAsPlaylist && context != null && context instanceof PlayerListActivity) {
			((PlayerListActivity) context).changeFragment(i.getExtras());
		} else
			startActivity(i);
	}

	private void onClickArtistType(View view, boolean playAsPlaylist) {
		Intent i;
		String orderBy;

		if (!playAsPlaylist) {
			// abre PlayerList
			i = new Intent(getActivity(), PlayerListActivity.class);

			i.putExtra("id", (String) view.getTag());
			i.putExtra("newType", TYPE_ALBUM);

			LinearLayout l = (LinearLayout) ((RelativeLayout) view)
					.getChildAt(1);

			for (int j = 0; j < l.getChildCount(); j++) {
				View v = l.getChildAt(j);

				if (v.getId() == R.id.mediaTitle)
					i.putExtra("name", ((TextView) v).getText());

			}
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		} else {
			// toca todas as músicas do artista como playlist
			i = new Intent(getActivity(), MediaPlayerService.class);
			i.setAction(MediaPlayerService.CREATE_PLAYLIST_AND_PLAY);
			i.putExtra("where", MediaStore.Audio.Media.ARTIST_ID + " = ?");
			i.putExtra("topEntityId", Integer.parseInt((String) view.getTag()));

			orderBy = MediaStore.Audio.Media.TRACK;
			i.putExtra("sortOrder", orderBy);

			getActivity().startService(i);

			i = new Intent(getActivity(), PlayerActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		}

		Activity context = getActivity();
		if (!playAsPlaylist && context != null && context instanceof PlayerListActivity) {
			((PlayerListActivity) context).changeFragment(i.getExtras());
		} else
			startActivity(i);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		adapter.swapCursor(null);
	}

	public void setProjection(String[] projection) {
		this.projection = projection;
	}

	public void setOrdering(String ordering) {
		this.ordering = ordering;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return this.uri;
	}

	public void setSelection(String selection) {
		this.selection = selection;
	}

	public MusicAdapter getMusicAdapter() {
		return adapter;
	}

	public void setDescMedium(int id) {
		descMediumResId = id;

		if (adapter != null)
			adapter.setDescMedium(id);
	}

	public void setDescSmall(int id) {
		descSmallResId = id;

		if (adapter != null)
			adapter.setDescSmall(id);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		// Values outside 0 to 2 are ignored, and the previous type stays.
		if (type >= 0 && type < 3)
			this.type = type;
	}

	public boolean isBugged() {
		return bugged;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setFilter(String value) {
		filter = value;
		// The loader restarts at once, so this must be called while the fragment is attached.
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * After detaching, the support Fragment's private child fragment manager is set to null by
	 * reflection, so a later reattach starts without the old one. If the support library has no
	 * field by that name, the lookup fails and a RuntimeException is thrown.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		try {
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
