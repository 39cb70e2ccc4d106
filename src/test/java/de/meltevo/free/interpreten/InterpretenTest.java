/*
 * Tests the artist page and an artist's title screen in the running app. Rows show the artist, a
 * first album and a first title; a tapped row opens all of that artist's titles. A tapped title,
 * handed back to the main screen, starts playback of those titles from it. The second test opens
 * the title screen directly with an artist extra, and checks which context-menu items are offered
 * only when exactly one title is checked.
 */
package de.meltevo.free.interpreten;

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

public class InterpretenTest extends AppTest {

    @Test // One row per artist; a row opens the artist's titles; a tapped title plays them from it
    public void artistRowsOpenTheirTitlesAndATapPlaysThemFromIt() throws Exception {
        GlobalFragmentStarter main = main();
        ListView list = rows(host, ((InterpretenFragment)page(main, 4)).listView, 3);
        // One row per artist, in the order Blaumeise, Die Roten, Gruenwald.
        assertEquals(asList("Blaumeise", "Die Roten", "Gruenwald"), asList(texts(list, 0, R.id.interpret_liste_eintrag_design_namelinie).get(0),
                texts(list, 1, R.id.interpret_liste_eintrag_design_namelinie).get(0), texts(list, 2, R.id.interpret_liste_eintrag_design_namelinie).get(0)));
        // Summary lines show the first album and the first title of the artist, followed by ",
        // ...".
        assertEquals(asList("Alben: Rote Sonne, ...", "Titel: Morgenrot, ..."), texts(list, 1,
                R.id.interpret_liste_eintrag_design_albumdesinterpretenslinie, R.id.interpret_liste_eintrag_design_titeldesinterpretenslinie));
        scanned(host, main);
        tap(host, list, 1);
        InterpretenInhalte artist = started(main);
        assertEquals("Die Roten", artist.getTitle().toString());
        ListView titles = rows(host, artist.listView, 3);
        // All three of Die Roten's titles, taken from both the "Rote Sonne" and "Gelbe Tage"
        // albums.
        assertEquals(asList("Morgenrot", "Feuerland", "Sommerwind"), titles(titles));
        assertEquals(asList("Sommerwind", "Die Roten", "Gelbe Tage", "3:18"), texts(titles, 2,
                R.id.interpret_inhalt_eines_interprets_listeneintrag_titellinie, R.id.interpret_inhalt_eines_interprets_listeneintrag_interpretlinie,
                R.id.interpret_inhalt_eines_interprets_listeneintrag_albumlinie, R.id.interpret_inhalt_eines_interprets_listeneintrag_titellaengelinie));
        tap(host, titles, 1);
        giveBack(main, artist);
        // Tapping index 1 queues all three titles and starts at Feuerland.
        playing(host, service, 1, "Morgenrot", "Feuerland", "Sommerwind");
    }

    @Test // an artist's titles: info and similarity search are offered for one checked title only
    public void infoAndSimilarityOnlyForOneCheckedTitle() throws Exception {
        InterpretenInhalte artist = Robolectric.buildActivity(InterpretenInhalte.class,
                new Intent(app, InterpretenInhalte.class).putExtra("Interpretname", "Gruenwald")).setup().get();
        // Gruenwald's two titles make the list the menu checks work on.
        ListView titles = rows(host, artist.listView, 2);
        singleOnly(titles, R.id.interpret_inhalt_eines_interprets_context_menu_titelinfo, R.id.interpret_inhalt_eines_interprets_context_menu_aehnlichkeitssuche);
    }
}
