package de.meltevo.free.model;

/**
 * Model: one navigation drawer entry. cover is a resource URI, used
 * only as a view tag; the third argument (always 1) is never read.
 */
public class DrawerItem {

	private final String title, cover;

	public DrawerItem(String title, String cover, int kind) {
		this.title = title;
		this.cover = cover;
	}

	public String getTitle() { return title; }
	public String getCover() { return cover; }
}
