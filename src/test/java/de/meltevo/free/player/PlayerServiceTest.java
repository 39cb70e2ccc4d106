/*
 * Tests PlayerService: queue navigation with repeat and shuffle, what happens when a track ends,
 * removal of queue entries, tracks that fail to load, shutdown, the foreground notification, and
 * pauses on interruptions. Most tests call the service directly on the library songs, which
 * setUpSongs reads before each test. They check the current index and the player state through
 * Robolectric's ShadowMediaPlayer. The notification and interruption tests start the main screen
 * first and queue songs through it. After each action they call host.idle(), so posted work has
 * run before the asserts.
 */
package de.meltevo.free.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.MediaLibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class PlayerServiceTest extends AppTest {

    /**
     * All library songs, read again before each test. The asserts rely on their order: index 0 is
     * Brandung, index 3 is Moos.
     */
    private ArrayList<MediaInfo> songs;

    @Before
    public void setUpSongs() {
        songs = MediaLibrary.getAllSongs(app);
    }

    private ArrayList<MediaInfo> first(int n) {
        // Copies the first n songs into a fresh list, so queue edits by the service leave songs
        // unchanged.
        return new ArrayList<>(songs.subList(0, n));
    }

    private State state() {
        // The shadow state of the service's current MediaPlayer, such as PREPARED, STARTED or
        // PAUSED.
        return shadowOf(service.getMediaPlayer()).getState();
    }

    private View notification() {
        // Inflates the last foreground notification's RemoteViews into a new view tree. Each call
        // gives new views, so the tests call it again after every click.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private String notificationText(int id) {
        return PlayerTest.text(notification(), id);
    }

    /** Rule: next/previous wrap at both ends whatever repeat says, shuffle picks another track, one or no track stays put. */
    @Test
    public void nextAndPreviousAtBothEndsWithRepeatAndShuffle() {
        // Index 2, the last of three tracks, is current.
        service.initializeWithoutPlay(first(3), 0, 2, false, false);
        assertEquals(2, service.getCurrentIndex());
        // From the last track, next wraps to 0 and only prepares it, because the queue was set up
        // without playing.
        assertTrue(service.playNext());
        assertEquals(0, service.getCurrentIndex());
        assertEquals(State.PREPARED, state());
        assertTrue(service.playPrevious());
        assertEquals(2, service.getCurrentIndex());
        // Repeat changes nothing for manual skips: the same wraps happen in both directions.
        service.setRepeatEnabled(true);
        service.playNext();
        assertEquals(0, service.getCurrentIndex());
        service.playPrevious();
        assertEquals(2, service.getCurrentIndex());
        service.setShuffleEnabled(true);
        // Twenty steps alternating next and previous. Each step must move to a different index
        // within 0 to 2.
        for (int i = 0; i < 20; i++) {
            int before = service.getCurrentIndex();
            assertTrue(i % 2 == 0 ? service.playNext() : service.playPrevious());
            assertNotEquals(before, service.getCurrentIndex());
            assertTrue(service.getCurrentIndex() >= 0 && service.getCurrentIndex() < 3);
        }
        // With one track, both directions succeed and stay on index 0.
        service.initializeWithoutPlay(first(1), 0, 0, false, true);
        assertTrue(service.playNext());
        assertTrue(service.playPrevious());
        assertEquals(0, service.getCurrentIndex());
        // An empty queue makes both directions report false.
        service.setTrackList(new ArrayList<MediaInfo>());
        assertFalse(service.playNext());
        assertFalse(service.playPrevious());
    }

    /** Rule: at the queue's end repeat restarts at the first track before shuffle, shuffle picks another, neither stops. */
    @Test
    public void completionAtQueueEndFollowsRepeatThenShuffle() {
        service.setTrackList(first(3));
        service.setRepeatEnabled(true);
        service.setShuffleEnabled(true);
        // Starts the last of three tracks, so its completion happens at the queue's end.
        service.startTrack(2);
        assertTrue(service.playNextOnCompletion());
        // With both repeat and shuffle on, repeat wins: the player moves to index 0 and is
        // playing.
        assertEquals(0, service.getCurrentIndex());
        assertEquals(State.STARTED, state());
        service.setRepeatEnabled(false);
        service.startTrack(2);
        assertTrue(service.playNextOnCompletion());
        // Shuffle alone picks another track, so the index is 0 or 1.
        assertTrue(service.getCurrentIndex() < 2);
        service.setShuffleEnabled(false);
        service.startTrack(2);
        // With neither option, playback stops: the call reports false and the index stays at 2.
        assertFalse(service.playNextOnCompletion());
        assertEquals(2, service.getCurrentIndex());
    }

    /** Rule: removing entries before, after or at the current one keeps the index on the same song (or its predecessor). */
    @Test
    public void removeTracksKeepsTheCurrentSong() {
        service.setTrackList(first(6));
        // Trace: a queue of six, with current index 3 (Moos).
        service.setCurrentIndex(3);
        // Removing a later entry leaves the index at 3.
        service.removeTracks(new ArrayList<>(Arrays.asList(4)));
        assertEquals(3, service.getCurrentIndex());
        assertEquals("Moos", service.getTrackList().get(3).getTitle());
        // Removing two earlier entries shifts the index by two, from 3 to 1, still on Moos; three
        // entries remain.
        service.removeTracks(new ArrayList<>(Arrays.asList(0, 1)));
        assertEquals(1, service.getCurrentIndex());
        assertEquals("Moos", service.getTrackList().get(1).getTitle());
        assertEquals(3, service.getTrackList().size());
        // Removing the current entry moves to its predecessor, index 0 (Feuerland).
        service.removeTracks(new ArrayList<>(Arrays.asList(1)));
        assertEquals(0, service.getCurrentIndex());
        assertEquals("Feuerland", service.getTrackList().get(0).getTitle());
        // Removing the current entry at index 0 leaves no predecessor, so the index becomes -1
        // while Sommerwind stays queued.
        service.removeTracks(new ArrayList<>(Arrays.asList(0)));
        assertEquals(-1, service.getCurrentIndex());
        assertEquals("Sommerwind", service.getTrackList().get(0).getTitle());
    }

    /** Rule: a broken next track before any notification views exist, and the second failure in a row, with no activity, are reported without a crash. */
    @Test
    public void brokenNextWithoutActivityOrNotificationViews() {
        // Loading song 1's path throws an IOException, which makes song 1 the broken track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(songs.get(1).getPath())), new IOException("kaputt"));
        service.startNewPlaylist(first(3), 0);
        // Moving from index 0 to the broken song 1 reports false without a crash.
        assertFalse(service.playNext());
        // Previous succeeds, play() resumes, and then the second attempt at song 1 fails as well.
        assertTrue(service.playPrevious());
        service.play();
        assertFalse(service.playNext());
        // The index ends on the broken song, and failureCount reads 0.
        assertEquals(1, service.getCurrentIndex());
        assertEquals(0, service.failureCount);
    }

    /** Rule: once destroyed, the service's timers end and a pending notification refresh posts nothing. */
    @Test
    public void destroyedServiceStopsItsTimers() throws Exception {
        service.startNewPlaylist(first(1), 0);
        // Queues a notification refresh, so onDestroy runs while the refresh is pending.
        service.scheduleNotificationRefresh();
        service.onDestroy();
        // Gives a pending timer time to fire; after destruction it may post nothing.
        Thread.sleep(500);
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The progress timer task is cleared on destroy.
        assertNull(service.progressTask);
    }

    /** The foreground notification shows the track (or the empty queue) and its buttons drive the player and quit. */
    @Test
    public void notificationShowsTrackAndItsButtonsControlThePlayer() throws Exception {
        GlobalFragmentStarter main = main();
        // The notification appears before any song is queued.
        host.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        // With an empty queue, the title and artist views read "Warteliste" and "ist leer.".
        assertEquals("Warteliste", notificationText(R.id.notification_titelzeile));
        assertEquals("ist leer.", notificationText(R.id.notification_interpretzeile));
        // Queues the whole library from index 0, so the notification first shows Brandung by
        // Blaumeise.
        main.enqueueWaitlistAndPlay(songs, 0);
        host.waitFor(() -> service.getMediaPlayer().isPlaying());
        assertEquals("Brandung", notificationText(R.id.notification_titelzeile));
        assertEquals("Blaumeise", notificationText(R.id.notification_interpretzeile));
        // Each click goes through a fresh inflation of the latest notification, and the action it
        // triggers runs on host.idle().
        notification().findViewById(R.id.notification_naechster_titel_button).performClick();
        host.idle();
        assertEquals(1, service.getCurrentIndex());
        assertEquals(State.STARTED, state());
        assertEquals("Farn", notificationText(R.id.notification_titelzeile));
        notification().findViewById(R.id.notification_vorheriger_titel_button).performClick();
        host.idle();
        assertEquals(0, service.getCurrentIndex());
        notification().findViewById(R.id.notification_playbutton).performClick();
        host.idle();
        assertEquals(State.PAUSED, state());
        notification().findViewById(R.id.notification_playbutton).performClick();
        host.idle();
        assertEquals(State.STARTED, state());
        // The quit button pauses the player, finishes the main screen and stops the service.
        notification().findViewById(R.id.notification_beenden_button).performClick();
        host.idle();
        assertEquals(State.PAUSED, state());
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** A ringing phone, unplugged headphones and lost audio focus pause playback; regained focus resumes it. */
    @Test
    public void interruptionsPausePlayback() throws Exception {
        GlobalFragmentStarter main = main();
        main.enqueueWaitlistAndPlay(songs, 0);
        // The phone listener must be registered before the call state changes, or the ringing
        // would not be seen.
        host.waitFor(() -> service.getMediaPlayer().isPlaying() && service.phoneListenerRegistered);
        shadowOf(service.telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.idle();
        assertEquals(State.PAUSED, state());
        main.resumePlayback();
        host.idle();
        // The pause caused by unplugged headphones stores the position under "Millisekunden" and
        // the queue index under "Titelnummer" (0 for Brandung).
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.idle();
        assertEquals(State.PAUSED, state());
        SharedPreferences prefs = app.getSharedPreferences("prefs", 0);
        assertEquals(service.getMediaPlayer().getCurrentPosition(), prefs.getInt("Millisekunden", -1));
        assertTrue(prefs.getInt("Millisekunden", -1) > 0);
        assertEquals(0, prefs.getInt("Titelnummer", -1));
        // Overwrites the stored position with -1, so a second write would show.
        prefs.edit().putInt("Millisekunden", -1).commit();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.idle();
        // A second noisy broadcast while already paused writes no position.
        assertEquals(-1, prefs.getInt("Millisekunden", 0));
        main.resumePlayback();
        // The listener comes from the last audio focus request, which is made after
        // resumePlayback.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager)app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient loss pauses, a gain resumes, and a permanent loss pauses again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(State.PAUSED, state());
    }
}
