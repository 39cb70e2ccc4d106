/*
 * Robolectric tests of the playlists page (drawer index 6) and of PlaylistsInhalte, the screen
 * that lists one playlist's songs. Rows are checked through three text views: name, title count
 * and a preview of the first titles. A tap on a song of a non-empty playlist is expected to play
 * the whole playlist from that song. The last test launches the song screen directly with its two
 * extras, without the main activity.
 */
package de.meltevo.free.playlists;

import static de.meltevo.free.tools.Lists.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.start.GlobalFragmentStarter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PlaylistsTest extends AppTest {

    /**
     * The three text views of one playlist row, in the order the row assertions list them: name,
     * count, then the line of first titles.
     */
    private static final int[] ROW = {R.id.playlists_namelinie, R.id.playlist_anzahllinie, R.id.playlist_leerelinie};

    @Test // One row per playlist with its count and first titles; a row lists its songs; a tapped song plays the playlist from it
    public void playlistRowsOpenTheirSongsAndATapPlaysThemFromIt() throws Exception {
        playlist("Leer");
        playlist("Abend", "Farn", "Morgenrot");
        GlobalFragmentStarter main = main();
        ListView list = rows(host, ((PlaylistsFragment)page(main, 6)).listView, 2);
        // "Abend" is listed before "Leer" although it was created later, so the rows appear in
        // name order. An empty playlist shows "0 Titel" and "Titel: -".
        assertEquals(asList("Abend", "2 Titel", "Titel: Farn, Morgenrot, ..."), texts(list, 0, ROW));
        assertEquals(asList("Leer", "0 Titel", "Titel: -"), texts(list, 1, ROW));
        scanned(host, main);
        tap(host, list, 0);
        PlaylistsInhalte songs = started(main);
        assertEquals("Abend", songs.getTitle().toString());
        assertEquals(asList("Farn", "Morgenrot"), titles(rows(host, songs.listView, 2)));
        // Row 1 is "Morgenrot". playing(..., 1, "Farn", "Morgenrot") expects both songs queued
        // with index 1 current.
        tap(host, songs.listView, 1);
        giveBack(main, songs);
        playing(host, service, 1, "Farn", "Morgenrot");
    }

    @Test // an empty playlist does not open; a message says it has no titles
    public void anEmptyPlaylistDoesNotOpen() throws Exception {
        playlist("Leer");
        GlobalFragmentStarter main = main();
        ListView list = rows(host, ((PlaylistsFragment)page(main, 6)).listView, 1);
        scanned(host, main);
        tap(host, list, 0);
        assertEquals(app.getString(R.string.global_fehler_playlist_hat_keine_titel), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test // a playlist's songs: info and similarity search are offered for one checked song only
    public void infoAndSimilarityOnlyForOneCheckedSong() throws Exception {
        long id = playlist("Abend", "Farn", "Morgenrot");
        // Started with only the extras "Playlistid" and "Playlistname", which identify the
        // playlist to show.
        PlaylistsInhalte songs = Robolectric.buildActivity(PlaylistsInhalte.class, new Intent(app, PlaylistsInhalte.class)
                .putExtra("Playlistid", id).putExtra("Playlistname", "Abend")).setup().get();
        singleOnly(rows(host, songs.listView, 2), R.id.playlists_inhalt_einer_playlist_context_menu_titelinfo,
                R.id.playlists_inhalt_einer_playlist_context_menu_aehnlichkeitssuche);
    }
}
