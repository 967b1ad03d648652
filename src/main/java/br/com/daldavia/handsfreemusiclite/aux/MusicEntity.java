/*
 * Holds one track's ids, title, album, artist and duration. An entity can be filled from explicit
 * values, from a cursor row, or by copying another entity, or it can be left at the defaults of -1
 * and null. MUSIC_ENTITY_PROJECTION names the seven columns the cursor constructor reads by name,
 * and isNull detects the untouched default state.
 */
package br.com.daldavia.handsfreemusiclite.aux;

import android.database.Cursor;

public class MusicEntity {
	/* Media info */
	private int ID = -1;
	private int albumId = -1;
	private int artistId = -1;
	private int duration = -1;
	private String title = null;
	private String album = null;
	private String artist = null;
	
	/**
	 * Query with this projection so the cursor constructor finds every column; getColumnIndex
	 * returns -1 for a column that is absent.
	 */
	public static final String[] MUSIC_ENTITY_PROJECTION =
			new String[] { "_id", "album_id",
			"artist_id", "title", 
			"album", "artist",
			"duration" };
	
	public MusicEntity(int ID, int albumId, int artistId, String title, 
			String album, String artist, int duration) {
		super();
		this.ID = ID;
		this.albumId = albumId;
		this.artistId = artistId;
		this.title = title;
		this.album = album;
		this.artist = artist;
		this.duration = duration;
	}
	
	/**
	 * The cursor must already sit on a row; reading does not move it.
	 */
	public MusicEntity(Cursor cursor) {
		ID = cursor.getInt(cursor.getColumnIndex(
				MusicEntity.MUSIC_ENTITY_PROJECTION[0]));
		albumId = cursor.getInt(cursor.getColumnIndex(
				MusicEntity.MUSIC_ENTITY_PROJECTION[1]));
		artistId = cursor.getInt(cursor.getColumnIndex(
				MusicEntity.MUSIC_ENTITY_PROJECTION[2]));
		title = cursor.getString(cursor.getColumnIndex(
				MusicEntity.MUSIC_ENTITY_PROJECTION[3]));
		album = cursor.getString(cursor.getColumnIndex(
				MusicEntity.MUSIC_ENTITY_PROJECTION[4]));
		artist = cursor.getString(cursor.getColumnIndex(
				MusicEntity.MUSIC_ENTITY_PROJECTION[5]));
		duration = cursor.getInt(cursor.getColumnIndex(
				MusicEntity.MUSIC_ENTITY_PROJECTION[6]));
	}
	
	public MusicEntity(MusicEntity parent) {
		this.ID = parent.getID();
		this.albumId = parent.getAlbumId();
		this.artistId = parent.getArtistId();
		this.title = parent.getTitle();
		this.album = parent.getAlbum();
		this.artist = parent.getArtist();
		this.duration = parent.getDuration();
	}

	public MusicEntity() { }
	
	/**
	 * Two entities are equal when the three ids and the three strings match; duration is not
	 * compared.
	 */
	@Override
	public boolean equals(Object o) {
		boolean ret = false;

		if(o != null && o instanceof MusicEntity) {
			MusicEntity temp = (MusicEntity)o;
			
			if(this.ID == temp.getID() && this.albumId == temp.getAlbumId() &&
					this.artistId == temp.getArtistId() &&
					this.title.equals(temp.getTitle()) &&
					this.album.equals(temp.getAlbum()) &&
					this.artist.equals(temp.getArtist()))
				ret = true;
		}

		return ret;
	}
	
	/**
	 * True only while every field holds its default, as after the no-argument constructor. A
	 * single set field, such as a duration of 0, makes it false.
	 */
	public boolean isNull() {
		boolean ret = false;
		
		if(ID == -1 && albumId == -1 && artistId == -1 && duration == -1 &&
				title == null && album == null && artist == null)
			ret = true;
		
		return ret;
	}

	public int getID() {
		return ID;
	}

	/**
	 * Negative values are ignored, so setID(-1) keeps the old id and the id can never return to -1
	 * through this setter. The other int setters behave the same way.
	 */
	public void setID(int ID) {
		if(ID >= 0)
			this.ID = ID;
	}

	public int getAlbumId() {
		return albumId;
	}

	public void setAlbumId(int albumId) {
		if(albumId >= 0)
			this.albumId = albumId;
	}

	public int getArtistId() {
		return artistId;
	}

	public void setArtistId(int artistId) {
		if(artistId >= 0)
			this.artistId = artistId;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The string setters accept null, unlike the int setters.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		if(duration >= 0)
			this.duration = duration;
	}
}
