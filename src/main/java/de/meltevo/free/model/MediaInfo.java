package de.meltevo.free.model;

/**
 * Model: one song. The names are the code's own: name is the title,
 * genre the artist, date the album, coverUrl the audio file path, description the stored cover path,
 * rating the MediaStore audio _id, trackCount the length in ms and durationSeconds the playlist
 * member row _id.
 */
public class MediaInfo {

	private String name, genre, date, coverUrl, description, format;
	private int trackCount, rating, durationSeconds;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getGenre() { return genre; }
	public void setGenre(String genre) { this.genre = genre; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getCoverUrl() { return coverUrl; }
	public void setCoverUrl(String coverUrl) { this.coverUrl = coverUrl; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public void setFormat(String format) { this.format = format; }
	public int getTrackCount() { return trackCount; }
	public void setTrackCount(int trackCount) { this.trackCount = trackCount; }
	public int getRating() { return rating; }
	public void setRating(int rating) { this.rating = rating; }
	public int getDurationSeconds() { return durationSeconds; }
	public void setDurationSeconds(int durationSeconds) { this.durationSeconds = durationSeconds; }
}
