package de.meltevo.free.model;

/**
 * Model: one music folder. title is the full path, header the last
 * segment ("/rock"), text a sample title, footer its album and subtitle the stored cover path.
 */
public class Card {

	private String title, header, text, footer, subtitle;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getHeader() { return header; }
	public void setHeader(String header) { this.header = header; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getFooter() { return footer; }
	public void setFooter(String footer) { this.footer = footer; }
	public String getSubtitle() { return subtitle; }
	public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
}
