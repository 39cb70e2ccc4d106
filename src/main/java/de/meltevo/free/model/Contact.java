package de.meltevo.free.model;

/**
 * Model: one artist. sampleAlbum is one of its albums, sampleTitle one of its titles and coverPath
 * the stored cover path (may be null).
 */
public class Contact {

	private String name, sampleAlbum, sampleTitle, coverPath;

	public Contact() {
	}

	public Contact(String name, String sampleAlbum, String sampleTitle, String coverPath) {
		this.name = name;
		this.sampleAlbum = sampleAlbum;
		this.sampleTitle = sampleTitle;
		this.coverPath = coverPath;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSampleAlbum() { return sampleAlbum; }
	public void setSampleAlbum(String sampleAlbum) { this.sampleAlbum = sampleAlbum; }
	public String getSampleTitle() { return sampleTitle; }
	public void setSampleTitle(String sampleTitle) { this.sampleTitle = sampleTitle; }
	public String getCoverPath() { return coverPath; }
	public void setCoverPath(String coverPath) { this.coverPath = coverPath; }
}
