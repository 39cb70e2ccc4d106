package de.meltevo.free.suche;

import static de.meltevo.free.tools.Lists.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.player.PlayerFragment;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.MediaLibrary;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SucheTest extends AppTest {

    /** The main screen, its start-up tasks done (the service's StartupWaitTask spins while no screen is set), then covered by the results of the query (the search field submits ACTION_SEARCH). */
    private ActivityController<GlobalFragmentStarter> main;

    private Suchergebnisse search(String query) throws InterruptedException {
        main = Robolectric.buildActivity(GlobalFragmentStarter.class).setup();
        host.idle();
        drain(host);
        main.pause();
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(app, Suchergebnisse.class).putExtra(SearchManager.QUERY, query);
        Suchergebnisse search = Robolectric.buildActivity(Suchergebnisse.class, intent).setup().get();
        host.idle();
        return search;
    }

    @Test // Hits in title, artist or album; a tapped hit makes all hits the waitlist, played from it once the main screen is back
    public void aTappedHitPlaysTheHitsFromItOnReturn() throws Exception {
        Suchergebnisse search = search("wi");
        ListView list = rows(host, search.listView, 3);
        assertEquals(asList("Sommerwind", "Moos", "Farn"), titles(list));
        assertEquals(asList("Moos", "Gruenwald", "Gruene Wiese", "5:05"), texts(list, 1, R.id.suchergebnisse_liste_eintrag_design_titellinie,
                R.id.suchergebnisse_liste_eintrag_design_interpretlinie, R.id.suchergebnisse_liste_eintrag_design_albumlinie,
                R.id.suchergebnisse_liste_eintrag_design_titellaengelinie));
        tap(host, list, 2);
        assertTrue(search.isFinishing());
        assertEquals(asList("Sommerwind", "Moos", "Farn"), titles(MediaLibrary.getWaitlistSongs(app)));
        main.resume();
        host.idle();
        playing(host, service, 2, "Sommerwind", "Moos", "Farn");
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlayerFragment);
    }

    @Test // leaving the results with Back puts the query back into the main screen's search field
    public void backBringsTheQueryBackIntoTheSearchField() throws Exception {
        Suchergebnisse search = search("wi");
        rows(host, search.listView, 3);
        search.onBackPressed();
        main.resume();
        host.idle();
        SearchView field = (SearchView)shadowOf(main.get()).getOptionsMenu().findItem(R.id.search).getActionView();
        assertEquals("wi", field.getQuery().toString());
        assertFalse(service.getMediaPlayer().isPlaying());
    }

    @Test // a query without hits says so and offers no "play all"
    public void aQueryWithoutHitsSaysSo() throws Exception {
        Suchergebnisse search = search("xyz");
        host.waitFor(() -> search.asyncTask.getStatus() == AsyncTask.Status.FINISHED);
        TextView text = (TextView)search.layout.getChildAt(search.layout.getChildCount() - 1);
        assertEquals(app.getString(R.string.suche_kein_ergebnis_teil1) + " xyz " + app.getString(R.string.suche_kein_ergebnis_teil2), text.getText().toString());
        assertEquals(0, search.listView.getAdapter().getCount());
        assertNull(shadowOf(search).getOptionsMenu().findItem(R.id.suchergebnisse_menu_alletitelabspielen));
    }
}
