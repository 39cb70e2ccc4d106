package de.meltevo.free.tools;

import java.util.Arrays;

import de.meltevo.free.R;
import de.meltevo.free.cover.ImageFeatures;

/**
 * Shared constants, i.e. the "prefs" keys of the list positions, the release stamp, the
 * drawer icons and dividers and the colour search presets.
 */
public final class PrefKeys {

	// Keys in "prefs" for the first visible list row of each page.
	public static final String SEARCH_LIST_POSITION = "SuchergebnisseListenPosition";
	public static final String TITLE_LIST_POSITION = "TitelListenPosition";
	public static final String FOLDER_LIST_POSITION = "OrdnerListenPosition";
	public static final String WARTELISTE_POSITION = "WartelisteListenPosition";
	public static final String INTERPRET_LIST_POSITION = "InterpretenListenPosition";
	public static final String PLAYLIST_LIST_POSITION = "PlaylistsListenPosition";
	public static final String ALBUM_LIST_POSITION = "AlbenListenPosition";

	// A new value shows the update dialog once.
	public static final long RELEASE_DATE = 20190101L;

	// Drawer order: player, warteliste, visualisierung, titel, interpreten, alben, playlists, ordner, einstellungen.
	public static final int[] DRAWER_ICONS = {R.drawable.navigationdrawer_playerbutton,
			R.drawable.navigationdrawer_wartelistebutton, R.drawable.navigationdrawer_visualisierungbutton,
			R.drawable.navigationdrawer_titelbutton, R.drawable.navigationdrawer_interpretenbutton,
			R.drawable.navigationdrawer_albenbutton, R.drawable.navigationdrawer_playlistsbutton,
			R.drawable.navigationdrawer_ordnerbutton, R.drawable.navigationdrawer_einstellungenbutton};
	public static final boolean[] DRAWER_DIVIDERS = {false, false, true, false, false, false, false, true, false};

	/**
	 * The features of global_standardcover (64x64, all #808080) as computeFeatures gives them: all
	 * 51 means are 128 and the 4096 pixels fall into bin (4,4,4).
	 */
	public static final float[] referenceFeatures = new float[ImageFeatures.numFeatures];
	static {
		Arrays.fill(referenceFeatures, 0, 51, 128f);
		referenceFeatures[51 + 4*64 + 4*8 + 4] = 4096f;
	}

	// {r,g,b} bins of the six preset colours: those within 2 steps of the colour's own bin.
	private static final int[] LOW = {0, 1, 2};
	private static final int[] HIGH = {5, 6, 7};
	public static final int[][] redCubes = cubes(HIGH, LOW, LOW);
	public static final int[][] greenCubes = cubes(LOW, HIGH, LOW);
	public static final int[][] blueCubes = cubes(LOW, LOW, HIGH);
	public static final int[][] yellowCubes = cubes(HIGH, HIGH, LOW);
	public static final int[][] whiteCubes = cubes(HIGH, HIGH, HIGH);
	public static final int[][] blackCubes = cubes(LOW, LOW, LOW);

	private static int[][] cubes(int[] r, int[] g, int[] b) {
		int[][] c = new int[r.length * g.length * b.length][];
		int k = 0;
		for (int i : r) for (int j : g) for (int l : b) c[k++] = new int[]{i, j, l};
		return c;
	}
}
