/*
 * Binds rows of a media cursor into list items showing a title, two descriptions, optional album
 * art and a playing indicator, and provides alphabetical fast-scroll sections. The list calls
 * newView to inflate a row and bindView to fill it from cursor columns 0 to 5, and every bind
 * reads the thumbnail preference and the static PlayingAnimation state. Art is loaded through
 * BitmapWorkerTask from the row's album id; when that fails, an ArtistAlbumArtHandler queries
 * albums in the background and loads the first one already in the memory cache. An AlphabetIndexer
 * over column 1 is rebuilt whenever a non-null cursor is swapped in.
 */
package br.com.daldavia.handsfreemusiclite.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SectionIndexer;
import android.widget.TextView;

import br.com.daldavia.handsfreemusiclite.R;
import br.com.daldavia.handsfreemusiclite.aux.PlayingAnimation;
import br.com.daldavia.handsfreemusiclite.aux.PreferencesRetriever;
import br.com.daldavia.handsfreemusiclite.imgproc.BitmapWorkerTask;

public final class MusicAdapter extends CursorAdapter implements
		SectionIndexer {
	private final LayoutInflater mInflater;
	/**
	 * Plurals resource ids appended to the medium and small descriptions when those are numeric;
	 * NO_ID turns the suffix off.
	 */
	private int descMediumResId = -1;
	private int descSmallResId = -1;
	/**
	 * Indexes cursor column 1 against 28 section characters; it stays null until a non-null cursor
	 * is given.
	 */
	private AlphabetIndexer alphaIndexer;
	private Context context;
	public static final int NO_ID = -1;

	/**
	 * The indexer is built only for a non-null cursor, so a null cursor leaves the adapter without
	 * sections until swapCursor receives one.
	 */
	public MusicAdapter(Context context, Cursor c, int descMedium, int descSmall) {
		super(context, c);

		if (c != null) {
			alphaIndexer = new AlphabetIndexer(c, 1, " #ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}

		descSmallResId = descSmall;
		descMediumResId = descMedium;
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Expects the cursor columns in this order: 0 id, 1 main text, 2 medium text, 3 small text, 4
	 * album id, 5 artist.
	 */
	@Override
	public void bindView(final View view, Context context, Cursor cursor) {
		Resources res = context.getResources();
		String mainText = cursor.getString(1);
		String mediumText = cursor.getString(2);
		String smallText = cursor.getString(3);
		String albumId = cursor.getString(4);
		
		((TextView) view.findViewById(R.id.mediaTitle)).setText(mainText);

		// A numeric medium text gets the plural form chosen by its count, so "3" shows as "3 "
		// followed by the resource's form for quantity 3. parseInt throws on null or non-numeric
		// text, which is then shown unchanged.
		String addText = "";
		try {
			int intMediumText = Integer.parseInt(mediumText);

			if (descMediumResId != MusicAdapter.NO_ID)
				addText = res.getQuantityString(descMediumResId, intMediumText);

			((TextView) view.findViewById(R.id.mediaMediumDescription)
					).setText(mediumText + " " + addText);
		}
		catch (NumberFormatException e) {
			((TextView) view.findViewById(R.id.mediaMediumDescription)
					).setText(mediumText);
		}

		// Reset so the small description never inherits the medium suffix.
		addText = "";
		try {
			int intSmallText = Integer.parseInt(smallText);

			if (descSmallResId != MusicAdapter.NO_ID)
				addText = res.getQuantityString(descSmallResId, intSmallText);

			((TextView) view.findViewById(R.id.mediaSmallDescription)
					).setText(smallText + " " + addText);
		}
		catch (NumberFormatException e) {
			((TextView) view.findViewById(R.id.mediaSmallDescription)
					).setText(smallText);
		}
		
		// The tags carry this row's data on the view itself; the R.id.title tag is what
		// ArtistAlbumArtHandler.onPostExecute checks to detect that the view was rebound.
		view.setTag(cursor.getString(0)); //ID
		view.setTag(R.id.album, albumId); //album
		view.setTag(R.id.title, cursor.getString(1)); //title
		view.setTag(R.id.artist, cursor.getString(5)); //artist
		
		if(PreferencesRetriever.getThumbnailStatus(context)) {
			ImageView mediaArt = (ImageView) view.findViewById(R.id.mediaArt);
			mediaArt.setVisibility(View.VISIBLE);
			
			// Art is requested at a square size taken from the mediaArtSize dimension.
			int size = (int)context.getResources().getDimension(R.dimen.mediaArtSize);
			int albumArtId = -1;
			boolean albumArtFound = false;
			try {
				/*
				 * If we can retrieve an album art, it means there is an album
				 * art for this media. Otherwise, we have to search for an album
				 * art of a media that belongs to the same artist.
				 */
				albumArtId = Integer.valueOf(albumId);				
				BitmapWorkerTask.loadBitmapWithCache(albumArtId, mediaArt,
						context, size, size);
				// Reached only when parsing and the load both complete; any exception skips this,
				// and the artist lookup below runs instead.
				albumArtFound = true;
			}
			catch(Exception e) {
			}
			
			if(!albumArtFound) {
				// mainText serves both as the task's artist filter and as the value later matched
				// against the view's title tag.
				ArtistAlbumArtHandler artHandler =
						new ArtistAlbumArtHandler(view, context, size, mainText);
				artHandler.execute(0);

			}
			
			LinearLayout texts = (LinearLayout)view.findViewById(R.id.
					textsContainer);
			
			LayoutParams params = (LayoutParams) texts.getLayoutParams();
			// Passing 0 drops ALIGN_PARENT_LEFT so the texts sit beside the art;
			// RelativeLayout.TRUE below pins them to the left edge.
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			texts.setLayoutParams(params);
		}
		else {
			((ImageView) view.findViewById(R.id.mediaArt)
					).setVisibility(View.GONE);

			LinearLayout texts = (LinearLayout)view.findViewById(R.id.
					textsContainer);
			
			LayoutParams params = (LayoutParams) texts.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			texts.setLayoutParams(params);
		}
		
		// Ids that fail to parse stay -1. The indicator shows only when the animation is started
		// and both ids equal the stored ones; for example, id 42 and album 7 match a stored 42 and
		// 7.
		int actualID = -1;
		int actualAlbumID = -1;
		try {
			actualID = Integer.parseInt(cursor.getString(0));
			actualAlbumID = Integer.parseInt(albumId);
		}
		catch(NumberFormatException e) {
		}

		if(PlayingAnimation.isStarted() &&
				actualID == PlayingAnimation.getMusicId() && 
				actualAlbumID == PlayingAnimation.getAlbumId()) {
			ImageView animationView = 
					(ImageView)view.findViewById(R.id.playingAnimation);
			animationView.setVisibility(View.VISIBLE);
			// The background is reassigned on every bind, and getBackground then returns this
			// drawable cast to AnimationDrawable.
			animationView.setBackgroundResource(R.drawable.playing_animation);

			final AnimationDrawable actualAnimation =
					(AnimationDrawable) animationView.getBackground();
			
			if(!PlayingAnimation.isPaused()) {
				// The call is made now and again through the view's message queue, so the state is
				// applied once more after the current bind returns on the UI thread.
				actualAnimation.start();
				animationView.post(new Runnable() {
					@Override
					public void run() {
						actualAnimation.start();
					}
				});
			}
			else {
				actualAnimation.stop();
				animationView.post(new Runnable() {
					@Override
					public void run() {
						actualAnimation.stop();
					}
				});
			}
		}
		else
			((ImageView)view.findViewById(R.id.playingAnimation)
					).setVisibility(View.GONE);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates without attaching to the parent; the parent only supplies layout params, and
		// bindView fills the row afterwards.
		return mInflater.inflate(R.layout.medialistlayout, parent, false);
	}

	@Override
	public int getPositionForSection(int section) {
        // AlphabetIndexer expects the cursor sorted by column 1, otherwise the positions it finds
        // are wrong.
        return alphaIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return alphaIndexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		// Returns null when no cursor has been given yet, so the list has no sections to show.
		return alphaIndexer != null ? alphaIndexer.getSections() : null;
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// The indexer is rebuilt before super swaps the cursor in and notifies the list, so
		// lookups during that refresh see the new data. A null cursor keeps the old indexer.
		if(c != null)
			alphaIndexer = new AlphabetIndexer(c, 1,
				" #ABCDEFGHIJKLMNOPQRSTUVWXYZ");

		return super.swapCursor(c);
	}

	/**
	 * The new id takes effect from the next bindView call.
	 */
	public synchronized void setDescMedium(int descMediumResId) {
		this.descMediumResId = descMediumResId;
	}

	public synchronized void setDescSmall(int descSmallResId) {
		this.descSmallResId = descSmallResId;
	}
	
	/**
	 * Runs the album query off the UI thread and loads the result into the row view it was started
	 * for.
	 */
	private class ArtistAlbumArtHandler extends AsyncTask<Integer, Void, 
	Integer> {
		private Context context;
		private int size;
		/**
		 * Column 0 of this projection is the album id read in doInBackground.
		 */
		private String[] proj = {Media._ID, Media.ALBUM, Media.ARTIST};
		private String selection = Media.ARTIST + " = ?";
		private String[] selectionArg;
		private int id = -1;
		private View view = null;
	
		public ArtistAlbumArtHandler(View v, Context context, int size, 
				String mainText) {
			this.context = context;
			this.size = size;
			this.selectionArg = new String[] { mainText };
			this.view = v;
		}
	
		@Override
		protected Integer doInBackground(Integer... params) {
			Cursor c = context.getContentResolver().query(
			        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, proj, 
			        selection, selectionArg, null);
			
			if(c != null) {
				c.moveToFirst();
				
				// This local count shadows the size field, which keeps the art dimension for
				// onPostExecute.
				int size = c.getCount();
				
				for(int i = 0; i < size; i++) {
					id = c.getInt(0);
					
					Bitmap bitmap = BitmapWorkerTask.
							getBitmapFromMemCache(id);
					if(bitmap != null)
						break;

					c.moveToNext();
				}
				c.close();
			}

			return id;
		}
		
		@Override
		protected void onPostExecute(Integer id) {
			// Runs on the UI thread and loads into the row view passed in the constructor, unless
			// the view was bound to another row meanwhile.
			if (selectionArg[0].equals(view.getTag(R.id.title)))
				BitmapWorkerTask.loadBitmapWithCache(id, (ImageView)
						view.findViewById(R.id.mediaArt), context, size, size);
		}
	}
}
