package de.meltevo.free.model;

/**
 * Model: an album search hit. sampleTitle is a title of the album, score the distance or colour
 * score.
 */
public class Track {

	private final String albumName, artist, sampleTitle, coverPath;
	private final int score;

	public Track(String albumName, String artist, String sampleTitle, int score, String coverPath) {
		this.albumName = albumName;
		this.artist = artist;
		this.sampleTitle = sampleTitle;
		this.score = score;
		this.coverPath = coverPath;
	}

	public String getAlbumName() { return albumName; }
	public String getArtist() { return artist; }
	public String getSampleTitle() { return sampleTitle; }
	public int getScore() { return score; }
	public String getCoverPath() { return coverPath; }
}
