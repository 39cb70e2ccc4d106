/*
 * Robolectric tests of the player page and the player service behind it. Each test starts
 * GlobalFragmentStarter and hands it part of the media library to play. It then drives the page's
 * buttons and seek bar, or calls the service directly. Results are checked in the shadow
 * MediaPlayer's state and data source, in the page's text views and in the "prefs" preferences.
 * The helpers share the songs list and prefs, which are loaded before each test. play() must come
 * before any page assertion, because it returns the content frame's view only once the player runs
 * and the position label shows the requested index.
 */
package de.meltevo.free.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.MediaLibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends AppTest {

    /**
     * Library songs in the order MediaLibrary.getAllSongs returns them. The numeric indexes the
     * tests use refer to this order; for example, index 1 is the track asserted as "Farn".
     */
    private ArrayList<MediaInfo> songs;
    private SharedPreferences prefs;

    /**
     * Runs before each test. prefs opens the "prefs" file with mode 0, which is
     * Context.MODE_PRIVATE; the assertions on saved track, position and modes read this file.
     */
    @Before
    public void setUpSongs() {
        songs = MediaLibrary.getAllSongs(app);
        prefs = app.getSharedPreferences("prefs", 0);
    }

    /**
     * setup() takes the activity through create, start and resume, and host.idle() then lets
     * queued work run before the caller reads fragments. The controller is returned rather than
     * the activity so that a test can later pause it, as the save-and-restore test does.
     */
    private ActivityController<GlobalFragmentStarter> start() {
        ActivityController<GlobalFragmentStarter> controller = Robolectric.buildActivity(GlobalFragmentStarter.class).setup();
        host.idle();
        return controller;
    }

    /**
     * The queue is passed as a new ArrayList, so later changes to the service's list cannot reach
     * the caller's list or a subList view of songs. The method first waits until the player is
     * playing and the service's track list has the queue's size. It then waits until the counter
     * label shows the 1-based position; for index 1 in the six-song library, that is "2 / 6".
     */
    private View play(GlobalFragmentStarter main, List<MediaInfo> queue, int index) throws Exception {
        main.enqueueWaitlistAndPlay(new ArrayList<>(queue), index);
        host.waitFor(() -> service.getMediaPlayer().isPlaying() && service.getTrackList().size() == queue.size());
        View page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // Playback can start before the page redraws, so this second wait keeps the returned page
        // from showing the previous track's text.
        host.waitFor(() -> text(page, R.id.player_anzahl_titel_anzeige).equals((index + 1) + " / " + queue.size()));
        return page;
    }

    /**
     * Casts the found view to TextView. A missing id fails with a NullPointerException, and a view
     * of another type fails with a ClassCastException.
     */
    static String text(View root, int id) {
        return ((TextView)root.findViewById(id)).getText().toString();
    }

    /**
     * Asks the service for its player on every call, so the state always belongs to the player the
     * service holds right now.
     */
    private State state() {
        return shadowOf(service.getMediaPlayer()).getState();
    }

    /**
     * Builds the same DataSource key that Robolectric's ShadowMediaPlayer uses for a Uri. Tests
     * compare it with getDataSource() to prove which file was loaded, and pass it to addException
     * to make one file fail.
     */
    private DataSource source(int song) {
        return DataSource.toDataSource(app, Uri.parse(songs.get(song).getPath()));
    }

    /**
     * The index is captured before seeking so the wait can tell when the service has moved on.
     * Seeking to 100 ms before the duration lets the track finish. The wait then ends on either of
     * the two outcomes the tests expect at a track's end: another index, or a stopped player.
     */
    private void endTrack() throws Exception {
        int index = service.getCurrentIndex();
        service.seekTo(service.getMediaPlayer().getDuration() - 100);
        host.waitFor(() -> service.getCurrentIndex() != index || !service.getMediaPlayer().isPlaying());
    }

    /** The player page shows the current track, its place in the queue and the progress, capped at the length. */
    @Test
    public void playerPageShowsTrackAndProgress() throws Exception {
        View page = play(start().get(), songs, 1);
        assertEquals("Farn", text(page, R.id.player_titel));
        assertEquals("Gruene Wiese", text(page, R.id.player_album));
        assertEquals("Gruenwald", text(page, R.id.player_interpret));
        // Playback is paused so the position stays at 61000 while the label is compared. 61000 ms
        // formats as "1:01", and the 268000 ms duration as "4:28", because 268 s is 4 × 60 + 28.
        service.pause();
        service.seekTo(61000);
        host.waitFor(() -> text(page, R.id.player_zeitanzeige).equals("1:01 von 4:28"));
        SeekBar bar = (SeekBar)page.findViewById(R.id.player_fortschrittsbalken);
        assertEquals(268000, bar.getMax());
        assertEquals(61000, bar.getProgress());
        // 300000 ms lies past the 268000 ms duration. The label and the bar are expected to stop
        // at the length rather than show 5:00.
        shadowOf(service.getMediaPlayer()).setCurrentPosition(300000);
        host.waitFor(() -> text(page, R.id.player_zeitanzeige).equals("4:28 von 4:28"));
        assertEquals(268000, bar.getProgress());
    }

    /** The play button pauses (giving up audio focus) and resumes the player. */
    @Test
    public void playButtonPausesAndResumes() throws Exception {
        View page = play(start().get(), songs, 0);
        View button = page.findViewById(R.id.player_playButton);
        // The button's selected state marks playback, so the test waits for it before the first
        // click.
        host.waitFor(button::isSelected);
        host.click(button);
        assertEquals(State.PAUSED, state());
        assertFalse(button.isSelected());
        AudioManager audio = (AudioManager)app.getSystemService(AudioManager.class);
        // Pausing gives up audio focus with the service's own focusListener; the listener is
        // compared by identity, not by equality.
        assertSame(service.focusListener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        host.click(button);
        assertEquals(State.STARTED, state());
        assertTrue(button.isSelected());
    }

    /** Forward and backward buttons change the track; while paused the new track is only prepared. */
    @Test
    public void forwardAndBackwardButtonsChangeTrack() throws Exception {
        View page = play(start().get(), songs, 0);
        // While playing, forward moves to index 1, loads song 1's file and keeps the player
        // started. Backward then returns to index 0, still started.
        host.click(page.findViewById(R.id.player_forwardButton));
        assertEquals(1, service.getCurrentIndex());
        assertEquals(source(1), shadowOf(service.getMediaPlayer()).getDataSource());
        assertEquals(State.STARTED, state());
        host.waitFor(() -> text(page, R.id.player_titel).equals("Farn"));
        host.click(page.findViewById(R.id.player_backwardButton));
        assertEquals(0, service.getCurrentIndex());
        assertEquals(State.STARTED, state());
        // The play button pauses playback first. The forward click that follows only loads the
        // next file, so the state is PREPARED rather than STARTED, and the counter reads "2 / 6"
        // for the six-song library.
        host.click(page.findViewById(R.id.player_playButton));
        host.click(page.findViewById(R.id.player_forwardButton));
        assertEquals(1, service.getCurrentIndex());
        assertEquals(source(1), shadowOf(service.getMediaPlayer()).getDataSource());
        assertEquals(State.PREPARED, state());
        host.waitFor(() -> text(page, R.id.player_anzahl_titel_anzeige).equals("2 / 6"));
    }

    /** With an empty queue the play, skip and seek controls change nothing. */
    @Test
    public void emptyQueueControlsDoNothing() throws Exception {
        // play() is never called, so the service's queue is empty when the controls are pressed.
        GlobalFragmentStarter main = start().get();
        View page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        SeekBar bar = (SeekBar)page.findViewById(R.id.player_fortschrittsbalken);
        // The fragment attaches its seek bar listener some time after startup. Reading it earlier
        // would return null, and the drag below would fail.
        host.waitFor(() -> shadowOf(bar).getOnSeekBarChangeListener() != null);
        host.click(page.findViewById(R.id.player_playButton));
        host.click(page.findViewById(R.id.player_forwardButton));
        host.click(page.findViewById(R.id.player_backwardButton));
        // Calling the listener directly stands in for a user's drag to 5000 ms: touch down,
        // progress change, touch up.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 5000, true);
        drag.onStopTrackingTouch(bar);
        host.idle();
        // Nothing may have changed: the player is still IDLE at position 0 and index 0, no
        // progress task runs, and no audio focus request was ever made.
        assertEquals(State.IDLE, state());
        assertEquals(0, service.getCurrentIndex());
        assertEquals(0, service.getMediaPlayer().getCurrentPosition());
        assertNull(service.progressTask);
        assertNull(shadowOf((AudioManager)app.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
    }

    /** Dragging the seek bar stops the progress updates, shows the dragged time and seeks the player on release. */
    @Test
    public void seekBarSeeksThePlayer() throws Exception {
        // Song 1 lasts 268000 ms. Waiting for that maximum ensures the bar is set up for this
        // track before the drag starts.
        View page = play(start().get(), songs, 1);
        SeekBar bar = (SeekBar)page.findViewById(R.id.player_fortschrittsbalken);
        host.waitFor(() -> bar.getMax() == 268000);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Starting a touch stops the periodic progress task (the field becomes null), so its
        // updates cannot overwrite the dragged value.
        drag.onStartTrackingTouch(bar);
        assertNull(service.progressTask);
        drag.onProgressChanged(bar, 30000, true);
        // The label follows the dragged value of 30000 ms, shown as "0:30", before any seek
        // happens.
        assertEquals("0:30 von 4:28", text(page, R.id.player_zeitanzeige));
        drag.onStopTrackingTouch(bar);
        // The player keeps playing after the seek, so its position may grow past 30000. The upper
        // bound of 40000 allows for that while still proving that a seek took place. The progress
        // task is running again afterwards.
        host.waitFor(() -> service.getMediaPlayer().getCurrentPosition() >= 30000);
        assertTrue(service.getMediaPlayer().getCurrentPosition() < 40000);
        assertNotNull(service.progressTask);
    }

    /** The repeat and shuffle buttons switch the service's modes and show them as selected. */
    @Test
    public void repeatAndShuffleButtonsToggleModes() throws Exception {
        View page = play(start().get(), songs, 0);
        View repeat = page.findViewById(R.id.player_wiederholungsbutton);
        View shuffle = page.findViewById(R.id.player_zufallsbutton);
        // Repeat and shuffle are independent switches: turning repeat off again leaves shuffle on.
        host.click(repeat);
        assertTrue(service.isRepeatEnabled());
        assertTrue(repeat.isSelected());
        host.click(shuffle);
        assertTrue(service.isShuffleEnabled());
        assertTrue(shuffle.isSelected());
        host.click(repeat);
        assertFalse(service.isRepeatEnabled());
        assertFalse(repeat.isSelected());
        assertTrue(service.isShuffleEnabled());
    }

    /** A finished track starts the next; the end of the queue rewinds to the first, or plays it with repeat. */
    @Test
    public void trackEndAdvancesAndQueueEndRewinds() throws Exception {
        // Only songs 0 and 1 are queued, so the second track end reaches the end of the queue.
        View page = play(start().get(), songs.subList(0, 2), 0);
        // The end of the first track starts index 1 and plays it; the notification title changes
        // with it.
        endTrack();
        assertEquals(1, service.getCurrentIndex());
        assertEquals(State.STARTED, state());
        assertEquals(source(1), shadowOf(service.getMediaPlayer()).getDataSource());
        assertEquals("Farn", notificationTitle());
        host.waitFor(() -> text(page, R.id.player_titel).equals("Farn"));
        // At the end of the last track with repeat off, the service goes back to index 0 without
        // playing (PREPARED). It also stores title number 0 and position 0 in prefs.
        endTrack();
        assertEquals(0, service.getCurrentIndex());
        assertEquals(State.PREPARED, state());
        assertEquals(source(0), shadowOf(service.getMediaPlayer()).getDataSource());
        assertEquals(0, prefs.getInt("Titelnummer", -1));
        assertEquals(0, prefs.getInt("Millisekunden", -1));
        // With repeat on, the test presses play and then forward to reach the last track. When
        // that track ends, playback wraps to index 0 and keeps playing.
        host.click(page.findViewById(R.id.player_wiederholungsbutton));
        host.click(page.findViewById(R.id.player_playButton));
        host.click(page.findViewById(R.id.player_forwardButton));
        endTrack();
        assertEquals(0, service.getCurrentIndex());
        assertEquals(State.STARTED, state());
    }

    /** A broken file is reported and skipped; the second failure in a row offers to remove the broken titles. */
    @Test
    public void brokenTracksAreReportedAndRemoved() throws Exception {
        // Registers an IOException for song 1's file, so every attempt to load "Farn" fails.
        ShadowMediaPlayer.addException(source(1), new IOException("kaputt"));
        GlobalFragmentStarter main = start().get();
        View page = play(main, songs.subList(0, 3), 0);
        // The first track's end tries "Farn". The toast names it, and the service stays at index 0
        // in the PREPARED state.
        endTrack();
        assertEquals("Der Titel Farn ist nicht abspielbar.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.getCurrentIndex());
        assertEquals(State.PREPARED, state());
        // Pressing play and then forward makes a second attempt on the broken title. The player
        // stays stopped, and the time label falls back to "0:00 von 0:00".
        host.click(page.findViewById(R.id.player_playButton));
        host.click(page.findViewById(R.id.player_forwardButton));
        assertFalse(service.getMediaPlayer().isPlaying());
        host.waitFor(() -> text(page, R.id.player_zeitanzeige).equals("0:00 von 0:00"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fehlerhafte Titel", shadowOf(dialog).getTitle().toString());
        // Confirming the "Fehlerhafte Titel" dialog drops the broken title from both the stored
        // waitlist and the service's list. Songs 0 and 2, "Brandung" and "Feuerland", remain in
        // their order.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> MediaLibrary.getWaitlistSongs(app).size() == 2 && service.getTrackList().size() == 2);
        assertEquals("Brandung", service.getTrackList().get(0).getTitle());
        assertEquals("Feuerland", service.getTrackList().get(1).getTitle());
        assertEquals("Feuerland", MediaLibrary.getWaitlistSongs(app).get(1).getTitle());
    }

    /** Leaving the app saves track, position and modes; the next start restores them without playing. */
    @Test
    public void playbackStateIsSavedAndRestored() throws Exception {
        ActivityController<GlobalFragmentStarter> first = start();
        // Three songs are queued, starting at index 1. Shuffle is turned on and playback is paused
        // before seeking to 12000 ms, so that position is what gets saved.
        View page = play(first.get(), songs.subList(0, 3), 1);
        host.click(page.findViewById(R.id.player_zufallsbutton));
        host.click(page.findViewById(R.id.player_playButton));
        service.seekTo(12000);
        host.idle();
        // Pausing the activity writes the position, the title index and both mode switches to
        // prefs. Repeat is checked against a default of true to prove that false was stored.
        first.pause();
        assertEquals(12000, prefs.getInt("Millisekunden", -1));
        assertEquals(1, prefs.getInt("Titelnummer", -1));
        assertTrue(prefs.getBoolean("ZufallEingeschaltet", false));
        assertFalse(prefs.getBoolean("WiederholungEingeschaltet", true));
        // The service obtained here is the one the second activity is expected to restore into. It
        // ends at index 1 and 12000 ms without playing, with shuffle on.
        PlayerService fresh = host.service(PlayerService.class);
        GlobalFragmentStarter second = start().get();
        host.waitFor(() -> fresh.getTrackList().size() == 3);
        assertEquals(1, fresh.getCurrentIndex());
        assertEquals(12000, fresh.getMediaPlayer().getCurrentPosition());
        assertFalse(fresh.getMediaPlayer().isPlaying());
        assertTrue(fresh.isShuffleEnabled());
        View restored = second.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // The restored page shows the saved track's title and its place, "2 / 3", without any
        // play() call.
        host.waitFor(() -> text(restored, R.id.player_titel).equals("Farn"));
        assertEquals("2 / 3", text(restored, R.id.player_anzahl_titel_anzeige));
    }
}
