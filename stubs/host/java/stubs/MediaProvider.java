/*
 * Stand-in for the device's media database (MediaStore, authority "media"), which Robolectric
 * lacks: an SQLite store of the tracks a media scanner would find, answering the queries the app
 * makes with the selection, arguments and sort order handed to SQLite as given. (Album art is not
 * asked of it: Robolectric answers MediaStore.Images.Media.getBitmap itself.) Tracks enter as the
 * scanner puts them, by insert into audio/media; albums and artists are derived from them.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE album_ids (_id INTEGER PRIMARY KEY, album TEXT UNIQUE)");
		db.execSQL("CREATE TABLE artist_ids (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)");
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, album TEXT,"
				+ " artist TEXT, album_id INTEGER, artist_id INTEGER, duration INTEGER,"
				+ " track INTEGER, is_music INTEGER DEFAULT 1)");
		db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, MIN(artist) AS artist,"
				+ " COUNT(*) AS numsongs FROM media GROUP BY album_id");
		db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist,"
				+ " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks,"
				+ " LOWER(artist) AS artist_key FROM media GROUP BY artist_id");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues track = new ContentValues(values);
		track.put("album_id", idOf("album_ids", "album", track.getAsString("album")));
		track.put("artist_id", idOf("artist_ids", "artist", track.getAsString("artist")));
		Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				db.insert("media", null, track));
		// The sound behind the track, as Robolectric's media player plays it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(), trackUri),
				new ShadowMediaPlayer.MediaInfo(track.getAsInteger("duration"), 0));
		return trackUri;
	}

	private long idOf(String table, String column, String name) {
		db.execSQL("INSERT OR IGNORE INTO " + table + " (" + column + ") VALUES (?)",
				new Object[] { name });
		Cursor c = db.rawQuery("SELECT _id FROM " + table + " WHERE " + column + " = ?",
				new String[] { name });
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// audio/media, audio/albums, audio/artists or audio/artists/<id>/albums
		List<String> path = uri.getPathSegments();
		String table = path.get(2);
		if (path.size() == 5) {
			table = "albums";
			String artistAlbums = "_id IN (SELECT album_id FROM media WHERE artist_id = ?)";
			selection = selection == null ? artistAlbums : artistAlbums + " AND (" + selection + ")";
			String[] args = { path.get(3) };
			if (selectionArgs != null) {
				args = Arrays.copyOf(args, selectionArgs.length + 1);
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			}
			selectionArgs = args;
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
