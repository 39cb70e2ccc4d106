package de.meltevo.free.model;

/**
 * Model: one row of the reorder screen. coverPath is the stored
 * cover path, url the audio file path, displayTitle the title made unique (the adapter key) and
 * originalPosition the index in the waitlist. The song id is passed in but never read.
 */
public class WaitlistTrack {

	private final String title, artist, album, coverPath, url;
	private String displayTitle;
	private int originalPosition;

	public WaitlistTrack(String title, String artist, String album, String coverPath, String url, int id) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.coverPath = coverPath;
		this.url = url;
	}

	public String getTitle() { return title; }
	public String getArtist() { return artist; }
	public String getAlbum() { return album; }
	public String getCoverPath() { return coverPath; }
	public String getUrl() { return url; }
	public String getDisplayTitle() { return displayTitle; }
	public void setDisplayTitle(String displayTitle) { this.displayTitle = displayTitle; }
	public int getOriginalPosition() { return originalPosition; }
	public void setOriginalPosition(int originalPosition) { this.originalPosition = originalPosition; }
}
