package de.meltevo.free.model;

import java.util.ArrayList;

/**
 * Model: one album (or one image file in getImageFolders).
 * interpret is the artist, localPath a sample title, url the cover path, note the folder of the
 * album's first audio file, comment the folder of an image, samples the colour feature vector.
 */
public class Album {

	private String albumName, interpret, localPath, url, note, comment;
	private final ArrayList<Float> samples = new ArrayList<Float>();

	public Album() {
	}

	public Album(String albumName, String interpret, String localPath, String url) {
		this.albumName = albumName;
		this.interpret = interpret;
		this.localPath = localPath;
		this.url = url;
	}

	public String getAlbumName() { return albumName; }
	public void setAlbumName(String albumName) { this.albumName = albumName; }
	public String getInterpret() { return interpret; }
	public void setInterpret(String interpret) { this.interpret = interpret; }
	public String getLocalPath() { return localPath; }
	public void setLocalPath(String localPath) { this.localPath = localPath; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
	public ArrayList<Float> getSamples() { return samples; }
	public void addSample(float sample) { samples.add(sample); }
	// Appends every value of a feature vector, not the list itself.
	public void addSample(ArrayList<Float> values) { samples.addAll(values); }
}
