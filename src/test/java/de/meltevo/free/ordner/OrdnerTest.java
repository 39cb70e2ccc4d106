/*
 * Tests the folder page and a folder's song screen. Rows show full folder paths with a title
 * summary, and a tapped folder opens only its own songs. A tapped song, played through the main
 * screen, starts that folder's queue from it. Added songs create folders that share a last name or
 * a beginning with existing ones, so songs must be matched to a folder by its whole path. The last
 * test checks the context-menu items that are offered only when exactly one song is checked.
 */
package de.meltevo.free.ordner;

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

public class OrdnerTest extends AppTest {

    @Test // One row per folder; a row lists the folder's songs; a tapped song plays that folder (not its namesake) from it
    public void folderRowsOpenTheirSongsAndATapPlaysTheFolderFromIt() throws Exception {
        // Creates Pop/Gruen next to Jazz/Gruen: two folders with the same last path segment.
        host.addSong(path("Pop/Gruen/01 Klee.mp3"), "Klee", "Wiesen", "Klee", 100000, 1, 2001);
        GlobalFragmentStarter main = main();
        ListView list = rows(host, ((OrdnerFragment)page(main, 7)).listView, 5);
        assertEquals(asList(path("Jazz/Blau"), "Titel: Brandung, ..."), texts(list, 0, R.id.ordner_liste_eintrag_design_namelinie, R.id.ordner_liste_eintrag_design_titelinordnerlinie));
        assertEquals(asList(path("Jazz/Gruen"), "Titel: Moos, ..."), texts(list, 1, R.id.ordner_liste_eintrag_design_namelinie, R.id.ordner_liste_eintrag_design_titelinordnerlinie));
        // The folder with the same name gets its own row.
        assertEquals(path("Pop/Gruen"), texts(list, 2, R.id.ordner_liste_eintrag_design_namelinie).get(0));
        scanned(host, main);
        tap(host, list, 1);
        OrdnerInhalte folder = started(main);
        // The title shows only the last path segment with a leading slash, so both Gruen folders
        // look alike here; the songs below tell them apart.
        assertEquals("/Gruen", folder.getTitle().toString());
        ListView songs = rows(host, folder.listView, 2);
        // Klee, from Pop/Gruen, is not listed.
        assertEquals(asList("Moos", "Farn"), titles(songs));
        tap(host, songs, 1);
        giveBack(main, folder);
        playing(host, service, 1, "Moos", "Farn");
    }

    @Test // a folder's songs are not those of a sibling whose name begins the same way, shown or played
    public void aFolderTakesNoSongsOfASiblingWithTheSameBeginning() throws Exception {
        // "Rock/Rotwein" starts with the text "Rock/Rot", so matching by string prefix alone would
        // mix the two folders.
        host.addSong(path("Rock/Rotwein/01 Wein.mp3"), "Wein", "Die Roten", "Rotwein", 100000, 1, 2001);
        OrdnerInhalte folder = Robolectric.buildActivity(OrdnerInhalte.class, new Intent(app, OrdnerInhalte.class)
                .putExtra("Ordnername", path("Rock/Rot")).putExtra("Anzeigename", "/Rot")).setup().get();
        assertEquals(asList("Morgenrot", "Feuerland"), titles(rows(host, folder.listView, 2)));
        GlobalFragmentStarter main = main();
        ListView list = rows(host, ((OrdnerFragment)page(main, 7)).listView, 5);
        scanned(host, main);
        assertEquals(path("Rock/Rot"), texts(list, 3, R.id.ordner_liste_eintrag_design_namelinie).get(0));
        // Checks row 3 and runs the action that plays the checked folders from its context menu.
        check(list, 3).getMenu().performIdentifierAction(R.id.ordner_context_menu_markierte_ordner_abspielen, 0);
        // Only Rock/Rot's two songs play, from index 0, without Wein.
        playing(host, service, 0, "Morgenrot", "Feuerland");
    }

    @Test // a folder's songs: info and similarity search are offered for one checked song only
    public void infoAndSimilarityOnlyForOneCheckedSong() throws Exception {
        OrdnerInhalte folder = Robolectric.buildActivity(OrdnerInhalte.class, new Intent(app, OrdnerInhalte.class)
                .putExtra("Ordnername", path("Rock/Rot")).putExtra("Anzeigename", "/Rot")).setup().get();
        ListView songs = rows(host, folder.listView, 2);
        singleOnly(songs, R.id.ordner_inhalt_eines_ordners_context_menu_titelinfo, R.id.ordner_inhalt_eines_ordners_context_menu_aehnlichkeitssuche);
    }
}
