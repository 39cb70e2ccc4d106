/*
 * Places the home-screen widget and checks that it starts the playback service, shows the
 * waitlist's current track, and drives play, next and previous. Each widget action starts an
 * activity, which runStarted builds and runs so that the service handles the request. The widget's
 * views are then read back from the shadow widget manager. A custom shadow sends provider-wide
 * updates to every widget id and merges partial updates into the stored views, so text and images
 * read after a press reflect the latest change. The queue is filled from songs written to the
 * waitlist store before the widget is placed.
 */
package de.meltevo.free.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.warteliste.WartelisteStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = WidgetTest.Widgets.class)
public class WidgetTest extends AppTest {

    /**
     * Shadow of the widget manager, registered through the Config annotation on the test class.
     */
    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Passes the views to the id-based update for each widget id of the provider, so a
            // provider-wide update reaches every placed widget.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        /** The home screen merges a partial update into the views it keeps for the widget, and shows it. */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            // The merge into lastRemoteViews keeps the stored views complete. A rebuild by
            // reconstructWidgetViewAsIfPhoneWasRotated therefore still shows the partial changes.
            Map<Integer, Object> infos = ReflectionHelpers.getField(this, "widgetInfos");
            for (int id : ids) {
                ReflectionHelpers.<RemoteViews>getField(infos.get(id), "lastRemoteViews").mergeRemoteViews(views);
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }
    }

    /**
     * Manager and widget id set by place(), and read by press, text and playImage.
     */
    private AppWidgetManager widgets;
    private int widget;

    @After
    public void releaseStartupWait() throws Exception {
        // The serial executor runs tasks in order. Once the marker task has run, every task queued
        // before it has finished, before the next test starts.
        service.setActivity(app);
        AtomicBoolean drained = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        host.waitFor(drained::get);
    }

    /**
     * Writes the first n library songs to the waitlist store and returns them. The service
     * restores its queue from these rows.
     */
    private ArrayList<MediaInfo> waitlist(int n) {
        ArrayList<MediaInfo> songs = new ArrayList<>(MediaLibrary.getAllSongs(app).subList(0, n));
        WartelisteStore store = new WartelisteStore(app);
        store.insertTracks(songs);
        store.close();
        return songs;
    }

    /**
     * Builds the next started activity from the class named in its intent, then idles so the
     * service processes the request.
     */
    private Activity runStarted() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        host.idle();
        return activity;
    }

    /**
     * Placing the widget must start WidgetStartActivity first, and running that activity starts
     * the service.
     */
    private Activity place() throws Exception {
        widgets = AppWidgetManager.getInstance(app);
        widget = shadowOf(widgets).createWidget(MeltevoAppWidgetProvider.class, R.layout.global_widget_player);
        assertEquals(WidgetStartActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        return runStarted();
    }

    private Activity press(int button) throws Exception {
        shadowOf(widgets).getViewFor(widget).findViewById(button).performClick();
        return runStarted();
    }

    private String text(int id) {
        return ((TextView)shadowOf(widgets).getViewFor(widget).findViewById(id)).getText().toString();
    }

    /**
     * Identifies the play button's image by the drawable resource it was created from: pressed
     * while playing, normal while paused.
     */
    private int playImage() {
        return shadowOf(((ImageView)shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_playbutton)).getDrawable()).getCreatedFromResId();
    }

    /** A placed widget starts the service, which restores the saved queue and equalizer, and shows the saved track. */
    @Test
    public void placedWidgetShowsTheSavedTrack() throws Exception {
        // Titelnummer 1 selects the second stored song, Farn, and band 0 is restored at 300. The
        // player is only prepared, not started.
        ArrayList<MediaInfo> songs = waitlist(2);
        app.getSharedPreferences("prefs", 0).edit().putInt("Titelnummer", 1).putBoolean("EqualizerErstesMalGestartet", true).putInt("EqualizerBand0", 300).commit();
        Activity start = place();
        assertTrue(start.isFinishing());
        assertEquals("Farn", text(R.id.widget_titelzeile));
        assertEquals("Gruenwald", text(R.id.widget_interpretzeile));
        assertEquals(2, service.getTrackList().size());
        assertEquals(1, service.getCurrentIndex());
        assertEquals(State.PREPARED, shadowOf(service.getMediaPlayer()).getState());
        assertEquals(DataSource.toDataSource(app, Uri.parse(songs.get(1).getPath())), shadowOf(service.getMediaPlayer()).getDataSource());
        assertEquals(300, service.getBandLevel((short)0));
    }

    /** The widget's play, next and previous buttons drive the player and the widget shows the result. */
    @Test
    public void widgetButtonsControlPlayback() throws Exception {
        waitlist(3);
        place();
        assertEquals("Brandung", text(R.id.widget_titelzeile));
        Activity playPause = press(R.id.widget_playbutton);
        assertTrue(playPause.isFinishing());
        // The rebuild recreates the widget's view from its stored views, so the play image checked
        // next must come from a full or merged update.
        shadowOf(widgets).reconstructWidgetViewAsIfPhoneWasRotated(widget);
        assertEquals(State.STARTED, shadowOf(service.getMediaPlayer()).getState());
        assertEquals(R.drawable.player_playbutton_pressed, playImage());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Next while playing moves to index 1 and keeps the player started.
        press(R.id.widget_naechster_titel_button);
        assertEquals(1, service.getCurrentIndex());
        assertEquals(State.STARTED, shadowOf(service.getMediaPlayer()).getState());
        assertEquals("Farn", text(R.id.widget_titelzeile));
        shadowOf(widgets).reconstructWidgetViewAsIfPhoneWasRotated(widget);
        // Previous goes back to index 0 and its title.
        press(R.id.widget_vorheriger_titel_button);
        assertEquals(0, service.getCurrentIndex());
        assertEquals("Brandung", text(R.id.widget_titelzeile));
        press(R.id.widget_playbutton);
        assertEquals(State.PAUSED, shadowOf(service.getMediaPlayer()).getState());
        assertEquals(R.drawable.player_playbutton_normal, playImage());
        // Next while paused only prepares the title at index 1, without starting it.
        press(R.id.widget_naechster_titel_button);
        assertEquals(1, service.getCurrentIndex());
        assertEquals(State.PREPARED, shadowOf(service.getMediaPlayer()).getState());
    }

    /** With an empty waitlist the widget's play button plays nothing and the widget says the queue is empty. */
    @Test
    public void emptyWaitlistWidgetPlaysNothing() throws Exception {
        // Without stored songs, the play button leaves the player idle, and the two widget lines
        // say that the waitlist is empty.
        place();
        press(R.id.widget_playbutton);
        assertFalse(service.getMediaPlayer().isPlaying());
        assertEquals(State.IDLE, shadowOf(service.getMediaPlayer()).getState());
        assertEquals("Warteliste", text(R.id.widget_titelzeile));
        assertEquals("ist leer.", text(R.id.widget_interpretzeile));
    }

    /** After the current first title left the waitlist (index -1), the widget plays, goes back and reports a broken next track. */
    @Test
    public void widgetButtonsAfterADeletedCurrentTitleAndOverABrokenTrack() throws Exception {
        // Worked example: the stored titles are Brandung, Farn and Feuerland, and Farn's source
        // fails with an IOException. After index 0 is removed, the queue is Farn, Feuerland.
        // Previous lands on the last entry, index 1, Feuerland. Next wraps to index 0, Farn, which
        // can't be played and is reported by a toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(waitlist(3).get(1).getPath())), new IOException("kaputt"));
        place();
        // As the waitlist page's delete of the current first title does.
        service.removeTracks(new ArrayList<>(Arrays.asList(0)));
        press(R.id.widget_playbutton);
        assertEquals(State.STARTED, shadowOf(service.getMediaPlayer()).getState());
        press(R.id.widget_vorheriger_titel_button);
        assertEquals(1, service.getCurrentIndex());
        assertEquals("Feuerland", text(R.id.widget_titelzeile));
        press(R.id.widget_naechster_titel_button);
        assertEquals(0, service.getCurrentIndex());
        assertEquals("Der Titel Farn ist nicht abspielbar.", ShadowToast.getTextOfLatestToast());
    }
}
