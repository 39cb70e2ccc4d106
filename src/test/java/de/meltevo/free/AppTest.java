package de.meltevo.free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.player.PlayerService;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.stubs.Host;
import de.meltevo.free.tools.Lists;
import de.meltevo.free.tools.PrefKeys;
import de.meltevo.free.warteliste.WartelisteStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Shared by the tests: the device (stubs/Host) with a small music library that the test makes
 * (6 songs, 3 artists, 4 albums in 4 folders, each folder with a one-colour cover), the permissions
 * granted, the tutorial and the update notice already seen, and PlayerService ready to bind.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public abstract class AppTest {

    protected Host host;
    protected Application app;
    protected PlayerService service;
    protected File music;

    @Before
    public void setUpDevice() throws Exception {
        host = new Host();
        app = host.app;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        app.getSharedPreferences("prefs", 0).edit().putBoolean("TutorialGezeigt", true).putLong("Datum", PrefKeys.RELEASE_DATE).commit();
        music = new File(app.getFilesDir(), "Music");
        song("Rock/Rot/01 Morgenrot.mp3", "Morgenrot", "Die Roten", "Rote Sonne", 212000, 1, 2011);
        song("Rock/Rot/02 Feuerland.mp3", "Feuerland", "Die Roten", "Rote Sonne", 187000, 2, 2011);
        song("Rock/Gelb/01 Sommerwind.mp3", "Sommerwind", "Die Roten", "Gelbe Tage", 198000, 1, 2014);
        song("Jazz/Gruen/01 Moos.mp3", "Moos", "Gruenwald", "Gruene Wiese", 305000, 1, 2009);
        song("Jazz/Gruen/02 Farn.mp3", "Farn", "Gruenwald", "Gruene Wiese", 268000, 2, 2009);
        song("Jazz/Blau/01 Brandung.mp3", "Brandung", "Blaumeise", "Blaues Meer", 233000, 1, 2017);
        cover("Rock/Rot", Color.RED);
        cover("Rock/Gelb", Color.YELLOW);
        cover("Jazz/Gruen", Color.GREEN);
        cover("Jazz/Blau", Color.BLUE);
        service = host.service(PlayerService.class);
    }

    /** The absolute path of a file of the library. */
    protected String path(String relative) {
        return new File(music, relative).getPath();
    }

    private void song(String file, String title, String artist, String album, int durationMs, int track, int year) {
        host.addSong(path(file), title, artist, album, durationMs, track, year);
    }

    private void cover(String folder, int color) throws Exception {
        File file = new File(music, folder + "/cover.png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.addImage(file.getPath());
    }

    /** The main screen, resumed and bound to the player service. */
    protected GlobalFragmentStarter main() {
        GlobalFragmentStarter main = Robolectric.buildActivity(GlobalFragmentStarter.class).setup().get();
        host.idle();
        return main;
    }

    /** Shows drawer page i (0 player ... 8 settings) and returns its fragment once it has loaded. */
    protected Fragment page(GlobalFragmentStarter main, int i) {
        main.zeigeSeiteAn(i);
        host.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Builds and resumes the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>)Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            host.idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The titles of the service's queue. */
    protected List<String> queue() {
        List<String> names = new ArrayList<>();
        for (MediaInfo song : service.getTrackList()) names.add(song.getTitle());
        return names;
    }

    /** One column of the stored waitlist, in its order. */
    protected List<String> stored(String column) {
        WartelisteStore store = new WartelisteStore(app);
        List<String> rows = new ArrayList<>();
        try (Cursor c = store.getAllTracks()) {
            while (c.moveToNext()) rows.add(c.getString(c.getColumnIndex(column)));
        }
        store.close();
        return rows;
    }

    /** The title line of the foreground notification. */
    protected String notificationTitle() {
        return ((TextView)shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.notification_titelzeile)).getText().toString();
    }

    /** A playlist in the media store with these library titles, in this order; returns its id. */
    protected long playlist(String name, String... titles) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        long id = ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        for (int i = 0; i < titles.length; i++) {
            ContentValues member = new ContentValues();
            member.put("audio_id", Lists.audioId(app, titles[i]));
            member.put("play_order", i + 1);
            app.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        }
        return id;
    }

    /** A playlist's members as "play_order title", in play order. */
    protected List<String> members(long id) {
        List<String> rows = new ArrayList<>();
        try (Cursor m = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", id), null, null, null, "play_order")) {
            while (m.moveToNext()) rows.add(m.getInt(m.getColumnIndex("play_order")) + " " + m.getString(m.getColumnIndex("title")));
        }
        return rows;
    }
}
