package de.meltevo.free.model;

import java.util.ArrayList;

/**
 * Model: one album (or one image file in getImageFolders).
 * interpret is the artist, folder the folder of the album's first audio file, imageFolder the folder
 * of an image, samples the colour feature vector.
 */
public class Album {

	private String albumName, interpret, sampleTitle, coverPath, folder, imageFolder;
	private final ArrayList<Float> samples = new ArrayList<Float>();

	public Album() {
	}

	public Album(String albumName, String interpret, String sampleTitle, String coverPath) {
		this.albumName = albumName;
		this.interpret = interpret;
		this.sampleTitle = sampleTitle;
		this.coverPath = coverPath;
	}

	public String getAlbumName() { return albumName; }
	public void setAlbumName(String albumName) { this.albumName = albumName; }
	public String getInterpret() { return interpret; }
	public void setInterpret(String interpret) { this.interpret = interpret; }
	public String getSampleTitle() { return sampleTitle; }
	public void setSampleTitle(String sampleTitle) { this.sampleTitle = sampleTitle; }
	public String getCoverPath() { return coverPath; }
	public void setCoverPath(String coverPath) { this.coverPath = coverPath; }
	public String getFolder() { return folder; }
	public void setFolder(String folder) { this.folder = folder; }
	public String getImageFolder() { return imageFolder; }
	public void setImageFolder(String imageFolder) { this.imageFolder = imageFolder; }
	public ArrayList<Float> getSamples() { return samples; }
	public void addSample(float sample) { samples.add(sample); }
	// Appends every value of a feature vector, not the list itself.
	public void addSample(ArrayList<Float> values) { samples.addAll(values); }
}
