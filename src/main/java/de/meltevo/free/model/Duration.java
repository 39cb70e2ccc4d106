package de.meltevo.free.model;

/**
 * Model: a length in ms, shown as m:ss (e.g. 245000 gives "4:05").
 */
public class Duration {

	private final int millis;

	public Duration(int millis) {
		this.millis = millis;
	}

	public String format() {
		int seconds = millis % 60000 / 1000;
		return millis / 60000 + (seconds < 10 ? ":0" : ":") + seconds;
	}
}
