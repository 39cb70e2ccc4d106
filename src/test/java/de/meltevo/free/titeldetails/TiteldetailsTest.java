/*
 * Tests the title detail screen opened through the info action of a checked row, once from the
 * titles page and once from an album's contents screen. Both compare the eight key-value rows in
 * order; the first also checks the window title, the year key and the cover.
 */
package de.meltevo.free.titeldetails;

import static de.meltevo.free.tools.Lists.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.alben.AlbenInhalte;
import de.meltevo.free.model.KeyValue;
import de.meltevo.free.start.GlobalFragmentStarter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TiteldetailsTest extends AppTest {

    /**
     * Waits for exactly eight rows, then collects each KeyValue's value by position, nulls
     * included.
     */
    private List<String> values(Titeldetails details) throws InterruptedException {
        ListView list = rows(host, details.listView, 8);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < 8; i++) values.add(((KeyValue)list.getAdapter().getItem(i)).getValue());
        return values;
    }

    @Test // The info item of one checked title shows its eight details and its cover
    public void infoOfACheckedTitleShowsItsDetailsAndCover() throws Exception {
        GlobalFragmentStarter main = main();
        ListView list = rows(host, page(main, 3).getView().findViewById(R.id.titel_listview), 6);
        // The cover scan must be done before the info action, or the detail screen would not yet
        // find the blue cover.
        scanned(host, main);
        // check() ticks row 0 and returns the action mode it opened; the info item is then fired
        // through that mode's menu.
        check(list, 0).getMenu().performIdentifierAction(R.id.titel_context_menu_titelinfo, 0);
        Titeldetails details = started(main);
        assertEquals("Brandung", details.getTitle().toString());
        assertEquals(asList("Brandung", "Blaumeise", null, "Blaues Meer", "3:53", path("Jazz/Blau/01 Brandung.mp3"), "1", "2017"), values(details));
        // Row 7's key is the year label, which places "2017" as the year.
        assertEquals(app.getString(R.string.titelinfo_jahr), ((KeyValue)details.listView.getAdapter().getItem(7)).getKey());
        assertEquals(Color.BLUE, color(details.coverView));
    }

    @Test // From an album's contents: the details are those of the checked song
    public void infoFromAnAlbumShowsTheCheckedSong() throws Exception {
        // The album screen is started directly with the album and artist extras, and its row 1 is
        // expected to be Feuerland.
        AlbenInhalte album = Robolectric.buildActivity(AlbenInhalte.class, new Intent(app, AlbenInhalte.class)
                .putExtra("Albumname", "Rote Sonne").putExtra("Interpretname", "Die Roten")).setup().get();
        ListView list = rows(host, album.findViewById(R.id.alben_inhalt_eines_albums_listview), 2);
        check(list, 1).getMenu().performIdentifierAction(R.id.alben_inhalt_eines_albums_context_menu_titelinfo, 0);
        Titeldetails details = started(album);
        assertEquals("Feuerland", details.getTitle().toString());
        assertEquals(asList("Feuerland", "Die Roten", null, "Rote Sonne", "3:07", path("Rock/Rot/02 Feuerland.mp3"), "2", "2011"), values(details));
    }
}
