package de.meltevo.free.model;

/**
 * Model: one label/value row of the song details list.
 */
public class KeyValue {

	private String key, value;

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
