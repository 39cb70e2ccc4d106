package de.meltevo.free.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import de.meltevo.free.player.PlayerService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part under Robolectric (not app code), shared by the start and the tests: the
 * MediaStore stand-in with its songs and images, Robolectric's ShadowMediaPlayer as the audio
 * device, the app's services (Robolectric creates none on bindService), and a main looper that
 * delivers each startService call to its service.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;

    public Host() {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
    }

    /** A song in the media store, whose file the player knows with its length. */
    public void addSong(String path, String title, String artist, String album, int durationMs, int track, int year) {
        ContentValues song = new ContentValues();
        song.put("_data", path);
        song.put("title", title);
        song.put("artist", artist);
        song.put("album", album);
        song.put("duration", durationMs);
        song.put("track", track);
        song.put("year", year);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    public void addImage(String path) {
        ContentValues image = new ContentValues();
        image.put("_data", path);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
    }

    /** Creates the service and hands its binder to each bindService for it. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), controller.get().onBind(null));
        if (controller.get() instanceof PlayerService) {
            // The device's equalizer has its band levels at 0; Robolectric's has none and throws on reading them.
            PlayerService player = (PlayerService)controller.get();
            for (short band = 0; band < player.getNumberOfBands(); band++) player.setBandLevel(band, (short)0);
        }
        return controller.get();
    }

    /** Runs the main looper and delivers each startService call to its service's onStartCommand. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> controller = services.get(started.getComponent().getClassName());
            if (controller != null) controller.withIntent(started).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits up to 60 s for background work. */
    public void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    public void click(View view) {
        view.performClick();
        idle();
    }
}
