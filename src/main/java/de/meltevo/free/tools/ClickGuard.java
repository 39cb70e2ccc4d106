/*
 * Coordinates returns between screens through flags in the shared preferences file "prefs".
 * Screens set flags when a search or a view is abandoned, and consumeStartMode reads each flag,
 * clears it and turns it into a start code.
 */
package de.meltevo.free.tools;

import android.content.Context;
import android.content.SharedPreferences;

import de.meltevo.free.start.GlobalFragmentStarter;

/**
 * Hilft beim Programm-internen Navigieren und ermöglichst es, etwas
 * zurückzukehren.<br/>
 */
public class ClickGuard {
	
	/**
	 * Returns the stored track number after a search-started player, -2 after an aborted search,
	 * -3 after an aborted view and -1 otherwise. A flag that is set is cleared, so each is
	 * reported once, and the search flag takes precedence over the other two.
	 */
	public static int consumeStartMode(Context c) {
		// Einen zentralen Wert auslesen...
		SharedPreferences p = c.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		boolean nachSuche = p.getBoolean("PlayerStartDurchSuchActivity", false);

		int startwert = p.getInt("TitelnummerBeiStartNachSuche", -1);

		if (nachSuche) {
			p.edit().putBoolean("PlayerStartDurchSuchActivity", false).apply();
		} else {
			// Abgebrochen wurde die Suche...
			boolean abgebrochen = p.getBoolean("SucheWurdeAbgebrochen", false);

			if (abgebrochen) {
				p.edit().remove("SucheWurdeAbgebrochen").apply();
				startwert = -2;
			} else {
				// Abgebrochen wurde die Ansicht...
				abgebrochen = p.getBoolean("AnsichtWurdeAbgebrochen", false);

				if (abgebrochen) {
					p.edit().remove("AnsichtWurdeAbgebrochen").apply();
					startwert = -3;
				} else {
					startwert = -1;
				}
			}
		}
		return startwert;
	}

	public static void markViewAborted(Context c) {
		c.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putBoolean("AnsichtWurdeAbgebrochen", true).commit();
	}

	public static void startSync(Context c) {
		if (c != null) {
			if (c.getClass() == GlobalFragmentStarter.class) {
				((GlobalFragmentStarter) c).startSync();
			}
		}
	}

	public static boolean isOneSecondElapsed(long aTime, long bTime) {
		return (bTime - aTime) >= 1000;
	}
}
