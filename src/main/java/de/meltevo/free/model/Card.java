package de.meltevo.free.model;

/**
 * Model: one music folder. name is the last path segment ("/rock"), sampleAlbum the album of
 * sampleTitle.
 */
public class Card {

	private String path, name, sampleTitle, sampleAlbum, coverPath;

	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSampleTitle() { return sampleTitle; }
	public void setSampleTitle(String sampleTitle) { this.sampleTitle = sampleTitle; }
	public String getSampleAlbum() { return sampleAlbum; }
	public void setSampleAlbum(String sampleAlbum) { this.sampleAlbum = sampleAlbum; }
	public String getCoverPath() { return coverPath; }
	public void setCoverPath(String coverPath) { this.coverPath = coverPath; }
}
