/*
 * Tests the titles page and the other browse pages against the test library through the main
 * screen. One test checks the title rows and follows their covers from the default image to the
 * scanned ones. The other two run the titles, artists, albums and folders pages in a loop, once
 * with an empty media store and once with storage permission taken away and then given back,
 * checking the "play all" toast and the rows that load afterwards.
 */
package de.meltevo.free.titel;

import static de.meltevo.free.tools.Lists.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.start.GlobalFragmentStarter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TitelTest extends AppTest {

    @Test // Rows by title with artist, album, m:ss; the default cover until the cover scan has filled the store, then the file's cover
    public void titleRowsShowTheSongAndItsCoverOnceScanned() throws Exception {
        GlobalFragmentStarter main = main();
        ListView list = rows(host, ((TitelListFragment)page(main, 3)).listView, 6);
        assertEquals(asList("Brandung", "Farn", "Feuerland", "Moos", "Morgenrot", "Sommerwind"), titles(list));
        assertEquals(asList("Brandung", "Blaumeise", "Blaues Meer", "3:53"), texts(list, 0, R.id.titel_liste_eintrag_design_titellinie,
                R.id.titel_liste_eintrag_design_interpretlinie, R.id.titel_liste_eintrag_design_albumlinie, R.id.titel_liste_eintrag_design_titellaengelinie));
        // A freshly built row starts its cover load, and idling lets it finish before the bitmap
        // is compared with the default drawable.
        ImageView cover = list.getAdapter().getView(0, null, list).findViewById(R.id.titel_liste_eintrag_design_albencover);
        host.idle();
        assertTrue(bitmap(cover).sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.navigationdrawer_titelbutton)));

        scanned(host, main);
        // The title page is opened again after a detour to page 4, and its rows are awaited anew,
        // so the covers checked below belong to rows read after the scan.
        page(main, 4);
        list = rows(host, ((TitelListFragment)page(main, 3)).listView, 6);
        ImageView blue = list.getAdapter().getView(0, null, list).findViewById(R.id.titel_liste_eintrag_design_albencover);
        ImageView green = list.getAdapter().getView(1, null, list).findViewById(R.id.titel_liste_eintrag_design_albencover);
        // Row 0 (Brandung) should turn blue and row 1 (Farn) green, and covers arrive
        // asynchronously, so the test waits first; the asserts repeat the check so a wait that
        // ends without it still fails with the actual colors.
        host.waitFor(() -> color(blue) == Color.BLUE && color(green) == Color.GREEN);
        assertEquals(Color.BLUE, color(blue));
        assertEquals(Color.GREEN, color(green));
    }

    @Test // no songs: the titles, artists, albums and folders pages show the hint, and their "play all" says that none were found
    public void withoutSongsThePagesShowTheHintAndPlayAllRefuses() throws Exception {
        // Every audio row is removed before the main screen is built, so each page loads an empty
        // library.
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        GlobalFragmentStarter main = main();
        // Each pair is a page index and that page's "play all" menu item.
        int[][] pages = {{3, R.id.titel_menu_alle_titel_abspielen}, {4, R.id.interpret_menu_alle_interpreten_abspielen},
                {5, R.id.alben_menu_alle_alben_abspielen}, {7, R.id.ordner_menu_alle_ordner_abspielen}};
        for (int[] p : pages) {
            ViewGroup root = (ViewGroup)page(main, p[0]).getView();
            host.waitFor(() -> hint(root));
            assertTrue(hint(root));
            // Clearing the toasts means the text read below comes from this page's click and not
            // from an earlier pass.
            ShadowToast.reset();
            shadowOf(main).clickMenuItem(p[1]);
            assertEquals(app.getString(R.string.global_fehler_keine_titel_auf_geraet_gefunden), ShadowToast.getTextOfLatestToast());
        }
        // No "play all" may have started a queue: the track list is either unset or empty.
        assertTrue(service.getTrackList() == null || service.getTrackList().isEmpty());
    }

    @Test // storage permission missing when the titles, artists, albums and folders pages are built: "play all" says the titles are being read; granted, the page loads on resume
    public void pagesBuiltWithoutPermissionLoadOnceGranted() throws Exception {
        ActivityController<GlobalFragmentStarter> controller = Robolectric.buildActivity(GlobalFragmentStarter.class).setup();
        host.idle();
        // Each row holds a page index, its "play all" item, its list view and the row count
        // expected once loaded (6 titles, 3 artists, 4 albums, 4 folders).
        int[][] pages = {{3, R.id.titel_menu_alle_titel_abspielen, R.id.titel_listview, 6},
                {4, R.id.interpret_menu_alle_interpreten_abspielen, R.id.interpret_listview, 3}, {5, R.id.alben_menu_alle_alben_abspielen, R.id.alben_listview, 4},
                {7, R.id.ordner_menu_alle_ordner_abspielen, R.id.ordner_listview, 4}};
        for (int[] p : pages) {
            // Permission is denied again in every pass because the pass before granted it.
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            View page = page(controller.get(), p[0]).getView();
            shadowOf(controller.get()).clickMenuItem(p[1]);
            assertEquals(app.getString(R.string.global_fehler_musiktitel_werden_gelesen), ShadowToast.getTextOfLatestToast());
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Pausing and resuming makes the page load, and the rows are then awaited on the view
            // held from before.
            controller.pause().resume();
            rows(host, page.findViewById(p[2]), p[3]);
        }
    }

    /**
     * Only direct children of the page root are searched; a visible TextView with the no-songs
     * text counts as the hint.
     */
    private boolean hint(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE
                    && app.getString(R.string.global_keine_musiktitel_vorhanden_fehler).equals(((TextView)child).getText().toString())) return true;
        }
        return false;
    }
}
