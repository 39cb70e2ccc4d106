package de.meltevo.free.model;

/**
 * Model: one playlist. size is its _id, fileName its name, progress
 * the number of members and path a preview of the first titles.
 */
public class Download {

	private long size;
	private String fileName, path;
	private int progress;

	public long getSize() { return size; }
	public void setSize(long size) { this.size = size; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public int getProgress() { return progress; }
	public void setProgress(int progress) { this.progress = progress; }
}
