package de.meltevo.free.model;

/**
 * Model: the details of one song. genre is the album, comment the
 * file path, year the length in ms, bitrate the year, album the composer and filePath the stored
 * cover path.
 */
public class SongDetails {

	private String title, artist, genre, comment, album, filePath;
	private int year, trackNumber, bitrate;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getArtist() { return artist; }
	public void setArtist(String artist) { this.artist = artist; }
	public String getGenre() { return genre; }
	public void setGenre(String genre) { this.genre = genre; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
	public String getAlbum() { return album; }
	public void setAlbum(String album) { this.album = album; }
	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public int getYear() { return year; }
	public void setYear(int year) { this.year = year; }
	public int getTrackNumber() { return trackNumber; }
	public void setTrackNumber(int trackNumber) { this.trackNumber = trackNumber; }
	public int getBitrate() { return bitrate; }
	public void setBitrate(int bitrate) { this.bitrate = bitrate; }
}
