/*
 * Holds one song's details as plain mutable fields, each with a getter and setter; nothing is
 * checked or derived, so a string that was never set reads as null and a number as 0.
 */
package de.meltevo.free.model;

/**
 * Model: the details of one song. path is the audio file, duration the length in ms and coverPath
 * the stored cover path.
 */
public class SongDetails {

	private String title, artist, album, path, composer, coverPath;
	/**
	 * A track number or year of 0 reads the same as one never set, so a caller cannot tell an
	 * unknown value from a real zero.
	 */
	private int duration, trackNumber, year;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getArtist() { return artist; }
	public void setArtist(String artist) { this.artist = artist; }
	public String getAlbum() { return album; }
	public void setAlbum(String album) { this.album = album; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public String getComposer() { return composer; }
	public void setComposer(String composer) { this.composer = composer; }
	public String getCoverPath() { return coverPath; }
	public void setCoverPath(String coverPath) { this.coverPath = coverPath; }
	public int getDuration() { return duration; }
	public void setDuration(int duration) { this.duration = duration; }
	public int getTrackNumber() { return trackNumber; }
	public void setTrackNumber(int trackNumber) { this.trackNumber = trackNumber; }
	public int getYear() { return year; }
	public void setYear(int year) { this.year = year; }
}
