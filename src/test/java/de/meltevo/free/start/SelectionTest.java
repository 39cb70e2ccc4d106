/*
 * Robolectric tests of choosing titles on the title list page (drawer index 3). They follow a
 * choice through to the waitlist table (columns TITEL and URL), the player service's queue and the
 * shadow MediaPlayer. Tapping one title replaces the waitlist with it and plays it. Checked titles
 * added from the contextual menu are appended in list order. The last test recreates the activity
 * to show that the stored waitlist comes back in the same order.
 */
package de.meltevo.free.start;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.ListView;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.player.PlayerFragment;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class SelectionTest extends AppTest {

    /**
     * Waits until all six library songs are in the adapter, so row indexes match the list order
     * the tests rely on: 0 Brandung, 1 Farn, 2 Feuerland.
     */
    private ListView titles(GlobalFragmentStarter main) throws Exception {
        ListView list = (ListView)page(main, 3).getView().findViewById(R.id.titel_listview);
        host.waitFor(() -> list.getAdapter().getCount() == 6);
        return list;
    }

    @Test
    public void tappingATitleFillsTheWaitlistAndPlaysIt() throws Exception {
        GlobalFragmentStarter main = main();
        // Row 2 is "Feuerland". The tap leaves it as the only waitlist entry, at index 0, with the
        // player started on its file.
        titles(main).performItemClick(null, 2, 2);
        host.waitFor(() -> service.getMediaPlayer().isPlaying());
        assertEquals(asList("Feuerland"), stored("TITEL"));
        assertEquals(asList(path("Rock/Rot/02 Feuerland.mp3")), stored("URL"));
        assertEquals(asList("Feuerland"), queue());
        assertEquals(0, service.getCurrentIndex());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.getMediaPlayer()).getState());
        assertEquals(DataSource.toDataSource(app, Uri.parse(path("Rock/Rot/02 Feuerland.mp3"))), shadowOf(service.getMediaPlayer()).getDataSource());
        // Lets the pending fragment switch run before the content frame is checked for the player
        // page.
        host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlayerFragment);
        host.waitFor(() -> "Feuerland".equals(notificationTitle()));
        assertEquals("Feuerland", notificationTitle());
    }

    @Test
    public void anUnplayableTitleIsReportedAndNotPlayed() throws Exception {
        // Loading "Farn" fails with an IOException. The toast names the title and playbackFailed
        // is set, but the title stays in the queue.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(path("Jazz/Gruen/02 Farn.mp3"))), new IOException("kaputt"));
        GlobalFragmentStarter main = main();
        titles(main).performItemClick(null, 1, 1);
        host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Farn"));
        assertFalse(service.getMediaPlayer().isPlaying());
        assertTrue(service.playbackFailed);
        assertEquals(asList("Farn"), queue());
    }

    @Test
    public void titlesAddedToANonEmptyWaitlistAreStoredInQueueOrder() throws Exception {
        // The controller is kept so the activity can be recreated further down.
        ActivityController<GlobalFragmentStarter> controller = Robolectric.buildActivity(GlobalFragmentStarter.class).setup();
        GlobalFragmentStarter main = controller.get();
        host.idle();
        titles(main).performItemClick(null, 0, 0);
        host.waitFor(() -> service.getMediaPlayer().isPlaying());
        ListView list = titles(main);
        // The rows are checked in the order 2, then 1, yet they are appended in list order: "Farn"
        // before "Feuerland", after the playing "Brandung".
        list.setItemChecked(2, true);
        list.setItemChecked(1, true);
        main.actionMode.getMenu().performIdentifierAction(R.id.titel_context_menu_titel_der_warteliste_hinzufuegen, 0);
        host.waitFor(() -> service.getTrackList().size() == 3);
        assertEquals(asList("Brandung", "Farn", "Feuerland"), queue());
        // Playback is paused before recreating the activity. The new instance has bound its
        // service once playerService is set, and then shows the stored waitlist unchanged, at
        // index 0.
        main.pausePlayback();
        controller.recreate();
        host.waitFor(() -> controller.get().playerService != null);
        assertEquals(asList("Brandung", "Farn", "Feuerland"), stored("TITEL"));
        assertEquals(asList(path("Jazz/Blau/01 Brandung.mp3"), path("Jazz/Gruen/02 Farn.mp3"), path("Rock/Rot/02 Feuerland.mp3")), stored("URL"));
        assertEquals(asList("Brandung", "Farn", "Feuerland"), queue());
        assertEquals(0, service.getCurrentIndex());
    }
}
