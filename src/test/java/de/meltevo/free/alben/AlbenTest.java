/*
 * Drives the album page and an album's title screen in the running app, and checks rows, title
 * lists, context menu and playback. The first test adds a second artist's song under an existing
 * album name, so the page must keep one row per album and artist pair. It then taps a row, reads
 * the opened screen's titles and taps one of them, hands the result back to the main screen, and
 * checks which queue plays and from which index. The second test opens the title screen directly
 * with album and artist extras.
 */
package de.meltevo.free.alben;

import static de.meltevo.free.tools.Lists.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.start.GlobalFragmentStarter;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AlbenTest extends AppTest {

    /**
     * Ids of the three text views of one album row, in the order texts() results are compared:
     * album name, artist, title summary.
     */
    private static final int[] ROW = {R.id.alben_liste_eintrag_design_namenlinie, R.id.alben_liste_eintrag_design_interpretlinie,
            R.id.alben_liste_eintrag_design_titeldesalbumslinie};

    @Test // One row per album and artist; a row lists only that artist's songs of it; a tapped title plays the album from it
    public void albumRowsOpenTheirTitlesAndATapPlaysTheAlbumFromIt() throws Exception {
        // "Sonnenrot" shares the album name "Rote Sonne" with Die Roten but not the artist, which
        // yields the separate rows 3 and 4 below.
        host.addSong(path("Pop/Andere/01 Sonnenrot.mp3"), "Sonnenrot", "Andere", "Rote Sonne", 150000, 1, 2020);
        GlobalFragmentStarter main = main();
        ListView list = rows(host, ((AlbenFragment)page(main, 5)).listView, 5);
        assertEquals(asList("Blaues Meer", "Blaumeise", "Titel: Brandung, ..."), texts(list, 0, ROW));
        assertEquals(asList("Rote Sonne", "Die Roten", "Titel: Morgenrot, ..."), texts(list, 3, ROW));
        assertEquals(asList("Rote Sonne", "Andere", "Titel: Sonnenrot, ..."), texts(list, 4, ROW));
        scanned(host, main);
        tap(host, list, 3);
        AlbenInhalte album = started(main);
        assertEquals("Rote Sonne", album.getTitle().toString());
        // Two rows: only Die Roten's songs of "Rote Sonne", without the added "Sonnenrot" by
        // Andere.
        ListView titles = rows(host, album.listView, 2);
        assertEquals(asList("Feuerland", "Die Roten", "Rote Sonne", "3:07"), texts(titles, 1,
                R.id.alben_inhalt_eines_albums_listeneintrag_titellinie, R.id.alben_inhalt_eines_albums_listeneintrag_interpretlinie,
                R.id.alben_inhalt_eines_albums_listeneintrag_albumlinie, R.id.alben_inhalt_eines_albums_listeneintrag_titellaengelinie));
        tap(host, titles, 1);
        giveBack(main, album);
        // Both titles of the album are queued, and playback starts at index 1 (Feuerland), the
        // tapped title.
        playing(host, service, 1, "Morgenrot", "Feuerland");
    }

    @Test // an album's titles: the info item is offered for one checked title only
    public void infoOnlyForOneCheckedTitle() throws Exception {
        AlbenInhalte album = Robolectric.buildActivity(AlbenInhalte.class, new Intent(app, AlbenInhalte.class)
                .putExtra("Albumname", "Gruene Wiese").putExtra("Interpretname", "Gruenwald")).setup().get();
        ListView titles = rows(host, album.listView, 2);
        singleOnly(titles, R.id.alben_inhalt_eines_albums_context_menu_titelinfo);
    }
}
