package de.meltevo.free.model;

/**
 * Model: one song. path is the audio file, coverPath the stored cover, id the MediaStore audio _id,
 * duration the length in ms and playlistMemberId the playlist member row _id.
 */
public class MediaInfo {
	private String title, artist, album, path, coverPath, folder;
	private int duration, id, playlistMemberId;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getArtist() { return artist; }
	public void setArtist(String artist) { this.artist = artist; }
	public String getAlbum() { return album; }
	public void setAlbum(String album) { this.album = album; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public String getCoverPath() { return coverPath; }
	public void setCoverPath(String coverPath) { this.coverPath = coverPath; }
	public void setFolder(String folder) { this.folder = folder; }
	public int getDuration() { return duration; }
	public void setDuration(int duration) { this.duration = duration; }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getPlaylistMemberId() { return playlistMemberId; }
	public void setPlaylistMemberId(int playlistMemberId) { this.playlistMemberId = playlistMemberId; }
}
