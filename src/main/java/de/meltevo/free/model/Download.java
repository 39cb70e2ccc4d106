package de.meltevo.free.model;

/**
 * Model: one playlist. id is its _id, trackCount the number of members and preview a preview of the
 * first titles.
 */
public class Download {

	private long id;
	private String name, preview;
	private int trackCount;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPreview() { return preview; }
	public void setPreview(String preview) { this.preview = preview; }
	public int getTrackCount() { return trackCount; }
	public void setTrackCount(int trackCount) { this.trackCount = trackCount; }
}
