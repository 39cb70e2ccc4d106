package de.meltevo.free.model;

/**
 * Model: an album search hit. title is the album name, album a
 * sample title, duration the score and lyrics the cover path.
 */
public class Track {

	private final String title, artist, album, lyrics;
	private final int duration;

	public Track(String title, String artist, String album, int duration, String lyrics) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.duration = duration;
		this.lyrics = lyrics;
	}

	public String getTitle() { return title; }
	public String getArtist() { return artist; }
	public String getAlbum() { return album; }
	public int getDuration() { return duration; }
	public String getLyrics() { return lyrics; }
}
